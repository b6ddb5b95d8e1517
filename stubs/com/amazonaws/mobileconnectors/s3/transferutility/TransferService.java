// Stand-in for the AWS SDK for Android (com.amazonaws.mobileconnectors.s3.transferutility),
// whose S3 servers cannot be reached here. The stand-in TransferUtility does its own work, so
// this service (declared in the manifest and started by the app) only has to exist.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class TransferService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
