// Stand-in for the MediaLoader library (com.vincan.medialoader), which no registry serves here.
// There is no local proxy server: getProxyUrl gives the cached copy's file URL when
// DownloadManager has stored the media, and the original URL otherwise.
package com.vincan.medialoader;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public final class MediaLoader {

    private static MediaLoader instance;

    private final Context context;
    private volatile MediaLoaderConfig config;

    private MediaLoader(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized MediaLoader getInstance(Context context) {
        if (instance == null) {
            instance = new MediaLoader(context);
        }
        return instance;
    }

    /** Replaces the configuration used from now on. */
    public void init(MediaLoaderConfig config) {
        this.config = config;
    }

    public String getProxyUrl(String url) {
        if (url == null) {
            return null;
        }
        File file = cacheFile(url);
        return file.isFile() && file.length() > 0 ? Uri.fromFile(file).toString() : url;
    }

    MediaLoaderConfig config() {
        MediaLoaderConfig current = config;
        if (current == null) {
            current = new MediaLoaderConfig.Builder(context).build();
            config = current;
        }
        return current;
    }

    /** Where the media at url is (or will be) cached. */
    File cacheFile(String url) {
        MediaLoaderConfig c = config();
        return new File(c.cacheRootDir, c.fileNameCreator.create(url));
    }
}
