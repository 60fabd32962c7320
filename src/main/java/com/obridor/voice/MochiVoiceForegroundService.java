/*
 * Keeps an ongoing notification up while a voice room is active by running as a foreground
 * service. The static start and stop helpers send intents from any context and log failures rather
 * than throwing. onStartCommand picks a room title, creates the notification channel if absent,
 * builds a notification whose tap opens the app's launch activity, and promotes the service to the
 * foreground. If that promotion fails, the service stops itself.
 */
package com.obridor.voice;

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
 * Foreground service started while a Live Voice room is connected.
 *
 * It keeps an ongoing notification. MochiVoiceBridge starts this only after
 * RECORD_AUDIO is granted.
 */
public final class MochiVoiceForegroundService extends Service {
    private static final String TAG = "MochiVoiceFgService";
    private static final String CHANNEL_ID = "mochigo_voice_live";
    private static final int NOTIF_ID = 9402;
    public static final String EXTRA_ROOM_TITLE = "room_title";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String room = intent != null ? intent.getStringExtra(EXTRA_ROOM_TITLE) : null;
        // A missing, null or blank extra falls back to a fixed title, so a title of only spaces
        // shows the default instead of an empty room name.
        if (room == null || room.trim().isEmpty()) room = "MochiGo Live Voice";
        try {
            ensureChannel();
            Notification notification = buildNotification(room);
            // API 30 and up pass the microphone service type, which matches the RECORD_AUDIO check
            // MochiVoiceBridge makes before starting; older releases use the untyped overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(NOTIF_ID, notification,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIF_ID, notification);
            }
        } catch (Throwable t) {
            Log.w(TAG, "Foreground service start degraded: " + t.getMessage());
            stopSelf();
        }
        // Not sticky: if the process is killed, the system does not recreate the service, so the
        // notification returns only after a new start call.
        return START_NOT_STICKY;
    }

    private void ensureChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Returns early when the channel already exists, so repeated starts create it only once;
        // low importance keeps the notification silent.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "MochiGo Live Voice",
            NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Keeps MochiGo Voice Chat active while walking");
        channel.setShowBadge(false);
        nm.createNotificationChannel(channel);
    }

    private Notification buildNotification(String room) {
        // The launch intent may be null, and then the notification is built without a tap action.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pendingIntent = null;
        if (launchIntent != null) {
            pendingIntent = PendingIntent.getActivity(
                this,
                0,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
        builder.setContentTitle("MochiGo Live Voice")
            .setContentText("Connected: " + room)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true);
        if (pendingIntent != null) builder.setContentIntent(pendingIntent);
        return builder.build();
    }

    public static void start(Context context, String roomTitle) {
        if (context == null) return;
        try {
            Intent intent = new Intent(context, MochiVoiceForegroundService.class);
            intent.putExtra(EXTRA_ROOM_TITLE, roomTitle != null ? roomTitle : "Live Voice");
            // startForegroundService requires the service to call startForeground soon after
            // starting, which onStartCommand does on every path, including the default-title one.
            context.startForegroundService(intent);
        } catch (Throwable t) {
            Log.w(TAG, "Unable to start foreground service: " + t.getMessage());
        }
    }

    public static void stop(Context context) {
        if (context == null) return;
        try {
            context.stopService(new Intent(context, MochiVoiceForegroundService.class));
        } catch (Throwable t) {
            Log.w(TAG, "Unable to stop foreground service: " + t.getMessage());
        }
    }
}
