/*
 * Runs a foreground service so the app keeps a visible, low-priority notification while the game
 * tracks location. On creation it checks location permissions. If they are held, it creates the
 * notification channel, builds the notification and promotes itself to the foreground; if not, it
 * stops itself. It returns START_STICKY so the system may recreate it after killing it. It cannot
 * be bound.
 */
package com.example.smartphobos;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public class ForegroundLocationService extends Service {

    /**
     * Used both when creating the channel and in the notification builder; the two must match for
     * the notification to land in this channel.
     */
    private static final String CHANNEL_ID = "smartphobos_location_channel";
    /**
     * Passed to both startForeground overloads, so one notification slot is used on every Android
     * version.
     */
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public void onCreate() {
        super.onCreate();
        // Проверяем разрешения и запускаем foreground service
        if (hasLocationPermissions()) {
            startForeground();
        } else {
            // Если разрешений нет - останавливаем сервис
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may recreate the service after killing it; onCreate then
        // runs the permission check again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start the service, not bind to it.
        return null;
    }

    /**
     * Проверка наличия разрешений на локацию и FOREGROUND_SERVICE_LOCATION
     */
    private boolean hasLocationPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Для Android 10+ проверяем все три разрешения
            boolean hasFineLocation = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean hasCoarseLocation = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // FOREGROUND_SERVICE_LOCATION exists from Android 14; before that it is not needed.
            boolean hasForegroundServiceLocation = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    || ContextCompat.checkSelfPermission(this,
                    Manifest.permission.FOREGROUND_SERVICE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            
            // For example, on Android 13 with only coarse location granted this returns true,
            // while on Android 14 the same grant also needs FOREGROUND_SERVICE_LOCATION.
            return hasForegroundServiceLocation && (hasFineLocation || hasCoarseLocation);
        } else {
            // До Android 10 проверка не выполняется
            return true;
        }
    }
    
    private void startForeground() {
        // The channel is created before the notification is built and posted, because from Android
        // 8 a notification is shown only in a channel that already exists.
        createNotificationChannel();
        
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("SmartPhobos")
                .setContentText("Игра активна, отслеживание местоположения...")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
        
        // The overload that takes a service type exists only from Android 10, so older versions
        // use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // FOREGROUND_SERVICE_TYPE_LOCATION = 8
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }
    
    private void createNotificationChannel() {
        // Notification channels exist only from Android 8; below that, no channel is created and
        // the notification is posted without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "SmartPhobos Location Service",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Отслеживание местоположения для игры");
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }
}
