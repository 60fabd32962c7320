/*
 * Tests the music playback service through its static control calls and intents. Each test has the
 * game call playStream, plays the host by building the service from the intent it asked for, and
 * then drives prepare, audio focus, noisy-audio and error events through Robolectric's
 * media-player and audio-manager shadows. The shadow of each player the service creates is
 * captured, so tests can read its real volume and playing flag. The service publishes state
 * through static getters that outlive one test, so tearDown destroys the service and drains the
 * one-shot completion and navigation values.
 */
package com.obridor.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MochiNftMusicServiceTest {
    /**
     * setUp registers this URL as 180,000 ms long with a 500 ms prepare delay, so idle(500) is
     * what moves a stream from buffering to playing.
     */
    private static final String URL = "https://music.example/track7.mp3";

    private Application app;
    /**
     * Overwritten by the create listener on each new MediaPlayer, so after a stream is reopened it
     * points at the newest player.
     */
    private ShadowMediaPlayer player;
    /**
     * Stays null when a test builds no service, so tearDown only destroys a service that was
     * built.
     */
    private ServiceController<MochiNftMusicService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL),
            new ShadowMediaPlayer.MediaInfo(180_000, 500));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    }

    @After
    public void tearDown() {
        // The consume calls clear static one-shot values that would otherwise carry into the next
        // test.
        if (controller != null) controller.destroy();
        MochiNftMusicService.consumeCompletedTokenId();
        MochiNftMusicService.consumePendingNavDelta();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The game's playStream with no running service; the host starts the service it asks for. */
    private MochiNftMusicService play(boolean loop, int seekMs) {
        // Asks for token 7 at volume 0.6 and the given start position. Because no service is
        // running yet, this only starts one.
        MochiNftMusicService.playStream(app, 7, URL, "Song", "Artist", loop, 0.6f, seekMs);
        Intent start = shadowOf(app).getNextStartedService();
        // Fails if playStream handled the request without asking for a service start with
        // ACTION_PLAY.
        assertEquals(MochiNftMusicService.ACTION_PLAY, start.getAction());
        // startId 1 is the first start; command() then uses 2 for each later intent to the same
        // instance.
        controller = Robolectric.buildService(MochiNftMusicService.class, start).create().startCommand(0, 1);
        return controller.get();
    }

    private void command(String action) {
        // withIntent sends to the existing service instance, so each command acts on the running
        // player instead of building a new service.
        controller.withIntent(new Intent(app, MochiNftMusicService.class).setAction(action)).startCommand(0, 2);
    }

    private AudioManager.OnAudioFocusChangeListener focusListener(MochiNftMusicService service) {
        ShadowAudioManager audio = shadowOf((AudioManager) service.getSystemService(AudioManager.class));
        // Reads the listener from the last focus request the service made, so the service must
        // have asked for focus, as it does once playing.
        return audio.getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
    }

    /** Keeps the last state the service gave its media session, which Robolectric does not hand on. */
    @Implements(MediaSession.class)
    public static class RecordingMediaSession extends ShadowMediaSession {
        /**
         * Static because each MediaSession has its own shadow. It is never reset, so only the test
         * that installs this shadow reads it.
         */
        static PlaybackState last;

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            last = state;
        }
    }

    @Test
    public void playBuffersThenPlaysFromSeekAndStops() {
        MochiNftMusicService service = play(false, 30_000);
        // Before the 500 ms prepare delay has passed, the notification shows the title and the
        // buffering text with the artist.
        Notification n = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(9418);
        assertEquals("Song", shadowOf(n).getContentTitle());
        assertEquals("Buffering • Artist", shadowOf(n).getContentText());
        assertTrue(MochiNftMusicService.isBufferingNow());
        assertFalse(MochiNftMusicService.isPlayingNow());

        // After 500 ms the player is prepared and seeks straight to 30,000 ms. No playing time has
        // passed yet, so the position reads exactly 30,000.
        idle(500);
        assertTrue(MochiNftMusicService.isPlayingNow());
        assertFalse(MochiNftMusicService.isBufferingNow());
        assertEquals(180_000, MochiNftMusicService.getDurationMs());
        assertEquals(30_000, MochiNftMusicService.getPositionMs());
        assertEquals(7, MochiNftMusicService.getCurrentTokenId());
        assertEquals("Song", MochiNftMusicService.getCurrentTitle());
        // The 0.6 volume passed to playStream reaches the player.
        assertEquals(0.6f, player.getLeftVolume(), 0.001f);

        MochiNftMusicService.pause();
        idle(0);
        assertTrue(MochiNftMusicService.isPausedNow());
        assertFalse(player.isReallyPlaying());
        MochiNftMusicService.resume();
        idle(0);
        assertTrue(MochiNftMusicService.isPlayingNow());
        // The toggle intent is handled within startCommand, so no idle is needed before checking
        // the pause.
        command(MochiNftMusicService.ACTION_TOGGLE);
        assertTrue(MochiNftMusicService.isPausedNow());

        // Stopping makes the service stop itself and clears the published token to 0 and the title
        // to "".
        MochiNftMusicService.stop();
        idle(0);
        assertFalse(MochiNftMusicService.isServiceRunning());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, MochiNftMusicService.getCurrentTokenId());
        assertEquals("", MochiNftMusicService.getCurrentTitle());
    }

    @Test
    public void blankUrlStopsService() {
        // A URL of only a space counts as blank, so the first start command stops the service
        // before anything plays.
        Intent blank = new Intent(app, MochiNftMusicService.class)
            .setAction(MochiNftMusicService.ACTION_PLAY).putExtra(MochiNftMusicService.EXTRA_URL, " ");
        controller = Robolectric.buildService(MochiNftMusicService.class, blank).create().startCommand(0, 1);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(MochiNftMusicService.isServiceRunning());
    }

    @Test
    public void seekPastEndIsPulledBackAndCompletionReportedOnce() {
        // The seek asks for 200,000 ms in a 180,000 ms stream.
        play(false, 200_000);
        idle(500);
        // The seek is pulled back to 179,500 ms, which is 500 ms before the end.
        assertEquals(179_500, MochiNftMusicService.getPositionMs());
        // Another 1,000 ms plays out the last 500 ms. The stream does not loop, so it completes
        // and stops playing.
        idle(1_000);
        assertFalse(MochiNftMusicService.isPlayingNow());
        // The completed token is handed out once; the next read gives 0.
        assertEquals(7, MochiNftMusicService.consumeCompletedTokenId());
        assertEquals(0, MochiNftMusicService.consumeCompletedTokenId());
    }

    @Test
    public void prevAndNextOnlyCountNavigation() {
        play(true, 0);
        // NEXT, NEXT, PREV gives +1 +1 -1 = 1. The service only keeps this count for the game to
        // read, and reading it resets it to 0.
        command(MochiNftMusicService.ACTION_NEXT);
        command(MochiNftMusicService.ACTION_NEXT);
        command(MochiNftMusicService.ACTION_PREV);
        assertEquals(1, MochiNftMusicService.consumePendingNavDelta());
        assertEquals(0, MochiNftMusicService.consumePendingNavDelta());
    }

    @Test
    public void volumeIsClampedAndDuckedUntilFocusReturns() {
        MochiNftMusicService service = play(true, 0);
        idle(500);
        // Volumes are clamped to the range 0 to 1, so 1.5 gives 1 and -1 gives 0.
        MochiNftMusicService.setVolume(1.5f);
        idle(0);
        assertEquals(1f, player.getLeftVolume(), 0.001f);
        MochiNftMusicService.setVolume(-1f);
        idle(0);
        assertEquals(0f, player.getLeftVolume(), 0.001f);
        MochiNftMusicService.setVolume(0.8f);
        idle(0);
        // While ducked the player runs at 0.2 with 0.8 set; regaining focus restores the 0.8 the
        // game last set.
        focusListener(service).onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.2f, player.getLeftVolume(), 0.001f);
        focusListener(service).onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(0.8f, player.getLeftVolume(), 0.001f);
    }

    @Test
    public void focusLossAndNoisyAudioPause() {
        MochiNftMusicService service = play(true, 0);
        idle(500);
        AudioManager.OnAudioFocusChangeListener focus = focusListener(service);
        // A transient focus loss pauses playback, and the later gain resumes it on its own.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(MochiNftMusicService.isPausedNow());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(MochiNftMusicService.isPlayingNow());

        // A permanent loss also pauses, but the gain that follows does not resume; only an
        // explicit resume does.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue("a permanent loss does not resume", MochiNftMusicService.isPausedNow());

        MochiNftMusicService.resume();
        idle(0);
        assertTrue(MochiNftMusicService.isPlayingNow());
        // The service reacts to the noisy-audio broadcast while playing by pausing.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertTrue(MochiNftMusicService.isPausedNow());
    }

    @Test
    @Config(shadows = RecordingMediaSession.class)
    public void playerErrorIsPublished() {
        play(true, 0);
        idle(500);
        // Raises a player error. The service publishes what as the error code, both values in the
        // detail text, and STATE_ERROR on its media session, and it asks for no new service start.
        player.invokeErrorListener(1, -1004);
        assertEquals(1, MochiNftMusicService.getLastErrorCode());
        assertEquals("MediaPlayer error what=1 extra=-1004", MochiNftMusicService.getLastErrorDetail());
        assertFalse(MochiNftMusicService.isPlayingNow());
        assertEquals(PlaybackState.STATE_ERROR, RecordingMediaSession.last.getState());
        assertNull(shadowOf(app).getNextStartedService());

        // Toggling after an error opens the stream again. It needs another 500 ms to prepare, and
        // the published error code drops back to 0.
        command(MochiNftMusicService.ACTION_TOGGLE);
        idle(500);
        assertTrue("play after an error reopens the stream", MochiNftMusicService.isPlayingNow());
        assertEquals(0, MochiNftMusicService.getLastErrorCode());
    }
}
