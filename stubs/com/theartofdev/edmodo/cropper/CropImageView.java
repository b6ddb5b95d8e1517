// Stand-in for the Android-Image-Cropper library (com.theartofdev.edmodo.cropper), which no
// registry serves here. The real class is the crop view; the app only uses its two option enums,
// which CropImage.ActivityBuilder hands to CropImageActivity.
package com.theartofdev.edmodo.cropper;

/**
 * Each enum keeps one value here, while the library's Guidelines also has OFF and ON_TOUCH, and
 * its CropShape has RECTANGLE.
 */
public final class CropImageView {

    private CropImageView() {
    }

    /** When the crop guidelines are drawn. */
    public enum Guidelines {
        ON
    }

    /** Shape of the crop window; an oval crop is written as the enclosing square. */
    public enum CropShape {
        OVAL
    }
}
