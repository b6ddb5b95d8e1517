/*
 * Receives Firebase Cloud Messaging pushes, logs their data payload and turns the notification
 * part of each message into a system notification. onMessageReceived posts only when
 * getNotification() is non-null. showNotification builds the notification on channel "quiz_arena",
 * creates that channel on Android 8 and above, and posts it.
 */
package com.ralrelin.digitokiql.iql;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralrelin.digitokiql.R;

public class MessagingService extends FirebaseMessagingService {

    public static final String TAG = "pushdebug";

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // A data-only payload is logged but not displayed.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // The body text becomes the content of the notification shown below.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            showNotification(remoteMessage.getNotification().getBody());
        }
    }

     public void showNotification(String message) {

        // Tapping the notification opens SelectGameActivity.
        PendingIntent intent = PendingIntent.getActivity(this, 0,
                new Intent(this, SelectGameActivity.class), PendingIntent.FLAG_IMMUTABLE);

        // On Android 8 and above the notification is shown only on a channel, made below.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, "quiz_arena");
        // Auto-cancel removes the notification once it is tapped.
        Notification notification = b.setSmallIcon(R.drawable.logo_iql)
                .setContentTitle("Quiz Arena")
                .setContentText(message)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build();



        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists has no effect beyond the first time, so it
        // runs on every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel("quiz_arena", "Quiz Arena", NotificationManager.IMPORTANCE_DEFAULT));
        // Every notification uses id 0, so a new one replaces the previous one instead of
        // stacking.
        notificationManager.notify(0, notification);
    }

}
