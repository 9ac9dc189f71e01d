/*
 * Runs a foreground service that only holds an ongoing low-importance notification, so the process
 * hosting the accessibility service keeps running. Static start and stop helpers wrap the platform
 * calls and swallow failures. onStartCommand sets the running flag, promotes the service with the
 * notification and asks to be recreated if killed. On API 26+ the channel is created once, and
 * tapping the notification opens MainActivity.
 */
package com.dalrolor.autoclicker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * 前台服务保活：让进程保持活跃，从而让无障碍服务常驻后台。
 */
public class KeepAliveService extends Service {

    private static final String TAG = "KeepAlive";
    private static final String CHANNEL = "click_alive";
    private static final int NOTIFY_ID = 1001;

    /**
     * Process-wide flag, set on each start command and cleared in onDestroy; it is not persisted.
     */
    private static boolean running = false;

    public static boolean isRunning() { return running; }

    public static void start(Context c) {
        try {
            Intent i = new Intent(c, KeepAliveService.class);
            // On API 26+ a background start must use startForegroundService, after which the
            // service must call startForeground soon, which onStartCommand does.
            if (Build.VERSION.SDK_INT >= 26) {
                c.startForegroundService(i);
            } else {
                c.startService(i);
            }
        } catch (Throwable t) { Log.w(TAG, "start keep-alive failed", t); }
    }

    public static void stop(Context c) {
        // Stopping a service that is not running does nothing, and any exception is dropped.
        try { c.stopService(new Intent(c, KeepAliveService.class)); } catch (Throwable ignored) { }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set before promotion, so isRunning reports true even when startForeground throws and is
        // only logged.
        running = true;
        try {
            startForeground(NOTIFY_ID, buildNotification());
        } catch (Throwable t) { Log.w(TAG, "startForeground failed", t); }
        // START_STICKY asks the system to recreate the service after it is killed; the intent,
        // which may then be null, is never read.
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() { running = false; super.onDestroy(); }

    private void ensureChannel() {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Returns early when the channel exists, because an app cannot change a channel's settings
        // after creating it, and this keeps repeated builds cheap.
        if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL,
                getString(R.string.notif_channel),
                NotificationManager.IMPORTANCE_LOW);   // 低重要性，避免打扰/发声
        ch.setShowBadge(false);
        ch.enableLights(false);
        ch.enableVibration(false);
        ch.setSound(null, null);
        nm.createNotificationChannel(ch);
    }

    private Notification buildNotification() {
        ensureChannel();
        Intent openMain = new Intent(this, MainActivity.class);
        openMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required on API 31+; a fixed request code with UPDATE_CURRENT reuses
        // one PendingIntent across builds.
        PendingIntent pi = PendingIntent.getActivity(this, 0, openMain,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            b = new Notification.Builder(this, CHANNEL);
        } else {
            b = new Notification.Builder(this);
        }
        b.setSmallIcon(R.drawable.ic_stat_click)
         .setContentTitle(getString(R.string.notif_title))
         .setContentText(getString(R.string.notif_text))
         .setContentIntent(pi)
         .setOngoing(true)
         .setShowWhen(false)
         .setPriority(Notification.PRIORITY_LOW);
        b.setColor(U.CYAN);
        return b.build();
    }
}
