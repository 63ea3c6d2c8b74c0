/*
 * Posts notifications through one lazily created instance that holds the system
 * NotificationManager. On Android O and later the constructor registers a single channel, and
 * every notification is tagged with that channel's ID. On older versions white lights and default
 * vibration are set instead. Both paths add auto-cancel, so a notification is dismissed when the
 * user taps it.
 */
package com.zalvono.sylib.sycertificatemanager.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

public class NotificationHelper {
    private static final String CHANNEL_ID = "synology_notification_channel";
    private static final String CHANNEl_NAME = "synology_notification_channel_name";

    private final NotificationManager mNotificationManager;
    /**
     * Created on the first getInstance call; later calls return it and ignore their context
     * argument.
     */
    private static NotificationHelper instance;

    private NotificationHelper(Context context) {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel must exist before any notification is posted with its ID, so it is created
        // once here rather than on each post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannelAfterOreo();
        }
    }

    /**
     * Get Instance of NotificationHelper.
     *
     * @param context context for NotificationHelper
     * @return The NotificationHelper Object
     */
    public static synchronized NotificationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationHelper(context);
        }
        return instance;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannelAfterOreo() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEl_NAME,
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableVibration(true);
        channel.enableLights(true);
        // A null sound turns the channel's sound off, while vibration and lights stay enabled.
        channel.setSound(null, null);

        // getSystemService may return null; in that case no channel is created and
        // showNotification posts nothing.
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Show Notification by NotificationBuilder.
     *
     * @param builder NotificationBuilder object
     * @param id      Notification id
     */
    public void showNotification(NotificationCompat.Builder builder, int id) {
        Notification notification = createNotification(builder);

        if (mNotificationManager != null && notification != null) {
            mNotificationManager.notify(id, notification);
        }
    }

    private Notification createNotification(NotificationCompat.Builder builder) {
        Notification notification;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
            notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        } else {
            // Blink timing in milliseconds: lit for 500, dark for 2000.
            int lightsOn = 500;
            int lightsOff = 2000;
            builder.setLights(Color.WHITE, lightsOn, lightsOff);
            notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        return notification;
    }
}
