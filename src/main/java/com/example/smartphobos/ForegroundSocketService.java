/*
 * Keeps the app in the foreground with a low-priority notification while the game's server
 * connection is meant to stay up. onCreate creates the channel, builds the notification and calls
 * startForeground once per service instance. onStartCommand only asks to be restarted after being
 * killed, and onBind returns null, so the service can be started but not bound.
 */
package com.example.smartphobos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service whose only work here is showing a notification while the game's socket link
 * is meant to stay up.
 */
public class ForegroundSocketService extends Service {

    /**
     * Names both the channel created in createNotificationChannel and the channel the builder
     * posts to, so the two uses must keep the same value.
     */
    private static final String CHANNEL_ID = "smartphobos_socket_channel";
    /**
     * startForeground rejects an id of 0; it also differs from ForegroundLocationService's id.
     */
    private static final int NOTIFICATION_ID = 1002;

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system recreate the service after killing it, passing a null
        // intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startForeground() {
        // On API 26 and later the channel must exist before the notification is posted; creating a
        // channel again with the same id does not add a second one.
        createNotificationChannel();

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("SmartPhobos")
                .setContentText("Игра активна, соединение с сервером...")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();

        // The overload that takes a foreground service type exists from API 29; older versions get
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "SmartPhobos Socket Service",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Соединение с игровым сервером");
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }
}
