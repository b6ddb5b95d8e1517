// Stand-in for the MediaLoader library (com.vincan.medialoader), which no registry serves here:
// downloads media with HttpURLConnection on a background pool into MediaLoader's cache folder,
// reporting progress and errors to a DownloadListener on the download thread, and trims the
// folder to the configured maximum number of files (oldest first).
package com.vincan.medialoader;

import android.content.Context;

import com.vincan.medialoader.download.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DownloadManager {

    private static DownloadManager instance;

    private final MediaLoader loader;
    private final Set<String> running = new HashSet<>();
    private ExecutorService pool;
    private int poolSize;

    private DownloadManager(Context context) {
        loader = MediaLoader.getInstance(context);
    }

    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager(context);
        }
        return instance;
    }

    /** True when the media at url is completely in the cache folder. */
    public boolean isCached(String url) {
        if (url == null) {
            return false;
        }
        File file = loader.cacheFile(url);
        return file.isFile() && file.length() > 0;
    }

    /** Starts downloading request's URL unless it is cached or already downloading. */
    public void enqueue(Request request, DownloadListener listener) {
        final String url = request.url;
        if (url == null) {
            if (listener != null) {
                listener.onError(new IllegalArgumentException("No URL to download"));
            }
            return;
        }
        final MediaLoaderConfig config = loader.config();
        final File target = new File(config.cacheRootDir, config.fileNameCreator.create(url));
        synchronized (this) {
            if ((target.isFile() && target.length() > 0) || !running.add(url)) {
                return;
            }
            if (pool == null || poolSize != config.downloadThreadPoolSize) {
                if (pool != null) {
                    pool.shutdown(); // queued downloads still finish
                }
                poolSize = config.downloadThreadPoolSize;
                pool = Executors.newFixedThreadPool(poolSize, r -> {
                    Thread t = new Thread(r, "medialoader-download");
                    t.setDaemon(true);
                    return t;
                });
            }
            pool.execute(() -> {
                Thread.currentThread().setPriority(config.downloadThreadPriority);
                try {
                    download(url, target, listener);
                    trim(config);
                } catch (Throwable e) {
                    if (listener != null) {
                        listener.onError(e);
                    }
                } finally {
                    synchronized (DownloadManager.this) {
                        running.remove(url);
                    }
                }
            });
        }
    }

    private static void download(String url, File target, DownloadListener listener) throws IOException {
        File dir = target.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File partial = new File(target.getPath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            int lastPercent = -1;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != lastPercent && listener != null) {
                        lastPercent = percent;
                        listener.onProgress(url, target, percent);
                    }
                }
            }
            if (total > 0 && done != total) {
                throw new IOException("Download of " + url + " ended early");
            }
            if (!partial.renameTo(target)) {
                throw new IOException("Cannot move download to " + target);
            }
            if (listener != null && lastPercent != 100) {
                listener.onProgress(url, target, 100);
            }
        } finally {
            connection.disconnect();
            partial.delete();
        }
    }

    /** Deletes the oldest cached files beyond the configured count. */
    private static void trim(MediaLoaderConfig config) {
        File[] files = config.cacheRootDir.listFiles(f -> f.isFile() && !f.getName().endsWith(".part"));
        if (files == null || files.length <= config.maxCacheFilesCount) {
            return;
        }
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (int i = 0; i < files.length - config.maxCacheFilesCount; i++) {
            files[i].delete();
        }
    }

    /** One media URL to download. */
    public static final class Request {
        final String url;

        public Request(String url) {
            this.url = url;
        }
    }
}
