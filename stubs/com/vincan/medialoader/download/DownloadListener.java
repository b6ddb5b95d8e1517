// Stand-in for the MediaLoader library (com.vincan.medialoader), which no registry serves here:
// the callback DownloadManager reports a download's progress (percent) and failure through,
// called on the download thread.
package com.vincan.medialoader.download;

import java.io.File;

public interface DownloadListener {

    void onProgress(String url, File file, int progress);

    void onError(Throwable e);
}
