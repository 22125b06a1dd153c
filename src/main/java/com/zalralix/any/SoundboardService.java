/*
 * Runs soundboard playback as a service on top of AudioService. Intents from callers and from the
 * noisy-audio receiver reach onStartCommand, which dispatches on the action string. Audio focus is
 * requested as transient with ducking on Android O and later, and by stream type before that.
 * focusState records the outcome so repeated requests or abandons are skipped. A play while
 * already playing restarts the sound.
 */
package com.zalralix.any;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * Built on first use by buildAudioFocusRequest and then reused, so the request abandoned is
     * the same object that was requested.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    public final String getPlayAction() {
        return "com.zalralix.any.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.zalralix.any.soundboard.action.PAUSE";
    }

    @Override
    public final String getSkipAction() {
        return "com.zalralix.any.soundboard.action.SKIP";
    }

    @Override
    public final String getStopAction() {
        return "com.zalralix.any.soundboard.action.STOP";
    }

    @Override
    public final String getRewindAction() {
        return "com.zalralix.any.soundboard.action.REWIND";
    }

    @Override
    final int getServiceType() {
        return 1;
    }

    @Override
    protected final void onTrackTime(String chapter, long position) {
    }

    @Override
    protected final void onSourceChanged(String source) {

    }


    @Override
    final void requestAudioFocus() {

        // AudioFocusRequest exists only from API 26 (O), so older releases request focus by stream
        // type instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            // Asks only when not already focused. focusState changes only if the listener reports
            // the request granted.
            if (focusState != FocusState.Focused && focusListener != null && focusListener.requestFocus(buildAudioFocusRequest())) {
                focusState = FocusState.Focused;
            }

        } else {

            if (focusState != FocusState.Focused && focusListener != null && focusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.Focused;
            }

        }

    }

    @Override
    final void abandonAudioFocus() {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            // Abandons only while focused, and stays Focused if the abandon call reports failure.
            if (focusState == FocusState.Focused && focusListener != null && focusListener.abandonFocus(buildAudioFocusRequest())) {
                focusState = FocusState.Unfocused;
            }

        } else {

            if (focusState == FocusState.Focused && focusListener != null && focusListener.abandonFocus()) {
                focusState = FocusState.Unfocused;
            }

        }

    }

    @Override
    final AudioFocusRequest buildAudioFocusRequest() {

        if (audioFocusRequest == null) {

            // With setWillPauseWhenDucked(true) the system does not lower the volume itself but
            // calls the listener. Delayed gain lets a request be granted later.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();

        }

        return audioFocusRequest;
    }

    @Override
    final void play(Intent intent) {

        // Playing a sound that is already playing restarts it from 0 when the player supports
        // seeking. The parent play then runs as usual.
        if (this.playbackState == PlaybackState.Playing && player != null && player.isSupported(PlayerCommands.Command.SEEK_TO)) {
            player.seekTo(0);
        }

        super.play(intent);
    }

    @Override
    final int getStreamType() {
        return AudioManager.STREAM_RING;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Output becoming noisy, as when headphones are unplugged, pauses playback through the
            // normal dispatch. The extra asks that the pause be ignored if playback is already
            // stopped.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pause = new Intent(getPauseAction(), null, context, AudioService.class);
                pause.putExtra("com.zalralix.any.extra.IGNORE_PAUSE_IF_STOPPED", true);
                // Calls onStartCommand directly instead of starting a service, so the class named
                // in the intent plays no part in delivery.
                onStartCommand(pause, 0, 0);
            }

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Registered on the application context, the same context used to unregister in
            // onDestroy. If registration fails, the service runs without noisy handling.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.zalralix.any.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.zalralix.any.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.zalralix.any.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }

        }

        // The system will not recreate this service after killing it unless start intents are
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        setPlaybackState(PlaybackState.Playing);
        // The notification reads the track title followed by the localized playing label in
        // parentheses.
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();

    }

    @Override
    protected final void onPlaybackPaused() {

    }

    @Override
    protected final void onPlaybackStopped() {

    }

    @Override
    protected final void onPlaybackSkipped() {

    }

    @Override
    protected final void onPlaybackRewound() {

    }

}
