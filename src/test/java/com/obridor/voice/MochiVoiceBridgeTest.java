/*
 * Tests the voice-chat bridge, which hosts a WebView page in the game activity and talks to it
 * both ways. The plug-in runs calls on window.__mochiVoice through evaluateJavascript, and the
 * page reports events through the MochiVoiceAndroid JavaScript interface, which the plug-in
 * forwards to the game's MochiVoiceManager.OnNativeVoiceEvent. Alongside the page, the bridge
 * starts and stops a foreground service and switches the audio mode and speakerphone for the call.
 * Standard output is captured so forwarded game messages can be searched, and the bridge's static
 * fields are reset before each test.
 */
package com.obridor.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MochiVoiceBridgeTest {
    /**
     * Every call the bridge runs starts with this guard. The && stops the JavaScript from calling
     * anything if the page has not defined __mochiVoice.
     */
    private static final String PAGE = "window.__mochiVoice && window.__mochiVoice.";

    private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    private PrintStream systemOut;
    private Application app;
    private UnityPlayerActivity activity;
    private AudioManager audio;

    @Before
    public void setUp() {
        // The bridge keeps its WebView in static fields, which outlive one test's activity.
        ReflectionHelpers.setStaticField(MochiVoiceBridge.class, "sWebView", null);
        // The flags are reset with speakerphone on and no call in progress, which is why connect
        // turns the speaker on in the first test.
        ReflectionHelpers.setStaticField(MochiVoiceBridge.class, "sBridgeReady", false);
        ReflectionHelpers.setStaticField(MochiVoiceBridge.class, "sSpeakerphoneOn", true);
        ReflectionHelpers.setStaticField(MochiVoiceBridge.class, "sInCall", false);
        systemOut = System.out;
        // Autoflush is on, so forwarded game messages reach the buffer before they are searched.
        System.setOut(new PrintStream(unity, true));
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        audio = (AudioManager) activity.getSystemService(AudioManager.class);
    }

    @After
    public void tearDown() {
        System.setOut(systemOut);
    }

    private WebView webView() {
        // Looks only at the decor view's direct children and returns null when there is no
        // WebView, as before connect.
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof WebView) return (WebView) root.getChildAt(i);
        }
        return null;
    }

    /** Plays the bridge page: an event sent through window.MochiVoiceAndroid.onEvent. */
    private void pageEvent(String json) throws Exception {
        Object bridge = shadowOf(webView()).getJavascriptInterface("MochiVoiceAndroid");
        Method onEvent = bridge.getClass().getMethod("onEvent", String.class);
        onEvent.setAccessible(true);
        // Calls onEvent through reflection, as the page's script would, then idles so the bridge's
        // posted reaction runs.
        onEvent.invoke(bridge, json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastJs() {
        // Null until the bridge has evaluated any JavaScript.
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    @Test
    public void connectWaitsForReadyThenTalksToPageAndDisconnects() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The token holds a quote to show escaping: the page receives "t\"k", and the slashes in
        // the URL arrive as \/.
        MochiVoiceBridge.connect(activity, "wss://voice.example/r1", "t\"k", "Plaza", false);
        assertEquals("https://voice-bridge.example/voice-apk-bridge.html",
            shadowOf(webView()).getLastLoadedUrl());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MochiVoiceForegroundService.class.getName(), service.getComponent().getClassName());
        assertEquals("Plaza", service.getStringExtra(MochiVoiceForegroundService.EXTRA_ROOM_TITLE));
        // Connect puts the audio into communication mode with the speaker on, but sends nothing to
        // the page before it reports ready.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        assertNull(lastJs());

        // The ready event is forwarded to the game unchanged, and the held connect is sent with
        // the escaped URL, the escaped token and false.
        pageEvent("{\"type\":\"ready\"}");
        assertTrue(unity.toString().contains("MochiVoiceManager.OnNativeVoiceEvent {\"type\":\"ready\"}"));
        assertEquals(PAGE + "connect(\"wss:\\/\\/voice.example\\/r1\",\"t\\\"k\",false);", lastJs());

        MochiVoiceBridge.setMicEnabled(activity, true);
        assertEquals(PAGE + "setMicEnabled(true);", lastJs());
        // A second ready runs nothing new, so the held connect is sent only once.
        pageEvent("{\"type\":\"ready\"}");
        assertEquals("the queued connect is replayed once", PAGE + "setMicEnabled(true);", lastJs());

        // Disconnect tells the page, stops the voice service, and returns audio to normal mode
        // with the speaker off.
        MochiVoiceBridge.disconnect(activity);
        assertEquals(PAGE + "disconnect(false);", lastJs());
        assertEquals(MochiVoiceForegroundService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void connectAfterReadyGoesToPageAtOnce() throws Exception {
        MochiVoiceBridge.connect(activity, "wss://a", "1", "Room", true);
        pageEvent("{\"type\":\"ready\"}");
        // Once the page is ready, a new connect goes to the page straight away with its own
        // arguments.
        MochiVoiceBridge.connect(activity, "wss://b", "2", "Room", true);
        assertEquals(PAGE + "connect(\"wss:\\/\\/b\",\"2\",true);", lastJs());
    }

    @Test
    public void micWithoutPermissionAsksAndReportsError() {
        // Without RECORD_AUDIO, turning the mic on asks for the permission, reports an error event
        // to the game and starts no service.
        MochiVoiceBridge.setMicEnabled(activity, true);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(unity.toString().contains("MochiVoiceManager.OnNativeVoiceEvent {\"type\":\"error\""));
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * A hand-made page request that asks only for audio capture and records whether the bridge
     * granted or denied it.
     */
    private static final class PageRequest extends PermissionRequest {
        final Uri origin;
        String[] granted;
        boolean denied;

        PageRequest(String origin) {
            this.origin = Uri.parse(origin);
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    private PageRequest askMic(String origin) {
        PageRequest request = new PageRequest(origin);
        // Calls the bridge's chrome client the way the WebView would when the page asks for the
        // microphone.
        shadowOf(webView()).getWebChromeClient().onPermissionRequest(request);
        return request;
    }

    @Test
    public void pageMicrophoneGrantedOnlyToTrustedHttpsWithPermission() {
        MochiVoiceBridge.connect(activity, "wss://a", "1", "Room", false);
        // Without the app's RECORD_AUDIO permission even the bridge page is denied, and an error
        // event goes to the game.
        assertTrue(askMic("https://voice-bridge.example").denied);
        assertTrue(unity.toString().contains("\"type\":\"error\""));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission, plain http and another host are still denied. Only https on the
        // bridge page's host gets exactly audio capture.
        assertTrue(askMic("http://voice-bridge.example").denied);
        assertTrue(askMic("https://other.example").denied);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE},
            askMic("https://voice-bridge.example").granted);
    }

    @Test
    public void speakerphoneRoutesOnlyDuringCall() {
        // Outside a call the speakerphone choice changes no audio mode. During a call it applies
        // at once while communication mode stays, and after disconnect the mode is normal again.
        MochiVoiceBridge.setSpeakerphone(activity, true);
        assertEquals("no call, no communication mode", AudioManager.MODE_NORMAL, audio.getMode());
        MochiVoiceBridge.connect(activity, "wss://a", "1", "Room", false);
        MochiVoiceBridge.setSpeakerphone(activity, false);
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        MochiVoiceBridge.disconnect(activity);
        MochiVoiceBridge.setSpeakerphone(activity, true);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void disconnectBeforeReadyStopsLaterReconnect() throws Exception {
        MochiVoiceBridge.connect(activity, "wss://a", "1", "Room", false);
        // Disconnecting before the page is ready drops the held connect, so a ready event that
        // comes later runs nothing.
        MochiVoiceBridge.disconnect(activity);
        pageEvent("{\"type\":\"ready\"}");
        assertNull(lastJs());
    }
}
