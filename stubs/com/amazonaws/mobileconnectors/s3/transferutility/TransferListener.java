// Stand-in for the AWS SDK for Android (com.amazonaws.mobileconnectors.s3.transferutility),
// whose S3 servers cannot be reached here: what a TransferObserver reports to.
package com.amazonaws.mobileconnectors.s3.transferutility;

public interface TransferListener {

    void onStateChanged(int id, TransferState state);

    void onProgressChanged(int id, long bytesCurrent, long bytesTotal);

    void onError(int id, Exception ex);
}
