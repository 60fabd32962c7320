/*
 * Streams one audio URL at a time through a single MediaPlayer inside a foreground service, and
 * mirrors its state into a MediaSession and a media-style notification. Requests arrive as start
 * intents in onStartCommand or through static helpers. The helpers post work to the main-thread
 * handler of the live instance in sInstance, or send a start intent when no usable instance
 * exists. Each play request runs startNewTrack and then prepareAndPlay, which discards the old
 * player, prepares a new one asynchronously and lets the prepared listener apply a pending seek
 * and start only if playback is still wanted and audio focus is held. Callers poll playback status
 * through volatile static fields, while skip requests and finished tracks are only recorded in
 * atomic counters for another component to consume. Audio focus changes and audio becoming noisy
 * pause or duck the player.
 */
package com.obridor.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * MochiNftMusicService
 *
 * Dedicated background BGM player for MochiNFT Music.
 * Foreground Service owns a single MediaPlayer instance.
 */
public final class MochiNftMusicService extends Service {

    private static final String TAG = "MochiNftMusicSvc";

    /**
     * Intent actions handled by onStartCommand; PREV and NEXT only adjust the shared navigation
     * counter and never change tracks themselves.
     */
    public static final String ACTION_PLAY = "com.obridor.audio.ACTION_PLAY";
    public static final String ACTION_STOP = "com.obridor.audio.ACTION_STOP";
    public static final String ACTION_SET_VOLUME = "com.obridor.audio.ACTION_SET_VOLUME";
    public static final String ACTION_PAUSE = "com.obridor.audio.ACTION_PAUSE";
    public static final String ACTION_RESUME = "com.obridor.audio.ACTION_RESUME";
    public static final String ACTION_TOGGLE = "com.obridor.audio.ACTION_TOGGLE";
    public static final String ACTION_PREV = "com.obridor.audio.ACTION_PREV";
    public static final String ACTION_NEXT = "com.obridor.audio.ACTION_NEXT";

    /**
     * Extra keys read by the ACTION_PLAY branch; missing loop and volume extras fall back to the
     * current mLoop and mVolume, and a missing token id or seek falls back to 0.
     */
    public static final String EXTRA_URL = "stream_url";
    public static final String EXTRA_TITLE = "track_title";
    public static final String EXTRA_SUBTITLE = "track_subtitle";
    public static final String EXTRA_LOOP = "track_loop";
    public static final String EXTRA_VOLUME = "track_volume";
    public static final String EXTRA_TOKEN_ID = "track_token_id";
    public static final String EXTRA_SEEK_MS = "track_seek_ms";

    private static final String CHANNEL_ID = "mochigo_nft_music_bgm";
    /**
     * One notification id is reused, so the foreground notification and every later update replace
     * each other instead of stacking.
     */
    private static final int NOTIF_ID = 9418;
    /**
     * Applied on a transient can-duck focus loss; with the default volume 0.85 the player runs at
     * 0.85 × 0.25 = 0.2125 until focus is regained.
     */
    private static final float DUCK_VOLUME_MULTIPLIER = 0.25f;

    // MediaSession supports Play/Pause/Stop/Skip previous/next/seeking.
    private static final long MEDIA_SESSION_ACTIONS =
            PlaybackState.ACTION_PLAY
                    | PlaybackState.ACTION_PAUSE
                    | PlaybackState.ACTION_PLAY_PAUSE
                    | PlaybackState.ACTION_STOP
                    | PlaybackState.ACTION_SKIP_TO_NEXT
                    | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                    | PlaybackState.ACTION_SEEK_TO;

    /**
     * Live service instance that the static helpers post work to; set in onCreate and on
     * ACTION_PLAY, cleared on stop and destroy. When it is null, helpers either start the service
     * or do nothing.
     */
    private static volatile MochiNftMusicService sInstance = null;

    /**
     * Playback snapshot written by the service and read from any thread through the static
     * getters; volatile makes each write visible, but the fields are written one by one, not as a
     * single atomic update.
     */
    private static volatile boolean sIsPlaying = false;
    private static volatile boolean sIsPaused = false;
    private static volatile boolean sIsBuffering = false;
    private static volatile int sCurrentTokenId = 0;
    private static volatile String sCurrentTitle = "";
    private static volatile int sPositionMs = 0;
    private static volatile int sDurationMs = 0;
    /**
     * Stays 0 until a player or setup error; startNewTrack and a URL refresh reset it, and
     * stopPlaybackAndSelf reads it to choose the final session state.
     */
    private static volatile int sLastErrorCode = 0;
    private static volatile String sLastErrorDetail = "";

    // Token id of the last track that finished without looping; 0 = none.
    private static final AtomicInteger sCompletedTokenId = new AtomicInteger(0);
    // Accumulated skip requests: +1 per next, -1 per previous.
    private static final AtomicInteger sPendingNavDelta = new AtomicInteger(0);

    /**
     * Main-looper handler; focus callbacks, session callbacks and all work from the static helpers
     * run on it, so the plain instance fields below are used from the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Current player; its callbacks compare their own player against this field to ignore events
     * from a released one, and mPrepared gates every call that needs a prepared player.
     */
    private volatile MediaPlayer mPlayer = null;
    private volatile boolean mPrepared = false;
    private AudioManager mAudioManager = null;
    private AudioFocusRequest mAudioFocusRequest = null;
    private MediaSession mMediaSession = null;

    private boolean mNoisyReceiverRegistered = false;
    /**
     * Set once startForeground succeeds; static helpers treat an instance without it as unusable
     * and send a start intent instead.
     */
    private volatile boolean mForegroundStarted = false;
    /**
     * Set by stop and destroy; queued posts check it again, so a request that arrives after
     * stopping does not touch the torn-down service. Only ACTION_PLAY clears it.
     */
    private volatile boolean mStopping = false;
    /**
     * Whether sound is still wanted: pause clears it, resume or a new track sets it, and the
     * prepared listener starts the player only when it is true.
     */
    private boolean mShouldPlayWhenPrepared = true;
    private boolean mHasAudioFocus = false;
    /**
     * mDelayedFocusPending marks a request answered with AUDIOFOCUS_REQUEST_DELAYED, so
     * abandonAudioFocus still cancels it; mResumeOnFocusGain makes a later AUDIOFOCUS_GAIN restart
     * playback.
     */
    private boolean mDelayedFocusPending = false;
    private boolean mResumeOnFocusGain = false;
    /**
     * Multiplied into mVolume by applyPlayerVolume; it stays 1.0 except while ducked.
     */
    private float mDuckMultiplier = 1.0f;

    /**
     * Track values shown in the notification and session; startNewTrack replaces them and
     * substitutes defaults for blank titles.
     */
    private int mTokenId = 0;
    private String mTitle = "MochiGo Music NFT";
    private String mSubtitle = "Verified Owner Stream";
    private boolean mLoop = true;
    private float mVolume = 0.85f;
    /**
     * Seek to apply once the player is prepared; the prepared listener clears it after use.
     */
    private int mPendingSeekMs = 0;
    /**
     * URL of the current player, reopened by resumePlayback after a player error.
     */
    private String mStreamUrl = null;

    /**
     * Runs on mMainHandler, as registered in onCreate. Permanent loss pauses and gives focus up;
     * transient loss pauses but remembers whether sound was wanted so that GAIN can resume;
     * can-duck only lowers the volume.
     */
    private final AudioManager.OnAudioFocusChangeListener mFocusChangeListener = focusChange -> {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mHasAudioFocus = true;
                mDelayedFocusPending = false;
                // Gain restores full volume before any resume, undoing an earlier duck.
                mDuckMultiplier = 1.0f;
                applyPlayerVolume();
                if (mResumeOnFocusGain) {
                    mResumeOnFocusGain = false;
                    resumePlayback();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                mHasAudioFocus = false;
                mDelayedFocusPending = false;
                // Permanent loss never auto-resumes; an explicit resume has to request focus
                // again.
                mResumeOnFocusGain = false;
                pausePlayback(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // A track still preparing with playback wanted counts as playing, so it restarts
                // once focus returns; pausePlayback(false) keeps the focus request registered so
                // that the GAIN callback can arrive.
                mResumeOnFocusGain = sIsPlaying || (sIsBuffering && mShouldPlayWhenPrepared);
                pausePlayback(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mDuckMultiplier = DUCK_VOLUME_MULTIPLIER;
                applyPlayerVolume();
                break;
            default:
                break;
        }
    };

    private final BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sent when audio output is about to fall back to the speaker, for example when
            // headphones are unplugged; other actions are ignored.
            if (intent == null || !AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) return;
            // Posted to the main handler like every other state change; auto-resume is cleared so
            // a later focus gain does not restart sound on the speaker.
            mMainHandler.post(() -> {
                if (sIsPlaying || (sIsBuffering && mShouldPlayWhenPrepared)) {
                    mResumeOnFocusGain = false;
                    pausePlayback(false);
                }
            });
        }
    };

    /**
     * Session callbacks run on mMainHandler, as set in onCreate. Skip buttons only adjust the
     * navigation counter; whatever reads consumePendingNavDelta decides which track follows.
     */
    private final MediaSession.Callback mMediaSessionCallback = new MediaSession.Callback() {
        @Override public void onPlay() {
            mResumeOnFocusGain = false;
            resumePlayback();
        }

        @Override public void onPause() {
            mResumeOnFocusGain = false;
            pausePlayback(false);
        }

        @Override public void onStop() {
            stopPlaybackAndSelf();
        }

        @Override public void onSkipToNext() {
            sPendingNavDelta.incrementAndGet();
        }

        @Override public void onSkipToPrevious() {
            sPendingNavDelta.decrementAndGet();
        }

        @Override public void onSeekTo(long pos) {
            // Clamps the long position into int range before seeking; for example -50 becomes 0
            // and a value above Integer.MAX_VALUE becomes that maximum.
            int posMs = (int) Math.max(0, Math.min(Integer.MAX_VALUE, pos));
            applySeek(posMs);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Published at once so the static helpers can find the instance even before the first play
        // command.
        sInstance = this;
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Without an AudioManager both focus fields stay null, and requestAudioFocus then always
        // reports success.
        if (mAudioManager != null) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            // Full-gain request that accepts delayed grants and does not pause when ducked, so the
            // listener lowers the volume itself on a can-duck loss.
            mAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attrs)
                    .setWillPauseWhenDucked(false)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(mFocusChangeListener, mMainHandler)
                    .build();
        }

        mMediaSession = new MediaSession(this, "MochiGoNftMusic");
        mMediaSession.setCallback(mMediaSessionCallback, mMainHandler);
        // Starts the session in STATE_NONE so controllers see a defined state before any track is
        // loaded.
        updatePlaybackState(PlaybackState.STATE_NONE, 0L, 0f, null);

        IntentFilter noisy = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        try {
            // From Android 13 the receiver is registered as not exported; if registration fails,
            // only the pause on noisy audio is lost.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mNoisyReceiver, noisy, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mNoisyReceiver, noisy);
            }
            mNoisyReceiverRegistered = true;
        } catch (Throwable t) {
            Log.w(TAG, "Failed to register ACTION_AUDIO_BECOMING_NOISY: " + t.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, carries nothing to play; the service stops itself
        // unless it is already in the foreground.
        if (intent == null || intent.getAction() == null) {
            if (!mForegroundStarted) stopSelf();
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // Clears an earlier stop and re-publishes this instance, then enters the foreground
            // before checking the URL. A service started with startForegroundService must call
            // startForeground promptly, even when it then stops.
            mStopping = false;
            sInstance = this;
            startForegroundSafe(true);
            String url = intent.getStringExtra(EXTRA_URL);
            // A blank URL stops everything, including a track that is already playing.
            if (url == null || url.trim().isEmpty()) {
                stopPlaybackAndSelf();
                return START_NOT_STICKY;
            }
            int tokenId = intent.getIntExtra(EXTRA_TOKEN_ID, 0);
            String title = intent.getStringExtra(EXTRA_TITLE);
            String subtitle = intent.getStringExtra(EXTRA_SUBTITLE);
            // Loop and volume default to the current settings, so a PLAY intent without them keeps
            // the last values.
            boolean loop = intent.getBooleanExtra(EXTRA_LOOP, mLoop);
            float volume = intent.getFloatExtra(EXTRA_VOLUME, mVolume);
            int seekMs = intent.getIntExtra(EXTRA_SEEK_MS, 0);
            startNewTrack(tokenId, url.trim(), title, subtitle, loop, volume, seekMs);
            // START_STICKY lets the system recreate the service after it is killed; that restart
            // carries a null intent, which the check at the top handles.
            return START_STICKY;
        }
        if (ACTION_STOP.equals(action)) {
            stopPlaybackAndSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_SET_VOLUME.equals(action)) {
            // The extra defaults to the current volume, so a missing extra leaves the volume
            // unchanged.
            applyVolume(intent.getFloatExtra(EXTRA_VOLUME, mVolume));
            return START_STICKY;
        }
        if (ACTION_PAUSE.equals(action)) {
            mResumeOnFocusGain = false;
            pausePlayback(false);
            return START_STICKY;
        }
        if (ACTION_RESUME.equals(action)) {
            mResumeOnFocusGain = false;
            resumePlayback();
            return START_STICKY;
        }
        if (ACTION_TOGGLE.equals(action)) {
            mResumeOnFocusGain = false;
            // A track still buffering with playback wanted counts as playing here, so toggling
            // while it loads cancels the start instead of requesting it twice.
            if (sIsPlaying || (sIsBuffering && mShouldPlayWhenPrepared)) {
                pausePlayback(false);
            } else {
                resumePlayback();
            }
            return START_STICKY;
        }
        // Notification Prev and Next only record the request; see consumePendingNavDelta.
        if (ACTION_PREV.equals(action)) {
            sPendingNavDelta.decrementAndGet();
            return START_STICKY;
        }
        if (ACTION_NEXT.equals(action)) {
            sPendingNavDelta.incrementAndGet();
            return START_STICKY;
        }
        // Unknown actions keep the service running unchanged.
        return START_STICKY;
    }

    /**
     * Replaces the track settings and the published snapshot, then prepares the new URL. Duration
     * and error fields are reset so pollers see no values from the previous track, and the
     * position is published as the requested seek; for example seekMs -300 becomes 0.
     */
    private void startNewTrack(
            int tokenId,
            String url,
            String title,
            String subtitle,
            boolean loop,
            float volume,
            int seekMs
    ) {
        mTokenId = tokenId;
        mTitle = (title == null || title.trim().isEmpty()) ? "MochiGo Music NFT" : title.trim();
        mSubtitle = (subtitle == null || subtitle.trim().isEmpty()) ? "Verified On-Chain BGM" : subtitle.trim();
        mLoop = loop;
        mVolume = clamp01(volume);
        mPendingSeekMs = Math.max(0, seekMs);
        sCurrentTokenId = mTokenId;
        sCurrentTitle = mTitle;
        sPositionMs = mPendingSeekMs;
        sDurationMs = 0;
        sLastErrorCode = 0;
        sLastErrorDetail = "";
        mShouldPlayWhenPrepared = true;
        mResumeOnFocusGain = false;
        prepareAndPlay(url);
    }

    /**
     * Reopens a new URL at seekMs while keeping the token id, titles, loop and volume of the
     * current track; the prepared listener later overwrites the duration.
     */
    private void applyRefreshStreamUrl(String url, int seekMs) {
        if (url == null || url.trim().isEmpty()) return;
        mPendingSeekMs = Math.max(0, seekMs);
        sPositionMs = mPendingSeekMs;
        sLastErrorCode = 0;
        sLastErrorDetail = "";
        mShouldPlayWhenPrepared = true;
        mResumeOnFocusGain = false;
        prepareAndPlay(url.trim());
    }

    /**
     * Releases any earlier player, publishes a buffering state to the session and notification,
     * requests focus, then builds a new MediaPlayer and prepares it asynchronously. Results arrive
     * through the listeners registered below, and each listener ignores events from a player that
     * is no longer mPlayer.
     */
    private void prepareAndPlay(String url) {
        releasePlayer();
        mStreamUrl = url;
        sIsPlaying = false;
        sIsPaused = false;
        sIsBuffering = true;
        mPrepared = false;
        updateMediaMetadata(0);
        if (mMediaSession != null) mMediaSession.setActive(true);
        updatePlaybackState(PlaybackState.STATE_BUFFERING, sPositionMs, 0f, null);
        updateNotification(true);
        // Focus is requested before preparing; a denied or delayed answer does not stop
        // preparation, because the prepared listener asks again before starting.
        requestAudioFocus();

        try {
            final MediaPlayer player = new MediaPlayer();
            // Stored before configuration so that applyPlayerVolume below, which reads mPlayer,
            // sets this player's volume.
            mPlayer = player;
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            try {
                // Keeps the CPU awake during playback; any failure is ignored and playback
                // continues without it.
                player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            } catch (Throwable ignored) {}
            player.setLooping(mLoop);
            applyPlayerVolume();
            player.setDataSource(url);

            player.setOnPreparedListener(mp -> {
                // A late callback from a player already replaced by a newer prepareAndPlay is
                // ignored.
                if (mp != mPlayer) return;
                mPrepared = true;
                sIsBuffering = false;
                int duration = 0;
                try {
                    // getDuration may report a negative value when the length is unknown; it
                    // becomes 0, and the metadata then omits the duration.
                    duration = Math.max(0, mp.getDuration());
                } catch (Throwable ignored) {}
                sDurationMs = duration;
                updateMediaMetadata(duration);

                int seek = mPendingSeekMs;
                if (seek > 0) {
                    mPendingSeekMs = 0;
                    // A seek at or past the end is pulled back half a second; for example seek
                    // 200000 on a 180000 ms track becomes 179500, so the track does not open at
                    // its very end.
                    if (duration > 0 && seek >= duration) seek = Math.max(0, duration - 500);
                    try {
                        mp.seekTo(seek);
                        sPositionMs = seek;
                    } catch (Throwable ignored) {}
                } else {
                    try {
                        sPositionMs = Math.max(0, mp.getCurrentPosition());
                    } catch (Throwable ignored) {}
                }

                // Starts only if playback is still wanted and focus is held or granted now; a
                // delayed grant leaves the track paused with mResumeOnFocusGain set, and the GAIN
                // callback resumes it later.
                if (mShouldPlayWhenPrepared && (mHasAudioFocus || requestAudioFocus())) {
                    try {
                        applyPlayerVolume();
                        mp.start();
                        sIsPlaying = true;
                        sIsPaused = false;
                        if (mMediaSession != null) mMediaSession.setActive(true);
                        updatePlaybackState(PlaybackState.STATE_PLAYING, sPositionMs, 1f, null);
                        updateNotification(true);
                    } catch (Throwable t) {
                        Log.w(TAG, "Failed to start MediaPlayer: " + t.getMessage());
                        sIsPlaying = false;
                        sIsPaused = true;
                        updatePlaybackState(PlaybackState.STATE_PAUSED, sPositionMs, 0f, null);
                        updateNotification(false);
                    }
                } else {
                    // Paused rather than stopped, so a later resume starts the prepared player
                    // directly.
                    sIsPlaying = false;
                    sIsPaused = true;
                    if (mMediaSession != null) mMediaSession.setActive(true);
                    updatePlaybackState(PlaybackState.STATE_PAUSED, sPositionMs, 0f, null);
                    updateNotification(false);
                }
            });

            // Refreshes the published position once the seek lands, keeping whatever state the
            // player already had.
            player.setOnSeekCompleteListener(mp -> {
                if (mp != mPlayer || !mPrepared) return;
                try {
                    int pos = mp.getCurrentPosition();
                    if (pos >= 0) sPositionMs = pos;
                } catch (Throwable ignored) {}
                updatePlaybackState(
                        sIsPlaying ? PlaybackState.STATE_PLAYING : (sIsBuffering ? PlaybackState.STATE_BUFFERING : PlaybackState.STATE_PAUSED),
                        sPositionMs,
                        sIsPlaying ? 1f : 0f,
                        null);
            });

            // Reports stalls in the middle of a stream; returning false leaves the event marked as
            // not handled.
            player.setOnInfoListener((mp, what, extra) -> {
                if (mp != mPlayer) return false;
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    sIsBuffering = true;
                    updatePlaybackState(PlaybackState.STATE_BUFFERING, getPositionMs(), 0f, null);
                    // During a stall the notification keeps its playing form if sound is wanted.
                    updateNotification(sIsPlaying || mShouldPlayWhenPrepared);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    sIsBuffering = false;
                    updatePlaybackState(sIsPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                            getPositionMs(),
                            sIsPlaying ? 1f : 0f,
                            null);
                    updateNotification(sIsPlaying);
                }
                return false;
            });

            player.setOnCompletionListener(mp -> {
                if (mp != mPlayer) return;
                // Looping tracks are not reported as finished.
                if (mLoop) return;
                sIsPlaying = false;
                sIsPaused = false;
                sIsBuffering = false;
                if (sDurationMs > 0) sPositionMs = sDurationMs;
                // Records the finished token for consumeCompletedTokenId, and a later completion
                // overwrites one not yet consumed. The service stays alive, paused at the end. A
                // track with token id 0 reports nothing, since 0 means none.
                sCompletedTokenId.set(mTokenId);
                updatePlaybackState(PlaybackState.STATE_PAUSED, sPositionMs, 0f, null);
                updateNotification(false);
            });

            player.setOnErrorListener((mp, what, extra) -> {
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                if (mp != mPlayer) return true;
                Log.w(TAG, "MediaPlayer error what=" + what + " extra=" + extra);
                mPrepared = false;
                sIsPlaying = false;
                sIsPaused = false;
                sIsBuffering = false;
                // Takes what, then extra, then -1 if both are 0, so a recorded error is never 0;
                // for example what=1 and extra=-1004 stores 1.
                sLastErrorCode = what != 0 ? what : (extra != 0 ? extra : -1);
                sLastErrorDetail = "MediaPlayer error what=" + what + " extra=" + extra;
                updatePlaybackState(PlaybackState.STATE_ERROR, sPositionMs, 0f, sLastErrorDetail);
                updateNotification(false);
                return true;
            });

            player.prepareAsync();
        } catch (Throwable t) {
            Log.w(TAG, "prepareAndPlay error: " + t.getMessage());
            mPrepared = false;
            sIsPlaying = false;
            sIsPaused = false;
            sIsBuffering = false;
            sLastErrorCode = -1;
            // Falls back to the exception's class name when it has no message.
            sLastErrorDetail = (t.getMessage() == null || t.getMessage().isEmpty()) ? t.getClass().getSimpleName() : t.getMessage();
            updatePlaybackState(PlaybackState.STATE_ERROR, sPositionMs, 0f, sLastErrorDetail);
            stopPlaybackAndSelf();
        }
    }

    /**
     * Pauses and records the position when the player is prepared; while it is still preparing,
     * only mShouldPlayWhenPrepared is cleared, so the prepared listener will not start it. Focus
     * is released only when abandonFocus is true; other pauses keep it, so a later resume needs no
     * new request.
     */
    private void pausePlayback(boolean abandonFocus) {
        mShouldPlayWhenPrepared = false;
        final MediaPlayer player = mPlayer;
        if (player != null && mPrepared) {
            try {
                if (player.isPlaying()) player.pause();
            } catch (Throwable ignored) {}
            try {
                int pos = player.getCurrentPosition();
                if (pos >= 0) sPositionMs = pos;
            } catch (Throwable ignored) {}
        }
        sIsPlaying = false;
        sIsPaused = true;
        sIsBuffering = false;
        if (abandonFocus) abandonAudioFocus();
        // The session stays active while paused so media buttons and controllers can still resume
        // playback.
        if (mMediaSession != null) mMediaSession.setActive(true);
        updatePlaybackState(PlaybackState.STATE_PAUSED, sPositionMs, 0f, null);
        updateNotification(false);
    }

    /**
     * Sets the wish to play first, so a player still preparing starts by itself once ready; with
     * no player there is nothing else to do, and a player that reported an error is replaced by
     * one reopening the same URL at the last position.
     */
    private void resumePlayback() {
        mShouldPlayWhenPrepared = true;
        final MediaPlayer player = mPlayer;
        if (player == null) return;
        if (!mPrepared && sLastErrorCode != 0) {
            applyRefreshStreamUrl(mStreamUrl, sPositionMs);
            return;
        }
        // Still preparing: request focus and show buffering, and leave the start to the prepared
        // listener.
        if (!mPrepared) {
            if (!mHasAudioFocus) requestAudioFocus();
            sIsPaused = false;
            sIsBuffering = true;
            if (mMediaSession != null) mMediaSession.setActive(true);
            updatePlaybackState(PlaybackState.STATE_BUFFERING, sPositionMs, 0f, null);
            updateNotification(true);
            return;
        }
        // Without focus the state is forced to paused; a delayed grant resumes it later through
        // the focus listener.
        if (!mHasAudioFocus && !requestAudioFocus()) {
            sIsPlaying = false;
            sIsPaused = true;
            if (mMediaSession != null) mMediaSession.setActive(true);
            updatePlaybackState(PlaybackState.STATE_PAUSED, sPositionMs, 0f, null);
            updateNotification(false);
            return;
        }
        try {
            applyPlayerVolume();
            // Starts only if the player is not already playing, so repeated resumes do not restart
            // it.
            if (!player.isPlaying()) player.start();
            try {
                int pos = player.getCurrentPosition();
                if (pos >= 0) sPositionMs = pos;
            } catch (Throwable ignored) {}
            sIsPlaying = true;
            sIsPaused = false;
            sIsBuffering = false;
            if (mMediaSession != null) mMediaSession.setActive(true);
            updatePlaybackState(PlaybackState.STATE_PLAYING, sPositionMs, 1f, null);
            updateNotification(true);
        } catch (Throwable t) {
            Log.w(TAG, "resumePlayback failed: " + t.getMessage());
        }
    }

    private void applyVolume(float volume) {
        mVolume = clamp01(volume);
        applyPlayerVolume();
    }

    /**
     * The effective volume is the user volume times the duck multiplier, clamped to 0..1 and
     * applied to both channels; for example 0.85 ducked gives 0.2125. Calls made before a player
     * exists do nothing, and prepareAndPlay applies the volume again.
     */
    private void applyPlayerVolume() {
        final MediaPlayer player = mPlayer;
        if (player == null) return;
        final float value = clamp01(mVolume * mDuckMultiplier);
        try {
            player.setVolume(value, value);
        } catch (Throwable ignored) {}
    }

    /**
     * Stores the setting so the next prepared player uses it, and updates the current player.
     */
    private void applyLoop(boolean loop) {
        mLoop = loop;
        final MediaPlayer player = mPlayer;
        if (player == null) return;
        try {
            player.setLooping(mLoop);
        } catch (Throwable ignored) {}
    }

    /**
     * Negative targets become 0. Before preparation the target is queued for the prepared
     * listener; after preparation it is capped at the known duration, so 400000 on a 180000 ms
     * track seeks to 180000.
     */
    private void applySeek(int positionMs) {
        int target = Math.max(0, positionMs);
        final MediaPlayer player = mPlayer;
        // With no player the seek is dropped, not queued.
        if (player == null) return;
        if (!mPrepared) {
            // Applied once the player finishes preparing.
            mPendingSeekMs = target;
            sPositionMs = target;
            return;
        }
        if (sDurationMs > 0 && target > sDurationMs) target = sDurationMs;
        try {
            player.seekTo(target);
            sPositionMs = target;
            updatePlaybackState(
                    sIsPlaying ? PlaybackState.STATE_PLAYING : (sIsBuffering ? PlaybackState.STATE_BUFFERING : PlaybackState.STATE_PAUSED),
                    sPositionMs,
                    sIsPlaying ? 1f : 0f,
                    null);
        } catch (Throwable ignored) {}
    }

    /**
     * Returns whether focus is held now, and focus counts as always held without an AudioManager.
     * A delayed grant returns false but arms mResumeOnFocusGain so the GAIN callback starts
     * playback later; a denial or an exception leaves focus marked as not held.
     */
    private boolean requestAudioFocus() {
        if (mAudioManager == null || mAudioFocusRequest == null) {
            mHasAudioFocus = true;
            return true;
        }
        if (mHasAudioFocus) return true;
        try {
            int result = mAudioManager.requestAudioFocus(mAudioFocusRequest);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mHasAudioFocus = true;
                mDelayedFocusPending = false;
                mDuckMultiplier = 1.0f;
                return true;
            }
            if (result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
                mHasAudioFocus = false;
                mDelayedFocusPending = true;
                mResumeOnFocusGain = true;
                return false;
            }
        } catch (Throwable t) {
            Log.w(TAG, "requestAudioFocus error: " + t.getMessage());
        }
        mHasAudioFocus = false;
        mDelayedFocusPending = false;
        return false;
    }

    /**
     * Gives up focus, also cancelling a delayed request that is still pending, and resets the duck
     * multiplier so the next track plays at full user volume.
     */
    private void abandonAudioFocus() {
        if (mAudioManager == null || mAudioFocusRequest == null) {
            mHasAudioFocus = false;
            mDelayedFocusPending = false;
            mDuckMultiplier = 1.0f;
            return;
        }
        if (mHasAudioFocus || mDelayedFocusPending) {
            try {
                mAudioManager.abandonAudioFocusRequest(mAudioFocusRequest);
            } catch (Throwable ignored) {}
        }
        mHasAudioFocus = false;
        mDelayedFocusPending = false;
        mDuckMultiplier = 1.0f;
    }

    /**
     * Tears down playback, clears the snapshot except the error fields, leaves the session in
     * STATE_ERROR if an error was recorded or in STATE_NONE otherwise, removes the notification
     * and stops the service. mStopping is set first so queued posts skip this instance; onDestroy
     * later releases the session and the receiver.
     */
    private void stopPlaybackAndSelf() {
        mStopping = true;
        // Unpublished at once so the static helpers start a fresh service instead of posting here.
        if (sInstance == this) sInstance = null;
        releasePlayer();
        abandonAudioFocus();
        mShouldPlayWhenPrepared = false;
        mResumeOnFocusGain = false;
        mPendingSeekMs = 0;
        sIsPlaying = false;
        sIsPaused = false;
        sIsBuffering = false;
        sCurrentTokenId = 0;
        sCurrentTitle = "";
        sPositionMs = 0;
        sDurationMs = 0;
        if (mMediaSession != null) {
            try {
                if (sLastErrorCode != 0) {
                    updatePlaybackState(PlaybackState.STATE_ERROR, 0L, 0f, sLastErrorDetail);
                } else {
                    updatePlaybackState(PlaybackState.STATE_NONE, 0L, 0f, null);
                }
                try { mMediaSession.setActive(false); } catch (Throwable ignored) {}
            } catch (Throwable ignored) {}
        }
        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Throwable ignored) {}
        mForegroundStarted = false;
        stopSelf();
    }

    /**
     * Detaches the player before stopping and releasing it, so its late callbacks fail the mp !=
     * mPlayer check; with no player it only clears mPrepared.
     */
    private void releasePlayer() {
        mPrepared = false;
        final MediaPlayer old = mPlayer;
        mPlayer = null;
        if (old == null) return;
        try {
            if (old.isPlaying()) old.stop();
        } catch (Throwable ignored) {}
        try {
            old.release();
        } catch (Throwable ignored) {}
    }

    /**
     * The duration is added only when positive, so streams of unknown length show none.
     */
    private void updateMediaMetadata(int durationMs) {
        if (mMediaSession == null) return;
        try {
            MediaMetadata.Builder builder = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, mTitle)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, mSubtitle)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, "MochiGo Music NFT");
            if (durationMs > 0) {
                builder.putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs);
            }
            mMediaSession.setMetadata(builder.build());
        } catch (Throwable t) {
            Log.w(TAG, "updateMediaMetadata error: " + t.getMessage());
        }
    }

    /**
     * Every state advertises the same action set; the position is floored at 0, and an error
     * message is attached only to STATE_ERROR.
     */
    private void updatePlaybackState(int state, long positionMs, float speed, String errorMessage) {
        if (mMediaSession == null) return;
        try {
            PlaybackState.Builder builder = new PlaybackState.Builder()
                    .setActions(MEDIA_SESSION_ACTIONS)
                    .setState(state, Math.max(0L, positionMs), speed);
            if (state == PlaybackState.STATE_ERROR && errorMessage != null && !errorMessage.isEmpty()) {
                builder.setErrorMessage(errorMessage);
            }
            mMediaSession.setPlaybackState(builder.build());
        } catch (Throwable t) {
            Log.w(TAG, "updatePlaybackState error: " + t.getMessage());
        }
    }

    /**
     * The first call enters the foreground with the media-playback type, and later calls only
     * repost the notification. A failure is logged and leaves mForegroundStarted false, so the
     * next notification update tries startForeground again.
     */
    private void startForegroundSafe(boolean playing) {
        try {
            ensureChannel();
            Notification notification = buildNotification(playing);
            if (!mForegroundStarted) {
                startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                mForegroundStarted = true;
            } else {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) nm.notify(NOTIF_ID, notification);
            }
        } catch (Throwable t) {
            Log.w(TAG, "startForegroundSafe degraded: " + t.getMessage());
        }
    }

    /**
     * Routed through startForegroundSafe until the foreground start has succeeded.
     */
    private void updateNotification(boolean playing) {
        if (!mForegroundStarted) {
            startForegroundSafe(playing);
            return;
        }
        try {
            ensureChannel();
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIF_ID, buildNotification(playing));
        } catch (Throwable t) {
            Log.w(TAG, "updateNotification degraded: " + t.getMessage());
        }
    }

    /**
     * Creates the low-importance channel once; an existing channel is returned untouched.
     */
    private void ensureChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "MochiGo Music NFT Player",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Background playback for owned MochiNFT Music tracks");
        channel.setShowBadge(false);
        nm.createNotificationChannel(channel);
    }

    /**
     * Each button sends its action back to this service, where onStartCommand handles it;
     * FLAG_IMMUTABLE gives the PendingIntent the explicit mutability that Android 12 and later
     * require.
     */
    private PendingIntent actionIntent(String action, int requestCode) {
        Intent intent = new Intent(this, MochiNftMusicService.class);
        intent.setAction(action);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getService(this, requestCode, intent, flags);
    }

    private Notification.Action buildAction(int iconRes, String title, String action, int requestCode) {
        return new Notification.Action.Builder(
                Icon.createWithResource(this, iconRes),
                title,
                actionIntent(action, requestCode)
        ).build();
    }

    /**
     * The state label checks sIsBuffering before the playing argument, so a buffering track shows
     * its buffering label whatever is passed. The notification is ongoing while playing or
     * buffering, so it can be dismissed only when paused.
     */
    private Notification buildNotification(boolean playing) {
        // Tapping the notification opens the app's launcher activity when one exists.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent contentIntent = null;
        if (launch != null) {
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            contentIntent = PendingIntent.getActivity(this, 10, launch, piFlags);
        }

        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
        String stateLabel = sIsBuffering ? "Buffering • " : (playing ? "Playing • " : "Paused • ");
        builder.setContentTitle(mTitle)
                .setContentText(stateLabel + mSubtitle)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setOngoing(playing || sIsBuffering)
                .addAction(buildAction(android.R.drawable.ic_media_previous, "Prev", ACTION_PREV, 13))
                .addAction(buildAction(
                        playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pause" : "Play",
                        ACTION_TOGGLE,
                        11))
                .addAction(buildAction(android.R.drawable.ic_media_next, "Next", ACTION_NEXT, 14))
                .addAction(buildAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", ACTION_STOP, 12));
        // The compact view shows Prev, Play/Pause and Next (action indices 0 to 2); Stop appears
        // only in the expanded view.
        Notification.MediaStyle style = new Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2);
        if (mMediaSession != null) {
            style.setMediaSession(mMediaSession.getSessionToken());
        }
        builder.setStyle(style);
        if (contentIntent != null) builder.setContentIntent(contentIntent);
        return builder.build();
    }

    /**
     * Keeps volumes within 0..1; for example 1.3 becomes 1.0 and -0.2 becomes 0.0.
     */
    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Removes every queued post so none runs on the destroyed instance, then frees the player,
     * focus, receiver and session and clears the snapshot; the error fields remain for pollers.
     */
    @Override
    public void onDestroy() {
        mStopping = true;
        if (sInstance == this) sInstance = null;
        mMainHandler.removeCallbacksAndMessages(null);
        releasePlayer();
        abandonAudioFocus();
        if (mNoisyReceiverRegistered) {
            try { unregisterReceiver(mNoisyReceiver); } catch (Throwable ignored) {}
            mNoisyReceiverRegistered = false;
        }
        if (mMediaSession != null) {
            try { mMediaSession.setActive(false); } catch (Throwable ignored) {}
            try { mMediaSession.release(); } catch (Throwable ignored) {}
            mMediaSession = null;
        }
        sIsPlaying = false;
        sIsPaused = false;
        sIsBuffering = false;
        sCurrentTokenId = 0;
        sCurrentTitle = "";
        sPositionMs = 0;
        sDurationMs = 0;
        mForegroundStarted = false;
        super.onDestroy();
    }

    /**
     * Not bindable; all control goes through start intents and the static helpers.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * With no live, foreground, non-stopping instance, this sends an ACTION_PLAY start intent;
     * otherwise it posts startNewTrack to the instance's main handler. The mStopping recheck
     * inside the post catches a stop queued ahead of it and falls back to a start intent. A blank
     * URL is ignored here rather than stopping playback.
     */
    public static void playStream(
            Context context,
            int tokenId,
            String url,
            String title,
            String subtitle,
            boolean loop,
            float volume,
            int seekMs
    ) {
        if (url == null || url.trim().isEmpty()) return;
        final String trimmedUrl = url.trim();
        final MochiNftMusicService inst = sInstance;
        // The application context is used to start the service; with no caller context, the live
        // instance's context is used.
        Context appContext = context != null ? context.getApplicationContext() : (inst != null ? inst.getApplicationContext() : null);

        if (inst == null || inst.mStopping || !inst.mForegroundStarted) {
            if (appContext != null) {
                startForegroundPlayIntent(appContext, tokenId, trimmedUrl, title, subtitle, loop, volume, seekMs);
            }
            return;
        }

        inst.mMainHandler.post(() -> {
            if (inst.mStopping) {
                if (appContext != null) {
                    startForegroundPlayIntent(appContext, tokenId, trimmedUrl, title, subtitle, loop, volume, seekMs);
                }
                return;
            }
            inst.startNewTrack(tokenId, trimmedUrl, title, subtitle, loop, volume, seekMs);
        });
    }

    private static void startForegroundPlayIntent(
            Context context,
            int tokenId,
            String url,
            String title,
            String subtitle,
            boolean loop,
            float volume,
            int seekMs
    ) {
        // After startForegroundService the service must call startForeground promptly, which the
        // ACTION_PLAY branch does first. Failures, such as refused background starts, are only
        // logged.
        if (context == null) return;
        try {
            Intent svc = new Intent(context, MochiNftMusicService.class);
            svc.setAction(ACTION_PLAY);
            svc.putExtra(EXTRA_TOKEN_ID, tokenId);
            svc.putExtra(EXTRA_URL, url);
            svc.putExtra(EXTRA_TITLE, title);
            svc.putExtra(EXTRA_SUBTITLE, subtitle);
            svc.putExtra(EXTRA_LOOP, loop);
            svc.putExtra(EXTRA_VOLUME, volume);
            svc.putExtra(EXTRA_SEEK_MS, Math.max(0, seekMs));
            context.startForegroundService(svc);
        } catch (Throwable t) {
            Log.w(TAG, "playStream failed: " + t.getMessage());
        }
    }

    /**
     * Overload with token id 0 and no seek; a track started this way is never reported through
     * consumeCompletedTokenId.
     */
    public static void playStream(Context context, String url, String title, String subtitle, boolean loop, float volume) {
        playStream(context, 0, url, title, subtitle, loop, volume, 0);
    }

    /**
     * Reopens the given URL at seekMs for the running track; with no running instance it does
     * nothing and never starts the service.
     */
    public static void refreshStreamUrl(String url, int seekMs) {
        if (url == null || url.trim().isEmpty()) return;
        final String trimmedUrl = url.trim();
        final MochiNftMusicService inst = sInstance;
        if (inst == null || inst.mStopping) return;
        inst.mMainHandler.post(() -> {
            if (inst.mStopping) return;
            inst.applyRefreshStreamUrl(trimmedUrl, seekMs);
        });
    }

    /**
     * The static controls share one pattern: read sInstance, return if it is absent or stopping,
     * post to the main handler and recheck mStopping there. Pause and resume also clear
     * mResumeOnFocusGain, so a later focus gain does not override the request.
     */
    public static void pause() {
        final MochiNftMusicService inst = sInstance;
        if (inst == null || inst.mStopping) return;
        inst.mMainHandler.post(() -> {
            if (inst.mStopping) return;
            inst.mResumeOnFocusGain = false;
            inst.pausePlayback(false);
        });
    }

    /**
     * The context argument is ignored; this is the same as pause().
     */
    public static void pause(Context context) {
        pause();
    }

    public static void resume() {
        final MochiNftMusicService inst = sInstance;
        if (inst == null || inst.mStopping) return;
        inst.mMainHandler.post(() -> {
            if (inst.mStopping) return;
            inst.mResumeOnFocusGain = false;
            inst.resumePlayback();
        });
    }

    public static void resume(Context context) {
        resume();
    }

    /**
     * With no usable instance it only clears the published flags, so pollers stop reporting
     * playback.
     */
    public static void stop() {
        final MochiNftMusicService inst = sInstance;
        if (inst == null || inst.mStopping) {
            sIsPlaying = false;
            sIsPaused = false;
            sIsBuffering = false;
            return;
        }
        inst.mMainHandler.post(() -> {
            if (inst.mStopping) return;
            inst.stopPlaybackAndSelf();
        });
    }

    public static void stop(Context context) {
        stop();
    }

    public static void setVolume(float volume) {
        final MochiNftMusicService inst = sInstance;
        if (inst == null || inst.mStopping) return;
        inst.mMainHandler.post(() -> {
            if (inst.mStopping) return;
            inst.applyVolume(volume);
        });
    }

    public static void setVolume(Context context, float volume) {
        setVolume(volume);
    }

    /**
     * Takes effect on the current player and on later ones.
     */
    public static void setLoop(boolean loop) {
        final MochiNftMusicService inst = sInstance;
        if (inst == null || inst.mStopping) return;
        inst.mMainHandler.post(() -> {
            if (inst.mStopping) return;
            inst.applyLoop(loop);
        });
    }

    /**
     * Queued until preparation, and dropped when there is no player.
     */
    public static void seekTo(int positionMs) {
        final MochiNftMusicService inst = sInstance;
        if (inst == null || inst.mStopping) return;
        inst.mMainHandler.post(() -> {
            if (inst.mStopping) return;
            inst.applySeek(positionMs);
        });
    }

    /**
     * True from onCreate until stop or destroy; it reports the published instance, not whether
     * audio is audible.
     */
    public static boolean isServiceRunning() {
        return sInstance != null;
    }

    public static boolean isPlayingNow() {
        return sIsPlaying;
    }

    public static boolean isPausedNow() {
        return sIsPaused;
    }

    public static boolean isBufferingNow() {
        return sIsBuffering;
    }

    public static int getCurrentTokenId() {
        return sCurrentTokenId;
    }

    public static String getCurrentTitle() {
        return sCurrentTitle;
    }

    /**
     * Reads the live player position when prepared and caches it in sPositionMs; otherwise it
     * returns the cached value, such as the requested seek while preparing or 0 after a stop. The
     * info listener calls it too.
     */
    public static int getPositionMs() {
        final MochiNftMusicService inst = sInstance;
        if (inst != null && inst.mPrepared) {
            final MediaPlayer player = inst.mPlayer;
            if (player != null) {
                try {
                    int pos = player.getCurrentPosition();
                    if (pos >= 0) {
                        sPositionMs = pos;
                        return pos;
                    }
                } catch (Throwable ignored) {}
            }
        }
        return sPositionMs;
    }

    public static int getDurationMs() {
        return sDurationMs;
    }

    public static int getLastErrorCode() {
        return sLastErrorCode;
    }

    public static String getLastErrorDetail() {
        return sLastErrorDetail;
    }

    /**
     * Returns the token of the last finished non-looping track and resets it to 0, so each
     * completion is reported once; 0 means none.
     */
    public static int consumeCompletedTokenId() {
        return sCompletedTokenId.getAndSet(0);
    }

    /**
     * Returns the net skips since the last call and resets to 0; for example Next, Next, Prev
     * gives 1, and the caller decides which track that means.
     */
    public static int consumePendingNavDelta() {
        return sPendingNavDelta.getAndSet(0);
    }
}
