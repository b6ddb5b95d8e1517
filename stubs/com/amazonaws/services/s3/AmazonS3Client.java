// Stand-in for the AWS SDK for Android (com.amazonaws.services.s3), whose S3 servers cannot be
// reached here: objects are files under a local folder standing for S3, <root>/<bucket>/<key>.
// The root is the "s3.dir" system property when set, otherwise files/s3 in the app's files dir
// (from the credentials provider's context), otherwise s3 in java.io.tmpdir.
package com.amazonaws.services.s3;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class AmazonS3Client implements AmazonS3 {

    private final CognitoCachingCredentialsProvider credentials;

    /**
     * This takes only a Cognito provider; the SDK's client accepts any AWSCredentialsProvider.
     */
    public AmazonS3Client(CognitoCachingCredentialsProvider credentials) {
        this.credentials = credentials;
    }

    @Override
    public URL getUrl(String bucketName, String key) {
        try {
            return getObjectFile(bucketName, key).toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public File getObjectFile(String bucketName, String key) {
        String root = System.getProperty("s3.dir");
        File rootDir;
        if (root != null && !root.isEmpty()) {
            rootDir = new File(root);
        } else if (credentials != null && credentials.getContext() != null) {
            rootDir = new File(credentials.getContext().getFilesDir(), "s3");
        } else {
            rootDir = new File(System.getProperty("java.io.tmpdir"), "s3");
        }
        return new File(new File(rootDir, bucketName), key);
    }
}
