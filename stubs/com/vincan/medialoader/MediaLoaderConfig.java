// Stand-in for the MediaLoader library (com.vincan.medialoader), which no registry serves here:
// the cache folder, file naming, cache size and download thread settings, made with Builder.
package com.vincan.medialoader;

import android.content.Context;

import com.vincan.medialoader.data.file.naming.HashCodeFileNameCreator;

import java.io.File;

public final class MediaLoaderConfig {

    final File cacheRootDir;
    final HashCodeFileNameCreator fileNameCreator;
    final int maxCacheFilesCount;
    final int downloadThreadPoolSize;
    final int downloadThreadPriority;

    private MediaLoaderConfig(Builder b) {
        cacheRootDir = b.cacheRootDir;
        fileNameCreator = b.fileNameCreator;
        maxCacheFilesCount = b.maxCacheFilesCount;
        downloadThreadPoolSize = b.downloadThreadPoolSize;
        downloadThreadPriority = b.downloadThreadPriority;
    }

    public static final class Builder {
        private File cacheRootDir;
        private HashCodeFileNameCreator fileNameCreator = new HashCodeFileNameCreator();
        private int maxCacheFilesCount = 500;
        private int downloadThreadPoolSize = 3;
        private int downloadThreadPriority = Thread.NORM_PRIORITY;

        public Builder(Context context) {
            cacheRootDir = DefaultConfigFactory.createCacheRootDir(context, "medialoader");
        }

        public Builder cacheRootDir(File dir) {
            cacheRootDir = dir;
            return this;
        }

        public Builder cacheFileNameGenerator(HashCodeFileNameCreator creator) {
            fileNameCreator = creator;
            return this;
        }

        public Builder maxCacheFilesCount(int count) {
            maxCacheFilesCount = Math.max(1, count);
            return this;
        }

        public Builder downloadThreadPoolSize(int size) {
            downloadThreadPoolSize = Math.max(1, size);
            return this;
        }

        public Builder downloadThreadPriority(int priority) {
            downloadThreadPriority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority));
            return this;
        }

        public MediaLoaderConfig build() {
            return new MediaLoaderConfig(this);
        }
    }
}
