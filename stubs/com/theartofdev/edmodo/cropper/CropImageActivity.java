// Stand-in for the Android-Image-Cropper library (com.theartofdev.edmodo.cropper), which no
// registry serves here: the crop screen CropImage.ActivityBuilder starts. Its view is built in
// code: a preview of the crop and a confirm button. The crop is the centred largest region of the
// requested fixed aspect ratio (1:1, the default ratio, since the app sets none; the whole picture
// when the ratio is not fixed). An oval crop is written as that square and previewed round.
// Confirming writes a JPEG to the cache dir and returns its file Uri; failures return
// CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the exception. The guidelines and multi-touch options
// are accepted but this screen has no movable crop window to apply them to.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CropImageActivity extends Activity {

    private static final int MAX_SIDE = 2048;

    private Bitmap cropped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent options = getIntent();
        CharSequence title = options.getCharSequenceExtra(CropImage.EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }
        try {
            Bitmap source = load((Uri) options.getParcelableExtra(CropImage.EXTRA_SOURCE));
            cropped = options.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT, false)
                    ? centreCrop(source, 1, 1) : source;
        } catch (Exception e) {
            finishWithError(e);
            return;
        }

        ImageView preview = new ImageView(this);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setAdjustViewBounds(true);
        preview.setImageBitmap(cropped);
        if (CropImageView.CropShape.OVAL.name().equals(options.getStringExtra(CropImage.EXTRA_SHAPE))) {
            preview.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            preview.setClipToOutline(true);
        }

        Button confirm = new Button(this);
        CharSequence buttonTitle = options.getCharSequenceExtra(CropImage.EXTRA_BUTTON);
        confirm.setText(buttonTitle != null ? buttonTitle : "Crop");
        confirm.setOnClickListener(v -> saveAndFinish());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(confirm, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private void saveAndFinish() {
        try {
            File out = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                if (!cropped.compress(Bitmap.CompressFormat.JPEG, 90, stream)) {
                    throw new IOException("Could not encode the cropped image");
                }
            }
            Intent result = new Intent();
            result.putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(out));
            setResult(RESULT_OK, result);
            finish();
        } catch (Exception e) {
            finishWithError(e);
        }
    }

    private void finishWithError(Exception e) {
        Intent result = new Intent();
        result.putExtra(CropImage.EXTRA_ERROR, e);
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        finish();
    }

    /** Decodes the picture, sampled down so that no side is much above MAX_SIDE. */
    private Bitmap load(Uri uri) throws IOException {
        if (uri == null) {
            throw new IOException("No image to crop");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (decode.inSampleSize * 2) >= MAX_SIDE) {
            decode.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, decode);
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode image " + uri);
        }
        return bitmap;
    }

    /** The largest centred region of the picture with the ratio ratioX:ratioY. */
    private static Bitmap centreCrop(Bitmap source, int ratioX, int ratioY) {
        int w = source.getWidth();
        int h = source.getHeight();
        int cropW = w;
        int cropH = w * ratioY / ratioX;
        if (cropH > h) {
            cropH = h;
            cropW = h * ratioX / ratioY;
        }
        return Bitmap.createBitmap(source, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH);
    }
}
