// Stand-in for the AWS SDK for Android (com.amazonaws.mobileconnectors.s3.transferutility),
// whose S3 servers cannot be reached here: the state of one upload. A listener set after the
// upload has started is first told IN_PROGRESS and the progress so far, then the final state
// (after the error, if it failed) when the upload has already ended.
package com.amazonaws.mobileconnectors.s3.transferutility;

/**
 * Unlike the SDK's observer, this one has no getId() or byte-count getters.
 */
public class TransferObserver {

    private final int id;
    private TransferState state = TransferState.IN_PROGRESS;
    private long bytesCurrent;
    private long bytesTotal;
    private Exception error;
    private TransferListener listener;

    TransferObserver(int id, long bytesTotal) {
        this.id = id;
        this.bytesTotal = bytesTotal;
    }

    public synchronized TransferState getState() {
        return state;
    }

    public synchronized void setTransferListener(TransferListener listener) {
        this.listener = listener;
        if (listener == null) {
            return;
        }
        listener.onStateChanged(id, TransferState.IN_PROGRESS);
        listener.onProgressChanged(id, bytesCurrent, bytesTotal);
        if (state == TransferState.FAILED) {
            listener.onError(id, error);
        }
        if (state != TransferState.IN_PROGRESS) {
            listener.onStateChanged(id, state);
        }
    }

    synchronized void progress(long current, long total) {
        bytesCurrent = current;
        bytesTotal = total;
        if (listener != null) {
            // Callbacks run on the worker thread here; the SDK posts them to the main thread.
            listener.onProgressChanged(id, current, total);
        }
    }

    synchronized void complete() {
        state = TransferState.COMPLETED;
        if (listener != null) {
            listener.onStateChanged(id, state);
        }
    }

    synchronized void fail(Exception e) {
        state = TransferState.FAILED;
        error = e;
        if (listener != null) {
            listener.onError(id, e);
            listener.onStateChanged(id, state);
        }
    }
}
