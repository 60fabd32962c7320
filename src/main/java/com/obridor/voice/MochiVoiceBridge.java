/*
 * Runs a voice-room session for a Unity game through a hidden WebView page. The static methods
 * Unity calls set audio routing and the foreground service, then call functions on
 * window.__mochiVoice, and JsBridge sends every page event back to Unity. The page signals
 * readiness with a "ready" event; a connect made before that is stored in the pending fields and
 * replayed once it arrives. The WebView is created once and reused across connect and disconnect,
 * and failures reach Unity as JSON error events instead of exceptions.
 */
package com.obridor.voice;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * MochiVoiceBridge — voice transport through a hidden WebView.
 *
 * - Hidden android.webkit.WebView loads the bridge page from the trusted host
 * - WebView grants microphone to that trusted origin only
 * - AudioManager is set to MODE_IN_COMMUNICATION with speakerphone on by default.
 *   Users can flip setSpeakerphone(...) at runtime.
 *
 * All public entry points marshal their work to the activity's UI thread.
 */
public final class MochiVoiceBridge {
    private static final String TAG = "MochiVoiceBridge";
    private static final String BRIDGE_URL = "https://voice-bridge.example/voice-apk-bridge.html";
    private static final String TRUSTED_HOST = "voice-bridge.example";
    private static final String UNITY_TARGET_OBJ = "MochiVoiceManager";
    private static final String UNITY_CALLBACK_METHOD = "OnNativeVoiceEvent";
    private static final int REQ_RECORD_AUDIO = 9401;

    private static WebView sWebView;
    /**
     * Set only by the page's "ready" event and reset whenever a new WebView is created; while it
     * is false, connect queues its request and mic and disconnect calls skip the page.
     */
    private static boolean sBridgeReady = false;
    /**
     * The pending fields hold the arguments of a connect made before the bridge was ready and are
     * cleared when replayed or on disconnect. sRoomTitle holds every connect's room title and is
     * kept after a replay, so setMicEnabled can reuse it as the notification title.
     */
    private static String sPendingWsUrl;
    private static String sPendingToken;
    private static String sRoomTitle;
    private static boolean sPendingAutoMic;
    private static boolean sSpeakerphoneOn = true;
    /** Set by the routing of connect and cleared by disconnect; setSpeakerphone routes only in a call. */
    private static boolean sInCall = false;

    /** Returns true if RECORD_AUDIO is currently granted. */
    public static boolean hasMicPermission(Activity activity) {
        if (activity == null) return false;
        return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED;
    }

    /** Ask the user for microphone permission. */
    public static void requestMicPermission(Activity activity) {
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            try {
                activity.requestPermissions(
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    REQ_RECORD_AUDIO);
            } catch (Throwable t) {
                Log.e(TAG, "requestMicPermission failed", t);
            }
        });
    }

    /**
     * Toggle between loudspeaker (communication mode) and earpiece routing; outside a call the
     * choice is only kept for the next connect.
     */
    public static void setSpeakerphone(Activity activity, boolean on) {
        sSpeakerphoneOn = on;
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (sInCall) applyAudioRouting(activity, true, on);
        });
    }

    /**
     * Connect to a voice room, or queue the request until the bridge page reports ready.
     */
    public static void connect(Activity activity, String wsUrl, String token,
                               String voiceRoomTitle, boolean startWithMicEnabled) {
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            try {
                // Audio is routed and the service started before the page is touched. The service
                // starts only when RECORD_AUDIO is already granted, because on API 30 and up it
                // declares the microphone service type.
                applyAudioRouting(activity, true, sSpeakerphoneOn);
                if (hasMicPermission(activity)) {
                    MochiVoiceForegroundService.start(
                        activity.getApplicationContext(), voiceRoomTitle);
                }
                ensureWebView(activity);
                sRoomTitle = voiceRoomTitle;
                if (sBridgeReady && sWebView != null) {
                    invokeJsConnect(wsUrl, token, startWithMicEnabled);
                } else {
                    sPendingWsUrl = wsUrl;
                    sPendingToken = token;
                    sPendingAutoMic = startWithMicEnabled;
                }
            } catch (Throwable t) {
                Log.e(TAG, "connect failed", t);
                emitError("Bridge connect failed: " + t.getMessage());
            }
        });
    }

    /** Enable/disable microphone. */
    public static void setMicEnabled(Activity activity, boolean enabled) {
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            // Enabling without permission shows the system prompt and reports an error instead of
            // continuing; nothing retries afterwards, so the caller must call again once
            // permission is granted.
            if (enabled && !hasMicPermission(activity)) {
                requestMicPermission(activity);
                emitError("Izinkan akses Mikrofon Android lalu tekan tombol Mic lagi.");
                return;
            }
            if (enabled && hasMicPermission(activity)) {
                MochiVoiceForegroundService.start(activity.getApplicationContext(),
                    sRoomTitle != null ? sRoomTitle : "Live Voice");
            }
            // Without a ready page the mic change is dropped, not queued; a queued connect still
            // uses its own startWithMicEnabled flag.
            if (sWebView == null || !sBridgeReady) return;
            String js = "window.__mochiVoice && window.__mochiVoice.setMicEnabled("
                + (enabled ? "true" : "false") + ");";
            sWebView.evaluateJavascript(js, null);
        });
    }

    /** Tear down the room, stop the foreground service and restore audio routing. */
    public static void disconnect(Activity activity) {
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            // Clearing the pending fields stops a later "ready" event from reconnecting a room the
            // caller has already left; the WebView stays attached for reuse.
            sPendingWsUrl = null;
            sPendingToken = null;
            sRoomTitle = null;
            if (sWebView != null && sBridgeReady) {
                sWebView.evaluateJavascript(
                    "window.__mochiVoice && window.__mochiVoice.disconnect(false);", null);
            }
            MochiVoiceForegroundService.stop(activity.getApplicationContext());
            applyAudioRouting(activity, false, false);
        });
    }

    // ── Internal helpers ──────────────────────────────────────────────────

    private static void ensureWebView(Activity activity) {
        // Returns early after the first call, so later activities reuse the first WebView and the
        // activity captured by its permission handler.
        if (sWebView != null) return;
        WebView wv = new WebView(activity);
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Exposes JsBridge to the page as window.MochiVoiceAndroid; its onEvent is how the page
        // reports "ready" and every other event.
        wv.addJavascriptInterface(new JsBridge(), "MochiVoiceAndroid");
        wv.setWebViewClient(new WebViewClient());
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                if (request == null) return;
                Uri origin = request.getOrigin();
                if (origin == null
                    || !"https".equalsIgnoreCase(origin.getScheme())
                    || !TRUSTED_HOST.equalsIgnoreCase(origin.getHost())) {
                    request.deny();
                    return;
                }
                boolean wantsAudio = false;
                for (String r : request.getResources()) {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) {
                        wantsAudio = true;
                        break;
                    }
                }
                if (wantsAudio && hasMicPermission(activity)) {
                    request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                } else {
                    request.deny();
                    // When the page wants the mic but Android permission is missing, the web
                    // request is denied and the system prompt is shown; the page has to ask again
                    // after the user grants.
                    if (wantsAudio) {
                        requestMicPermission(activity);
                        emitError("Izinkan akses Mikrofon untuk berbicara.");
                    }
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                if (cm != null && cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    Log.w(TAG, "WebView console error: " + cm.message());
                }
                return super.onConsoleMessage(cm);
            }
        });
        // The WebView is added to the window's decor view but sized 1×1, invisible, transparent
        // and unfocusable, so it takes no visible space or input from the game's view.
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        wv.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
        wv.setVisibility(View.INVISIBLE);
        wv.setAlpha(0f);
        wv.setFocusable(false);
        wv.setFocusableInTouchMode(false);
        root.addView(wv);
        sWebView = wv;
        // A freshly loaded page must send its own "ready" event before calls reach it, so
        // readiness is reset before loading.
        sBridgeReady = false;
        wv.loadUrl(BRIDGE_URL);
    }

    private static void invokeJsConnect(String wsUrl, String token, boolean startWithMicEnabled) {
        if (sWebView == null) return;
        // JSONObject.quote wraps each value in double quotes and escapes quotes, backslashes and
        // control characters, giving a valid JavaScript string literal; null becomes the empty
        // string. For example, a null URL, token abc and mic on produce connect("","abc",true).
        String js = "window.__mochiVoice && window.__mochiVoice.connect("
            + JSONObject.quote(wsUrl != null ? wsUrl : "")
            + ","
            + JSONObject.quote(token != null ? token : "")
            + ","
            + (startWithMicEnabled ? "true" : "false")
            + ");";
        sWebView.evaluateJavascript(js, null);
    }

    /**
     * Configure AudioManager: communication mode with the chosen speakerphone
     * setting while in a call, otherwise speakerphone off and normal mode.
     */
    private static void applyAudioRouting(Activity activity, boolean inCall, boolean speaker) {
        try {
            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            // Entering a call sets communication mode before the speakerphone flag; leaving turns
            // the flag off first and then returns to normal mode.
            sInCall = inCall;
            if (inCall) {
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                am.setSpeakerphoneOn(speaker);
            } else {
                am.setSpeakerphoneOn(false);
                am.setMode(AudioManager.MODE_NORMAL);
            }
        } catch (Throwable t) {
            // Best-effort; audio routing failures must never crash the game.
            Log.w(TAG, "AudioManager routing note: " + t.getMessage());
        }
    }

    private static void emitError(String message) {
        try {
            JSONObject obj = new JSONObject();
            // Uses the same target object and method as page events, so Unity receives errors in
            // the same event stream with type "error".
            obj.put("type", "error");
            obj.put("message", message != null ? message : "Voice error");
            UnityPlayer.UnitySendMessage(UNITY_TARGET_OBJ, UNITY_CALLBACK_METHOD, obj.toString());
        } catch (Throwable t) {
            // Best-effort; error reporting must never crash the game.
        }
    }

    private static void postVoiceEventToUnity(String eventJson) {
        try {
            UnityPlayer.UnitySendMessage(UNITY_TARGET_OBJ, UNITY_CALLBACK_METHOD, eventJson);
        } catch (Throwable t) {
            // The bridge itself must never crash the game.
            Log.w(TAG, "UnitySendMessage skipped: " + t.getMessage());
        }
    }

    /** JavaScript -> Java bridge (called from the WebView). Forwards to Unity. */
    private static final class JsBridge {
        /**
         * Called on the WebView's JavaScript thread rather than the UI thread, which is why the
         * "ready" handling and the replayed connect are posted to the WebView.
         */
        @JavascriptInterface
        public void onEvent(String eventJson) {
            if (eventJson == null) return;
            try {
                JSONObject obj = new JSONObject(eventJson);
                String type = obj.optString("type", "");
                if ("ready".equals(type) && sWebView != null) {
                    // Handled on the UI thread, where connect and disconnect use the same fields.
                    sWebView.post(() -> {
                        sBridgeReady = true;
                        // The pending values are copied and the URL and token cleared before
                        // connecting, so a repeated "ready" event does not replay the same connect.
                        String pendingUrl = sPendingWsUrl;
                        String pendingToken = sPendingToken;
                        boolean autoMic = sPendingAutoMic;
                        sPendingWsUrl = null;
                        sPendingToken = null;
                        if (pendingUrl != null && pendingToken != null) {
                            invokeJsConnect(pendingUrl, pendingToken, autoMic);
                        }
                    });
                }
            } catch (Throwable t) {
                Log.w(TAG, "Failed parsing bridge event", t);
            }
            // Every non-null event, including "ready" and any that fail to parse, is forwarded to
            // Unity unchanged.
            postVoiceEventToUnity(eventJson);
        }
    }
}
