/*
 * Handles the broadcast PackageInstaller sends for a committed session and maps its status to a
 * state string through MochiOtaInstaller.setState. A pending-user-action status launches the
 * system confirmation activity carried in the intent. Success records SUCCESS and relaunches the
 * app through its launch intent. Any other status records an ERROR string with the code and
 * message. Relaunches are throttled through a static timestamp.
 */
package com.obridor.ota;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Receives {@link PackageInstaller} result intents, launches the user
 * confirmation prompt when needed and records the final status.
 */
public final class MochiOtaInstallReceiver extends BroadcastReceiver {
    private static final String TAG = "MochiOtaInstallReceiver";

    // Debounce window to avoid rapid repeated self-restarts
    private static long sLastRelaunchMs = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        // A missing status defaults to STATUS_FAILURE and so reaches the default error branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) {
                    // Needed because a receiver's context is not an activity.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Set before launching so the state reads PENDING_USER on success; the catch
                    // below overwrites it if the launch throws.
                    MochiOtaInstaller.setState("PENDING_USER");
                    try {
                        context.startActivity(confirm);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to launch installer confirmation", e);
                        MochiOtaInstaller.setState("ERROR:CONFIRM_LAUNCH:" + e.getMessage());
                    }
                } else {
                    MochiOtaInstaller.setState("ERROR:NULL_CONFIRM_INTENT");
                }
                break;
            }
            case PackageInstaller.STATUS_SUCCESS:
                MochiOtaInstaller.setState("SUCCESS");
                relaunchApp(context);
                break;
            default:
                Log.e(TAG, "Install failed status=" + status + " msg=" + message);
                MochiOtaInstaller.setState("ERROR:" + status + ":"
                        + (message != null ? message : "install_failed"));
                break;
        }
    }

    /**
     * Relaunches the application through its launch intent with NEW_TASK, CLEAR_TOP
     * and RESET_TASK_IF_NEEDED. Debounced to prevent multiple rapid callbacks spawning duplicates.
     */
    public static synchronized void relaunchApp(Context context) {
        if (context == null) return;
        long now = System.currentTimeMillis();
        // Example: a call 2500 ms after the previous relaunch returns here; one at 4000 ms or
        // later proceeds.
        if (now - sLastRelaunchMs < 4000) {
            // Already relaunched/initiated in last 4 seconds, debounce to avoid duplicate launches
            return;
        }
        // The timestamp is updated even when no launch intent is found or the start fails.
        sLastRelaunchMs = now;
        try {
            PackageManager pm = context.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Log.w(TAG, "Auto-relaunch deferred by OS: " + e.getMessage());
        }
    }
}
