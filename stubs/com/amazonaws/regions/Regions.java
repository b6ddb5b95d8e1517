// Stand-in for the AWS SDK for Android (com.amazonaws.regions), whose Cognito and S3 servers
// cannot be reached here: the region names the app passes to the credentials provider.
package com.amazonaws.regions;

/**
 * Only one region exists here; the SDK lists them all.
 */
public enum Regions {
    US_EAST_2
}
