// Stand-in for the AWS SDK for Android (com.amazonaws.mobileconnectors.s3.transferutility),
// whose S3 servers cannot be reached here: upload() copies the file on a background thread into
// the local folder the AmazonS3 stand-in keeps the bucket in, and reports IN_PROGRESS, progress,
// then COMPLETED (or the error and FAILED) through the TransferObserver, on that thread.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import com.amazonaws.services.s3.AmazonS3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferUtility {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "transfer-utility");
        t.setDaemon(true);
        return t;
    });

    private final AmazonS3 s3;

    /**
     * The context is ignored here; the SDK keeps its transfers in a database it opens through the
     * context.
     */
    public TransferUtility(AmazonS3 s3, Context context) {
        this.s3 = s3;
    }

    public TransferObserver upload(String bucket, String key, File file) {
        final TransferObserver observer = new TransferObserver(NEXT_ID.getAndIncrement(),
                file != null ? file.length() : 0);
        // All uploads queue on one daemon thread, and listeners are called from that thread.
        WORKER.execute(() -> {
            try {
                copy(file, s3.getObjectFile(bucket, key), observer);
                observer.complete();
            } catch (Exception e) {
                observer.fail(e);
            }
        });
        return observer;
    }

    private static void copy(File source, File target, TransferObserver observer) throws IOException {
        if (source == null || !source.isFile()) {
            throw new IOException("No file to upload: " + source);
        }
        File dir = target.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        long total = source.length();
        long done = 0;
        File partial = new File(target.getPath() + ".part");
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(partial)) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                observer.progress(done, total);
            }
        }
        if (target.exists() && !target.delete() || !partial.renameTo(target)) {
            partial.delete();
            throw new IOException("Cannot store " + target);
        }
    }
}
