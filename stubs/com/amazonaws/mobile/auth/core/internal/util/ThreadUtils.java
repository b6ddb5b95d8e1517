// Stand-in for the AWS SDK for Android (com.amazonaws.mobile.auth.core.internal.util), which no
// registry serves here: posts work to the main thread.
package com.amazonaws.mobile.auth.core.internal.util;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils {

    private ThreadUtils() {
    }

    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
