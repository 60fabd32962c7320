/*
 * Tests the one-shot check-in location request. begin registers for GPS updates, and the plug-in
 * answers the named game object once, with either a fix or an error code, as a JSON body printed
 * on a ReceiveFix line. Standard output is swapped for a buffer so replies() can pull those bodies
 * back out, and each test restores it afterwards. The cases cover the accuracy limit, the timeout,
 * a missing permission or provider, cancel, and a repeated request id.
 */
package com.obridor.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ObriDorCheckinLocationTest {
    /**
     * Lines the game receives for CheckinManager.ReceiveFix start with this prefix, and the rest
     * of each line is the JSON body.
     */
    private static final String PREFIX = "UnitySendMessage CheckinManager.ReceiveFix ";

    private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    private PrintStream systemOut;
    private UnityPlayerActivity activity;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        // Captures live in a static map, which outlives one test's activity.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(ObriDorCheckinLocation.class, "captures")).clear();
        systemOut = System.out;
        // Autoflush is on, so each printed line is in the buffer before replies() reads it.
        System.setOut(new PrintStream(unity, true));
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations = shadowOf(activity.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The network provider is off throughout, so switching GPS off is enough to leave no
        // provider enabled.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    @After
    public void tearDown() {
        System.setOut(systemOut);
    }

    private void begin(String requestId) {
        ObriDorCheckinLocation.begin(activity, "CheckinManager", requestId);
        // Runs begin's posted work, so its location request exists before the test inspects or
        // feeds it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fix(float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(35.6812);
        location.setLongitude(139.7671);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(location);
        // Delivers the fix and runs whatever reply or unregistering the plug-in posts for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitPastTimeout() {
        // 20 seconds is long enough for the plug-in's timeout to fire, as the timeout test relies
        // on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    }

    private String[] replies() {
        // Keeps only the ReceiveFix lines and strips the prefix, leaving one JSON body for each
        // reply.
        return unity.toString().lines().filter(line -> line.startsWith(PREFIX))
            .map(line -> line.substring(PREFIX.length())).toArray(String[]::new);
    }

    @Test
    public void sendsOneFixWithinFiftyMetresThenStopsUpdates() throws Exception {
        begin("r1");
        assertEquals(1, locations.getLocationRequests(LocationManager.GPS_PROVIDER).size());
        // The 35 m fix is within 50 m and is answered. The 10 m fix that follows gets no reply
        // because updates have already stopped, which is why accuracyM reads 35, not 10.
        fix(35f);
        fix(10f);
        waitPastTimeout();

        String[] replies = replies();
        assertEquals(1, replies.length);
        JSONObject reply = new JSONObject(replies[0]);
        assertEquals("r1", reply.getString("requestId"));
        assertEquals(35.6812, reply.getDouble("latitude"), 1e-9);
        assertEquals(139.7671, reply.getDouble("longitude"), 1e-9);
        assertEquals(35.0, reply.getDouble("accuracyM"), 1e-6);
        // A successful reply carries coordinates and accuracy but no code field; errors carry a
        // code instead.
        assertFalse(reply.has("code"));
        assertTrue(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    private String errorCode() throws Exception {
        String[] replies = replies();
        // Each error case must produce exactly one reply, and its code is returned.
        assertEquals(1, replies.length);
        return new JSONObject(replies[0]).getString("code");
    }

    @Test
    public void withoutPermissionAsksForIt() throws Exception {
        // With the permission denied, begin replies LOCATION_PERMISSION_REQUIRED instead of
        // registering for updates.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        begin("r2");
        assertEquals("LOCATION_PERMISSION_REQUIRED", errorCode());
    }

    @Test
    public void withNoProviderEnabledReportsDisabled() throws Exception {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        begin("r3");
        assertEquals("LOCATION_DISABLED", errorCode());
    }

    @Test
    public void ignoresACoarseFixAndTimesOut() throws Exception {
        begin("r4");
        // An 80 m fix is outside the 50 m limit, so no reply is sent and the request waits on
        // until it times out.
        fix(80f);
        assertEquals(0, replies().length);
        waitPastTimeout();
        assertEquals("NATIVE_LOCATION_TIMEOUT", errorCode());
        assertTrue(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void cancelSendsNothing() {
        begin("r5");
        // Cancelling by request id removes the GPS request, so neither a good fix nor the timeout
        // produces a reply.
        ObriDorCheckinLocation.cancel(activity, "r5");
        shadowOf(Looper.getMainLooper()).idle();
        fix(10f);
        waitPastTimeout();
        assertEquals(0, replies().length);
        assertTrue(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void secondBeginWithRunningIdDoesNothing() {
        begin("r6");
        // A second begin with an id that is still running adds no request, so one fix still gives
        // one reply.
        begin("r6");
        assertEquals(1, locations.getLocationRequests(LocationManager.GPS_PROVIDER).size());
        fix(10f);
        assertEquals(1, replies().length);
    }
}
