// Stand-in for the AWS SDK for Android (com.amazonaws.mobileconnectors.s3.transferutility),
// whose S3 servers cannot be reached here: the states a stand-in upload goes through.
package com.amazonaws.mobileconnectors.s3.transferutility;

/**
 * Only three states exist here; the SDK's enum has more, such as WAITING.
 */
public enum TransferState {
    IN_PROGRESS,
    COMPLETED,
    FAILED
}
