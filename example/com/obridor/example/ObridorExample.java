/*
 * Start: plays the host's part. Robolectric is the Android device, the stand-in
 * UnityPlayerActivity is the game's activity, and this class calls each job as the game's scripts
 * do, printing what the plug-in returns. UnitySendMessage lines come from the UnityPlayer stand-in.
 */
package com.obridor.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obridor.audio.MochiNftMusicService;
import com.obridor.device.ObriDorCheckinLocation;
import com.obridor.ota.MochiOtaInstaller;
import com.obridor.sensors.ObriDorCompass;
import com.obridor.voice.MochiVoiceBridge;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ObridorExample.HostSession.class)
public class ObridorExample {

    /** The host's installer session: keeps the committed status receiver for the host to answer. */
    @Implements(PackageInstaller.Session.class)
    public static class HostSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Starts null and is set once commit runs; nothing here resets it. It is volatile because
         * the polling loop in run() reads it while the commit may be made from another thread.
         */
        static volatile IntentSender committed;

        /**
         * Replaces the real commit, so no package is installed and no status arrives until the
         * test sends one through the stored receiver.
         */
        @Implementation
        protected void commit(IntentSender statusReceiver) {
            committed = statusReceiver;
        }
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task due by then. idle(0) runs
     * only work that is already due, which is how work posted by each plug-in call gets done
     * before its result is printed.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so it has a window whose
        // decor view can hold the voice page's WebView.
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        // 1-2. OTA install and its result.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The installer answers a missing or empty file with APK_NOT_FOUND, so this file is given
        // a few bytes.
        File apk = new File(app.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        // Prints the value startInstall returns at once; the copy and commit happen afterwards,
        // which is why the next line waits.
        System.out.println("OTA startInstall: " + MochiOtaInstaller.startInstall(activity, apk.getPath()));
        // Polls every 10 ms for at most 500 rounds, so it waits about 5 seconds for the session to
        // be committed.
        for (int i = 0; i < 500 && HostSession.committed == null; i++) Thread.sleep(10);
        System.out.println("OTA state: " + MochiOtaInstaller.getState());
        // Plays the system's part by sending a success status through the committed IntentSender,
        // which delivers it to the plug-in's install receiver.
        HostSession.committed.sendIntent(app, 0,
            new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
        idle(0);
        System.out.println("OTA state: " + MochiOtaInstaller.getState() + ", relaunched "
            + shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // 3. Voice room; the page's side is played through its JavaScript interface.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // RECORD_AUDIO is granted first. connect adds the bridge WebView to the activity and
        // starts the voice service, but it holds the room connect until the page reports ready.
        MochiVoiceBridge.connect(activity, "wss://voice.example/room", "token", "Plaza", false);
        WebView page = null;
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        // Scans only the decor view's direct children. If there are several WebViews the last one
        // wins, and page stays null if there are none.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof WebView) page = (WebView) root.getChildAt(i);
        }
        System.out.println("Voice page loaded: " + shadowOf(page).getLastLoadedUrl() + ", service started "
            + shadowOf(app).getNextStartedService().getComponent().getClassName());
        // This is the object the page's script reaches as window.MochiVoiceAndroid.
        Object bridge = shadowOf(page).getJavascriptInterface("MochiVoiceAndroid");
        Method onEvent = bridge.getClass().getMethod("onEvent", String.class);
        // setAccessible lets the reflective call through even when the interface's class is not
        // public.
        onEvent.setAccessible(true);
        onEvent.invoke(bridge, "{\"type\":\"ready\"}");
        idle(0);
        System.out.println("Voice page ran: " + shadowOf(page).getLastEvaluatedJavascript());
        // Once the page is ready, the mic switch goes straight to the page, and a service start is
        // read again for printing.
        MochiVoiceBridge.setMicEnabled(activity, true);
        System.out.println("Voice page ran: " + shadowOf(page).getLastEvaluatedJavascript() + ", service started "
            + shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Disconnect runs the page's disconnect call and stops the voice service.
        MochiVoiceBridge.disconnect(activity);
        System.out.println("Voice page ran: " + shadowOf(page).getLastEvaluatedJavascript());
        idle(0);

        // 4. Music stream; the host starts the service that playStream asks for.
        String url = "https://music.example/track7.mp3";
        // Registers the stream as 180,000 ms long with a 500 ms prepare delay, so the player only
        // starts once 500 ms of looper time has passed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(180_000, 500));
        // With no service running, playStream only asks for the service to be started. The call
        // passes token 7, no loop, volume 0.6 and a start position of 0 ms.
        MochiNftMusicService.playStream(activity, 7, url, "Song", "Artist", false, 0.6f, 0);
        // Builds the service from the intent playStream asked for and delivers its first start
        // command, as the system would.
        Robolectric.buildService(MochiNftMusicService.class, shadowOf(app).getNextStartedService())
            .create().startCommand(0, 1);
        // 600 ms is past the 500 ms prepare delay, so playback has begun by the time the getters
        // are read.
        idle(600);
        System.out.println("Music playing " + MochiNftMusicService.isPlayingNow() + ", token "
            + MochiNftMusicService.getCurrentTokenId() + ", title " + MochiNftMusicService.getCurrentTitle()
            + ", duration " + MochiNftMusicService.getDurationMs() + " ms, position "
            + MochiNftMusicService.getPositionMs() + " ms");
        // Each control call below is followed by idle(0), so any work it posts to the main looper
        // has run before its getter is read.
        MochiNftMusicService.pause();
        idle(0);
        System.out.println("Music paused " + MochiNftMusicService.isPausedNow());
        MochiNftMusicService.resume();
        idle(0);
        System.out.println("Music playing " + MochiNftMusicService.isPlayingNow());
        MochiNftMusicService.stop();
        idle(0);
        System.out.println("Music service running " + MochiNftMusicService.isServiceRunning());

        // 5. Compass: a flat device turned 90 degrees clockwise from north.
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        // Registers a rotation-vector sensor with the shadow manager before the compass starts,
        // since start looks its sensors up.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        ObriDorCompass compass = new ObriDorCompass(activity);
        System.out.println("Compass start: " + compass.start());
        // Half of -90 degrees is -45 degrees in radians, so the event carries (0, 0, sin(-45°),
        // cos(-45°)), about (0, 0, -0.7071, 0.7071). That is a turn of -90 degrees about the
        // vertical axis, and the compass reports it as a heading of 90.
        double half = Math.toRadians(-90) / 2;
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
            .setValues(new float[] {0f, 0f, (float) Math.sin(half), (float) Math.cos(half)}).build());
        System.out.println("Compass heading: " + compass.getHeading());
        // After stop the compass no longer updates and reports -1.
        compass.stop();

        // 6. Check-in: one GPS fix 20 m accurate from the host's location manager.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = activity.getSystemService(LocationManager.class);
        // Only GPS is switched on here, which is enough for begin to register for updates.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ObriDorCheckinLocation.begin(activity, "CheckinManager", "checkin-1");
        // Runs begin's posted work, so the GPS request is registered before a fix is simulated.
        idle(0);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.6812);
        fix.setLongitude(139.7671);
        // 20 m is within the 50 m limit the check-in accepts, so this fix is answered.
        fix.setAccuracy(20f);
        fix.setTime(System.currentTimeMillis());
        // Stamps the fix with the current wall time and elapsed-realtime clock, as a fresh fix
        // would carry.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        // Lets the plug-in send its ReceiveFix reply and remove its GPS request.
        idle(0);
    }
}
