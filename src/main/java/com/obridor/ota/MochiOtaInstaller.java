/*
 * Installs an APK file as an update of the calling app's own package through a PackageInstaller
 * session, exposing progress as one volatile state string. startInstall checks the activity, the
 * install-unknown-apps permission and the file on the caller's thread. It then copies the file
 * into a new session on a background thread and commits it with a broadcast PendingIntent aimed at
 * MochiOtaInstallReceiver, which sets later states through setState. getState reads the current
 * value, and resetState returns it to IDLE.
 */
package com.obridor.ota;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;

/**
 * Installs a downloaded APK update through Android's {@link PackageInstaller}
 * Session API.
 */
public final class MochiOtaInstaller {
    private static final String TAG = "MochiOtaInstaller";
    /**
     * Volatile because the install thread and the receiver write it while callers read it from
     * other threads.
     */
    private static volatile String sState = "IDLE";

    /** Returns current worker state. e.g. "IDLE", "PREPARING", "SUCCESS", "ERROR:msg". */
    public static String getState() {
        return sState;
    }

    /** Resets state to "IDLE". */
    public static void resetState() {
        sState = "IDLE";
    }

    static void setState(String state) {
        // A null state is stored as IDLE.
        sState = state != null ? state : "IDLE";
        Log.i(TAG, "OTA install state -> " + sState);
    }

    /**
     * Returns true if the app has standard "Install unknown apps" permission granted in settings.
     */
    public static boolean canInstallPackages(Activity activity) {
        if (activity == null) return false;
        return activity.getPackageManager().canRequestPackageInstalls();
    }

    /** Opens the system settings panel where user can enable "Install unknown apps". */
    public static void openInstallPermissionSettings(Activity activity) {
        if (activity == null) return;
        try {
            // The package: URI opens the settings page for this app rather than the global list.
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to open unknown sources settings", e);
        }
    }

    /**
     * Begins background package installation thread targeting the downloaded APK file.
     *
     * @param activity the caller's Activity
     * @param apkPath  absolute path to downloaded APK file
     * @return the resulting install state
     */
    public static String startInstall(final Activity activity, final String apkPath) {
        if (activity == null) {
            setState("ERROR:NO_ACTIVITY");
            return sState;
        }
        if (!canInstallPackages(activity)) {
            setState("NEED_PERMISSION");
            // No install happens on this call; startInstall must be called again after the user
            // grants the permission.
            openInstallPermissionSettings(activity);
            return "NEED_PERMISSION";
        }
        final File file = new File(apkPath);
        // Missing or empty files are rejected before any session is created.
        if (!file.exists() || file.length() <= 0) {
            setState("ERROR:APK_NOT_FOUND");
            return sState;
        }
        setState("PREPARING");
        new Thread(new Runnable() {
            @Override
            public void run() {
                PackageInstaller.Session session = null;
                try {
                    PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
                    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    // Ties the session to this app's own package name.
                    params.setAppPackageName(activity.getPackageName());

                    // On API 31+ ask to skip user confirmation where the platform allows it
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // When the platform still demands confirmation, the receiver gets
                        // STATUS_PENDING_USER_ACTION and launches the prompt.
                        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
                    }

                    int sessionId = installer.createSession(params);
                    session = installer.openSession(sessionId);

                    long size = file.length();
                    try (java.io.InputStream in = new java.io.FileInputStream(file);
                         java.io.OutputStream out = session.openWrite("mochigo_update.apk", 0, size)) {
                        byte[] buffer = new byte[65536];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                        // Flushes the written bytes to disk before the stream closes and the
                        // session is committed.
                        session.fsync(out);
                    }

                    Intent resultIntent = new Intent(activity.getApplicationContext(),
                            MochiOtaInstallReceiver.class);
                    // FLAG_MUTABLE on API 31+ lets the installer add its status extras to the
                    // broadcast intent, which the receiver reads.
                    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE)
                            : PendingIntent.FLAG_UPDATE_CURRENT;
                    // Using sessionId as the request code keeps PendingIntents for different
                    // sessions distinct, so FLAG_UPDATE_CURRENT does not merge them.
                    PendingIntent pi = PendingIntent.getBroadcast(
                            activity.getApplicationContext(), sessionId, resultIntent, flags);

                    // Set before commit so that a result the receiver writes later is not
                    // overwritten by this state.
                    setState("COMMITTED");
                    session.commit(pi.getIntentSender());
                    session.close();
                } catch (Exception e) {
                    Log.e(TAG, "Native PackageInstaller failed", e);
                    setState("ERROR:" + e.getClass().getSimpleName() + ":" + e.getMessage());
                    if (session != null) {
                        // Abandoning discards the partly written session; its own failure is
                        // ignored so the error state stays.
                        try { session.abandon(); } catch (Exception ignored) {}
                    }
                }
            }
        }, "MochiOtaInstallThread").start();
        // Returns at once; the outcome arrives later through the state string.
        return "PREPARING";
    }
}
