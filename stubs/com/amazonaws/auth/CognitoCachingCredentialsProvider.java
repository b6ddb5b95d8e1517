// Stand-in for the AWS SDK for Android (com.amazonaws.auth), whose Cognito servers cannot be
// reached here: no sign-in happens; the identity pool and region are not used. The stand-in S3 client
// uses its context to find the local folder that stands for S3.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {

    private final Context context;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Stand-in plumbing: the app context the local S3 folder lives under. */
    public Context getContext() {
        return context;
    }
}
