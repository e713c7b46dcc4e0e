/*
 * Keeps the app in the foreground while the screen is being recorded, driven by the action of each
 * start intent. A START_RECORDING intent builds a low-importance ongoing notification and promotes
 * the service to the foreground with it. STOP_RECORDING removes that notification and stops the
 * service. Clients bound in the same process get the service object itself through LocalBinder,
 * and a missing or unknown action leaves everything as it was.
 */
package com.belrelin.caiwang.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.belrelin.caiwang.R;

/**
 * 屏幕录制前台服务：录制期间保持前台通知（mediaProjection类型）
 */
public class ScreenRecordingService extends Service {

    private static final String CHANNEL_ID = "screen_recording_channel";
    private static final int NOTIFICATION_ID = 2001;

    private final IBinder binder = new LocalBinder();

    /**
     * Hands back the running instance directly, so it only works for clients in the same process.
     */
    public class LocalBinder extends Binder {
        public ScreenRecordingService getService() {
            return ScreenRecordingService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches neither branch, so nothing changes.
        String action = intent != null ? intent.getAction() : null;
        if ("START_RECORDING".equals(action)) {
            // Notification channels exist only from API 26; calling createNotificationChannel
            // again with the same ID adds no duplicate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID, getString(R.string.record), NotificationManager.IMPORTANCE_LOW);
                getSystemService(NotificationManager.class).createNotificationChannel(channel);
            }
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(getString(R.string.recording))
                    .setSmallIcon(R.drawable.ic_recording)
                    .setOngoing(true)
                    .build();
            // From API 29 the call also names the media projection foreground type; older releases
            // have no overload that takes a type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } else if ("STOP_RECORDING".equals(action)) {
            // Passing true removes the notification as well as leaving the foreground state.
            stopForeground(true);
            stopSelf();
        }
        // If the system kills the service, it is not recreated afterwards.
        return START_NOT_STICKY;
    }
}
