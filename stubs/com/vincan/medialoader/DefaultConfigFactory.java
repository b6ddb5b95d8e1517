// Stand-in for the MediaLoader library (com.vincan.medialoader), which no registry serves here:
// gives the folder media is cached in.
package com.vincan.medialoader;

import android.content.Context;

import java.io.File;

public final class DefaultConfigFactory {

    private DefaultConfigFactory() {
    }

    /** The folder name under the app's cache dir (created if missing). */
    public static File createCacheRootDir(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        dir.mkdirs();
        return dir;
    }
}
