/*
 * Captures one location fix per request id and reports it, or an error code, as JSON to a Unity
 * object's ReceiveFix method. begin registers a Capture in the shared captures map and starts it.
 * start checks permission and the location service, subscribes to each enabled GPS or network
 * provider and arms a 20-second timeout. The first fix within 50 m that is newer than the
 * capture's start ends the capture through finish, which is also the path for errors, timeouts and
 * cancel. finish removes the map entry, stops updates and sends at most one message.
 */
package com.obridor.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** One-shot native location capture reported back to Unity. */
public final class ObriDorCheckinLocation {
    private static final long TIMEOUT_MS = 20_000L;
    private static final float MAX_ACCURACY_METERS = 50f;
    /**
     * Reads and writes happen only inside runOnUiThread lambdas or main-looper callbacks, so a
     * plain HashMap is used without locking.
     */
    private static final Map<String, Capture> captures = new HashMap<>();

    private ObriDorCheckinLocation() {
    }

    /**
     * Starts a location capture for {@code requestId} unless one is already running.
     */
    public static void begin(final Activity activity, final String callbackObject, final String requestId) {
        activity.runOnUiThread(() -> {
            // A second begin with an id that is still running does nothing, and that caller gets
            // no separate reply.
            if (captures.containsKey(requestId)) return;

            final Capture capture = new Capture(activity, callbackObject, requestId);
            // The entry is stored before start because start can call finish synchronously, and
            // finish removes the entry; storing it afterwards would leave a failed capture in the
            // map and block later begins with the same id.
            captures.put(requestId, capture);
            capture.start();
        });
    }

    /** Cancels a pending native provider wait without reporting a result. */
    public static void cancel(final Activity activity, final String requestId) {
        activity.runOnUiThread(() -> {
            final Capture capture = captures.get(requestId);
            // finish with both arguments null tears down the capture but returns before any
            // message is sent.
            if (capture != null) capture.finish(null, null);
        });
    }

    private static final class Capture implements LocationListener {
        private final Activity activity;
        private final String callbackObject;
        private final String requestId;
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Compared with each fix's elapsed-realtime stamp so that cached fixes taken before begin
         * are rejected.
         */
        private final long startedNanos = SystemClock.elapsedRealtimeNanos();
        private LocationManager manager;
        /**
         * Guards against a second finish, for example when the timeout fires after a fix already
         * ended the capture.
         */
        private boolean done;
        private final Runnable timeout = () -> finish(null, "NATIVE_LOCATION_TIMEOUT");

        Capture(Activity activity, String callbackObject, String requestId) {
            this.activity = activity;
            this.callbackObject = callbackObject;
            this.requestId = requestId;
        }

        @SuppressLint("MissingPermission")
        void start() {
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                finish(null, "LOCATION_PERMISSION_REQUIRED");
                return;
            }

            manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            if (manager == null) {
                finish(null, "LOCATION_UNAVAILABLE");
                return;
            }

            try {
                boolean enabled = false;
                for (final String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    if (manager.isProviderEnabled(provider)) {
                        enabled = true;
                        // One-second minimum interval and zero minimum distance, with callbacks on
                        // the main looper; when both providers are enabled, whichever first
                        // delivers an acceptable fix wins.
                        manager.requestLocationUpdates(provider, 1_000L, 0f, this, Looper.getMainLooper());
                    }
                }
                if (!enabled) {
                    finish(null, "LOCATION_DISABLED");
                    return;
                }
                // The timeout is armed only once at least one provider is registered; earlier
                // exits never start it.
                handler.postDelayed(timeout, TIMEOUT_MS);
            } catch (SecurityException permissionRevoked) {
                finish(null, "LOCATION_PERMISSION_REQUIRED");
            } catch (RuntimeException unavailable) {
                finish(null, "LOCATION_UNAVAILABLE");
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            // A fix with 35 m accuracy is accepted, while 80 m, a missing accuracy or an older
            // stamp is ignored, and the capture keeps waiting for the next update or the timeout.
            if (done || location == null || !location.hasAccuracy() || location.getAccuracy() < 0f
                || location.getAccuracy() > MAX_ACCURACY_METERS
                || location.getElapsedRealtimeNanos() < startedNanos) return;
            finish(location, null);
        }

        @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
        @Override public void onProviderEnabled(String provider) { }
        @Override public void onProviderDisabled(String provider) { }

        @SuppressLint("MissingPermission")
        void finish(Location location, String errorCode) {
            if (done) return;
            done = true;
            captures.remove(requestId);
            // Cancelling the timeout and removing updates both happen here, so every ending path,
            // including cancel, releases the listener.
            handler.removeCallbacks(timeout);
            if (manager != null) {
                try {
                    manager.removeUpdates(this);
                } catch (RuntimeException ignored) {
                }
            }
            if (location == null && errorCode == null) return;

            JSONObject root = new JSONObject();
            try {
                root.put("requestId", requestId);
                if (location == null) {
                    root.put("code", errorCode);
                } else {
                    root.put("latitude", location.getLatitude());
                    root.put("longitude", location.getLongitude());
                    root.put("accuracyM", location.getAccuracy());
                    root.put("timestampMs", location.getTime());
                    // Example: a fix stamped 1,500,000,000 ns before now gives 1500 ms; max clamps
                    // any negative difference to zero.
                    root.put("elapsedAgeMs", Math.max(0L,
                        (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000L));
                    // isMock exists from API 31; older devices use isFromMockProvider.
                    root.put("isMockLocation", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? location.isMock() : location.isFromMockProvider());
                }
                UnityPlayer.UnitySendMessage(callbackObject, "ReceiveFix", root.toString());
            } catch (JSONException impossible) {
                // Falls back to a fixed LOCATION_UNAVAILABLE reply so Unity still receives an
                // answer for this request id.
                UnityPlayer.UnitySendMessage(callbackObject, "ReceiveFix",
                    "{\"requestId\":\"" + requestId + "\",\"code\":\"LOCATION_UNAVAILABLE\"}");
            }
        }
    }
}
