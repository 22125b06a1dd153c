/*
 * Drives SoundboardService directly through onStartCommand with soundboard actions and checks its
 * playbackState, the shadow MediaPlayer's data source, state and position, the audio focus request
 * and the foreground notification. Time moves only when idle() advances the main looper's clock,
 * so preparing, seeking and playback position all follow it. AudioService.playlist is static, so
 * it is cleared after each test.
 */
package com.zalralix.any;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    private SoundboardService service;

    @Before
    public void setUp() {
        // Every data source reports 60000 ms of media and no preparation delay; the service still
        // shows Preparing until the looper is idled.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Only create() is run; each action is then delivered by send() calling onStartCommand.
        service = Robolectric.buildService(SoundboardService.class).create().get();
    }

    @After
    public void tearDown() {
        AudioService.playlist = null;
    }

    /**
     * The intent has no component and carries the location and title extras, which are null for
     * actions that do not need them.
     */
    private void send(String action, String location, String title) {
        service.onStartCommand(new Intent("com.zalralix.any.soundboard.action." + action)
                .putExtra(AudioService.EXTRA_LOCATION, location).putExtra(AudioService.EXTRA_TITLE, title), 0, 0);
    }

    private void send(String action) {
        send(action, null, null);
    }

    /**
     * idleFor advances the main looper's clock and runs what falls due, and the shadow player's
     * position advances with it.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ShadowAudioManager audio() {
        return shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE));
    }

    /**
     * The notification text is the title plus " (Playing)", read from the "android.text" extra.
     */
    private void assertPlaying(String location, String title) {
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertEquals(DataSource.toDataSource(location), shadowOf(service.player).getDataSource());
        assertEquals(title + " (Playing)", shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));
    }

    @Test
    public void playPreparesTrackThenPlaysItWithFocusAndNotification() {
        send("PLAY", "a.mp3", "A");
        assertEquals(AudioService.PlaybackState.Preparing, service.playbackState);
        assertEquals(DataSource.toDataSource("a.mp3"), shadowOf(service.player).getDataSource());
        // Focus is requested with the service's own AudioFocusRequest object as soon as PLAY
        // arrives, before preparation finishes.
        assertSame(service.audioFocusRequest, audio().getLastAudioFocusRequest().audioFocusRequest);

        // 2000 ms of looper time gives a playback position of 2000.
        idle(2000);
        assertPlaying("a.mp3", "A");
        assertEquals(2000, service.player.getCurrentPosition());

        // PLAY of the track already playing stays in Playing and, once the looper runs, seeks back
        // to 0, unlike URL, which prepares again.
        send("PLAY", "a.mp3", "A");
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        idle(0);
        assertEquals(0, service.player.getCurrentPosition());
    }

    @Test
    public void pauseResumeRewindAndStop() {
        send("PLAY", "a.mp3", "A");
        idle(2000);
        send("PAUSE");
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(service.player).getState());

        // The seek completes only when the looper is idled.
        send("REWIND");
        idle(0);
        assertEquals(0, service.player.getCurrentPosition());
        // The _IF_ actions act only when the state matches: PLAY_IF_PAUSED restarts the paused
        // player, PAUSE_IF_PLAYING pauses the running one.
        send("PLAY_IF_PAUSED");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        send("PAUSE_IF_PLAYING");
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);

        send("STOP");
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(service.player).getState());
        // STOP abandons the same focus request that PLAY made and takes the service out of the
        // foreground.
        assertSame(service.audioFocusRequest, audio().getLastAbandonedAudioFocusRequest());
        assertNull(shadowOf(service).getLastForegroundNotification());

        // From Stopped, neither conditional action changes the state.
        send("PAUSE_IF_PLAYING");
        send("PLAY_IF_PAUSED");
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
    }

    @Test
    public void skipPlaysNextTrackOfPlaylistAndStopsAfterLast() {
        // The description and type arrays hold nulls; only locations and titles matter for
        // skipping.
        AudioService.onPlaylistLoaded(new Playlist.PlaylistBuilder("p", "P").setTracks(
                new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"}, new String[2], new String[2]).build());
        send("PLAY", "a.mp3", "A");
        idle(0);

        send("SKIP");
        idle(0);
        assertPlaying("b.mp3", "B");

        // SKIP on the last track stops playback rather than wrapping to the first.
        send("SKIP");
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
    }

    @Test
    public void urlLoadsTheGivenUrlEvenWhenItIsPlaying() {
        send("URL", "http://host/c.mp3", "C");
        idle(2000);
        assertPlaying("http://host/c.mp3", "C");

        // A second URL with the same address goes back to Preparing, and after preparing plays
        // from position 0.
        send("URL", "http://host/c.mp3", "C");
        assertEquals(AudioService.PlaybackState.Preparing, service.playbackState);
        idle(0);
        assertPlaying("http://host/c.mp3", "C");
        assertEquals(0, service.player.getCurrentPosition());
    }

    @Test
    public void stopWhilePreparingStaysStoppedOncePrepared() {
        // STOP arrives before the preparation completes; when it does complete after 2000 ms, the
        // service stays Stopped and shows no notification.
        send("URL", "http://host/c.mp3", "C");
        send("STOP");
        idle(2000);
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void becomingNoisyPausesPlayingTrackAndLeavesStoppedOneStopped() {
        send("PLAY", "a.mp3", "A");
        idle(0);
        // The becoming-noisy broadcast reaches the service's receiver only when the looper is
        // idled.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);

        send("STOP");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
    }

    @Test
    public void focusLossPausesAndGainResumesOnlyThatPause() {
        send("PLAY", "a.mp3", "A");
        idle(0);
        // The listener taken from the last focus request is called directly to simulate focus
        // changes.
        final AudioManager.OnAudioFocusChangeListener listener = audio().getLastAudioFocusRequest().listener;

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);

        // After a PAUSE sent by the user, a loss followed by a gain of focus leaves playback
        // paused.
        send("PAUSE");
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
    }

    @Test
    public void onBindHandsBackTheService() {
        // The binder from onBind hands back this same service instance.
        assertSame(service, ((LocalBinder<?>) service.onBind(new Intent())).getService());
    }
}
