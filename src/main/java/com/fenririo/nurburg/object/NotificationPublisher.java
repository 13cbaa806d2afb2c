/*
 * Receives the alarm broadcast and posts the Notification carried in its extras under the id
 * carried beside it. Where the platform has channels, it creates channel "0" first.
 */
package com.fenririo.nurburg.object;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.fenririo.nurburg.R;

/**
 * Posts the Notification that MainActivity's alarm carries, under the id it carries.
 */
public class NotificationPublisher extends BroadcastReceiver {
    /**
     * Extra keys the sending intent has to use; an intent without the id extra posts under 0.
     */
    public static final String NOTIFICATION_ID = "notification-id";
    public static final String NOTIFICATION = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The builder names channel "0", which has to exist from Android 8 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not add a second one, so this can run on
            // every broadcast.
            notificationManager.createNotificationChannel(new NotificationChannel("0",
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        notificationManager.notify(intent.getIntExtra(NOTIFICATION_ID, 0), notification);
    }
}
