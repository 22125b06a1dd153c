/*
 * Base of a foreground playback service that drives one reusable MediaPlayer through the Stopped,
 * Preparing, Playing and Paused states. play, playUrl and skip all go through load, which resets
 * the player, sets the data source and prepares it asynchronously; the prepared listener starts
 * the track, and completion stops it. An inner focus listener pauses on focus loss and resumes
 * only a pause it caused. Subclasses supply action names, the stream type, focus requests and the
 * callbacks for pause, stop, skip, rewind and track position. skip walks the static playlist set
 * through onPlaylistLoaded and onPlaylistExpanded.
 */
package com.zalralix.any;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;

public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /** The playlist that playback skips through, as the last PlaylistManager handed it over. */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /** Location (file name, path or URL) of the track that a PLAY or URL intent plays. */
    static final String EXTRA_LOCATION = "com.zalralix.any.extra.LOCATION";
    static final String EXTRA_TITLE = "com.zalralix.any.extra.TITLE";

    private static final String NOTIFICATION_CHANNEL = "audio";

    enum FocusState { Focused, Unfocused }

    enum PlaybackState { Stopped, Preparing, Playing, Paused }

    interface PlayerCommands {

        enum Command { SEEK_TO }

        boolean isSupported(Command command);

        void seekTo(int msec);
    }

    /** A MediaPlayer, whose own seekTo(int) serves PlayerCommands. */
    static class Player extends MediaPlayer implements PlayerCommands {

        @Override
        public boolean isSupported(Command command) {
            return command == Command.SEEK_TO;
        }
    }

    /** Pauses a playing track when focus is lost, and resumes it when focus comes back. */
    class FocusListener implements AudioManager.OnAudioFocusChangeListener {

        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        /**
         * Both overloads count only GRANTED as success, so a delayed or failed request returns
         * false. The AudioFocusRequest form belongs to the newer API and the stream-type form to
         * the older one.
         */
        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Loss codes, including transient and duck, are negative and gain codes are positive,
            // so every kind of loss pauses; pause(false) does nothing unless the track is playing.
            if (focusChange < 0) {
                focusState = FocusState.Unfocused;
                pause(false);
            } else if (focusChange > 0) {
                focusState = FocusState.Focused;
                // Only a pause that a focus loss made is undone.
                if (playbackState == PlaybackState.Paused && !pausedByUser) {
                    player.start();
                    setPlaybackState(PlaybackState.Playing);
                }
            }
        }
    }

    FocusState focusState = FocusState.Unfocused;
    PlaybackState playbackState = PlaybackState.Stopped;
    Player player;
    FocusListener focusListener;

    private String location;
    private String title;
    private String notificationText;
    /**
     * Example: the user pauses, then focus is lost. pause(false) returns early because the state
     * is Paused, so this stays true and the focus gain does not resume playback.
     */
    private boolean pausedByUser;

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getSkipAction();

    public abstract String getStopAction();

    public abstract String getRewindAction();

    /** Id of the foreground notification. */
    abstract int getServiceType();

    abstract int getStreamType();

    /** Tells where the track (chapter) was when it paused or stopped. */
    protected abstract void onTrackTime(String chapter, long position);

    protected abstract void onSourceChanged(String source);

    abstract void requestAudioFocus();

    abstract void abandonAudioFocus();

    abstract AudioFocusRequest buildAudioFocusRequest();

    protected abstract void onPlaybackPaused();

    protected abstract void onPlaybackStopped();

    protected abstract void onPlaybackSkipped();

    protected abstract void onPlaybackRewound();

    @Override
    public void onCreate() {
        super.onCreate();
        focusListener = new FocusListener();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                NOTIFICATION_CHANNEL, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
        }
    }

    /**
     * Plays the track in EXTRA_LOCATION. The current track, or an intent without a location,
     * resumes the player.
     */
    void play(Intent intent) {
        final String location = intent.getStringExtra(EXTRA_LOCATION);
        // A location always loads when the service is stopped or when the location differs; the
        // same location while Playing or Paused resumes. Example: paused on A, an intent for A
        // resumes and one for B loads B; while Preparing, an intent for the same track does
        // nothing.
        if (location != null && (playbackState == PlaybackState.Stopped || !location.equals(this.location))) {
            load(location, intent.getStringExtra(EXTRA_TITLE));
        } else if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused) {
            // Focus is requested again, since a focus loss may be what paused the track.
            requestAudioFocus();
            player.start();
            setPlaybackState(PlaybackState.Playing);
        }
    }

    /**
     * Unlike play, this always reloads, even the same location.
     */
    void playUrl(Intent intent) {
        load(intent.getStringExtra(EXTRA_LOCATION), intent.getStringExtra(EXTRA_TITLE));
    }

    /** Prepares the track, which starts once prepared. */
    private void load(String location, String title) {
        // One Player is kept and reused. It is created and wired once, then reset to idle, the
        // only state in which setDataSource is allowed.
        if (player == null) {
            player = new Player();
            // The player starts once prepared, and onPrepared then tells the service, unless
            // the track was stopped while it prepared.
            player.setOnPreparedListener(mp -> {
                if (playbackState == PlaybackState.Preparing) {
                    mp.start();
                    onPrepared(mp);
                }
            });
            player.setOnCompletionListener(mp -> stop());
        } else {
            player.reset();
        }
        // Stored before setDataSource, so skip and play compare against this location even if the
        // source is rejected.
        this.location = location;
        this.title = title;
        player.setAudioAttributes(getAudioAttributes());
        try {
            player.setDataSource(location);
        } catch (Exception e) {
            stop();
            return;
        }
        onSourceChanged(location);
        // The state must be Preparing before prepareAsync, or the prepared listener will not start
        // the track.
        setPlaybackState(PlaybackState.Preparing);
        requestAudioFocus();
        player.prepareAsync();
    }

    /** A focus loss pauses with byUser false, and only such a pause resumes on focus gain. */
    void pause(boolean byUser) {
        // Only a playing track pauses, so a later pause cannot overwrite the pausedByUser value of
        // an earlier one.
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            pausedByUser = byUser;
            setPlaybackState(PlaybackState.Paused);
            // Position in milliseconds, reported under the track's title.
            onTrackTime(title, player.getCurrentPosition());
            onPlaybackPaused();
        }
    }

    void pauseIfPlaying() {
        pause(true);
    }

    /**
     * Acts only from Paused; an intent naming another location then loads that track instead of
     * resuming.
     */
    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    void stop() {
        if (player != null) {
            // The player is stopped but kept; load resets it for the next track, and only
            // onDestroy releases it.
            player.stop();
            onTrackTime(title, player.getCurrentPosition());
        }
        setPlaybackState(PlaybackState.Stopped);
        abandonAudioFocus();
        stopForeground(true);
        onPlaybackStopped();
    }

    void rewind() {
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused) {
            // Seeking to 0 keeps a paused track paused and a playing one playing.
            player.seekTo(0);
            onPlaybackRewound();
        }
    }

    /** Plays the track after the current one in the playlist, and stops after the last. */
    void skip() {
        // The playlist is read once, so the whole walk sees one list. The loop stops before the
        // last index, so the last track, an unknown location or a missing list all fall through to
        // stop. Example: with tracks A, B, C, playing B matches at i = 1 and loads C; playing C
        // matches nothing and stops.
        final Playlist list = playlist;
        if (list != null) {
            for (int i = 0; i < list.tracks.size() - 1; i++) {
                if (list.tracks.get(i).location.equals(location)) {
                    final AudioItem next = list.tracks.get(i + 1);
                    load(next.location, next.title);
                    onPlaybackSkipped();
                    return;
                }
            }
        }
        stop();
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setLegacyStreamType(getStreamType())
                .build();
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
    }

    /**
     * Only stored; the notification shows it at the next updateNotification call.
     */
    void setNotificationText(String text) {
        notificationText = text;
    }

    void updateNotification() {
        final Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .build();
        // Posting again with the same id replaces the notification already shown.
        startForeground(getServiceType(), notification);
    }

    String getTrackTitle() {
        return title;
    }
}
