package com.ralrelin.digitokiql.iql;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralrelin.digitokiql.R;

/**
 * Turns incoming FCM notification payloads into a local notification; data-only messages are just
 * logged.
 */
public class MessagingService extends FirebaseMessagingService {

    public static final String TAG = "pushdebug";

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            showNotifictaion(remoteMessage.getNotification().getBody());
        }
    }

     public void showNotifictaion(String message) {

        // Tapping the notification opens SelectGameActivity; flags 0 give a mutable PendingIntent,
        // which newer Android versions reject.
        PendingIntent intent = PendingIntent.getActivity(this, 0,
                new Intent(this, SelectGameActivity.class), 0);

        // This builder has no channel id, so on Android 8 and above the notification is not shown.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this);
        Notification notification = b.setSmallIcon(R.drawable.logo_iql)
                .setContentTitle("Quiz Arena")
                .setContentText(message)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build();



        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Always id 0, so each new message replaces the previous notification.
        notificationManager.notify(0, notification);
    }

}
