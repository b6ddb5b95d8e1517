// Stand-in for the AWS SDK for Android (com.amazonaws.services.s3), whose S3 servers cannot be
// reached here: a bucket is a local folder (see AmazonS3Client).
package com.amazonaws.services.s3;

import java.io.File;
import java.net.URL;

public interface AmazonS3 {

    /** A file: URL that loads the stored object. */
    URL getUrl(String bucketName, String key);

    /** Stand-in plumbing: the local file that holds (or will hold) the object. */
    File getObjectFile(String bucketName, String key);
}
