package com.zalralix.any;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zalralix.any.Playlist.PlaylistBuilder;
import com.zalralix.any.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves Playlists, reporting its progress through local
 * broadcasts.
 */
public class Audio611630_PlaylistManager extends IntentService {

    /**
     * Prefix to action, category, extra, and other identifier strings, to help ensure that they
     * are unique and won't conflict with related strings in other apps.
     */
    private static final String UNIQUE_PREFIX =
            "com.zalralix.any.Audio611630.PlaylistManager.";

    /**
     * Name of the SharedPreferences file where the status is stored.
     */
    private static final String PREFS_NAME = "com.zalralix.any.Audio611630.PlaylistManager";

    /**
     * Action string for Intents to expand a Playlist.
     */
    private static final String ACTION_EXPAND = UNIQUE_PREFIX + "action.EXPAND";

    /** Action string for Intents to load a Playlist from file. */
    private static final String ACTION_LOAD = UNIQUE_PREFIX + "action.LOAD";
    /**
     * Static, so it outlives a single service instance. Load and expand replace it, and expand and
     * save read it.
     */
    private static Playlist currentPlaylist;

    /** Action string for Intents to save a Playlist to file. */
    private static final String ACTION_SAVE = UNIQUE_PREFIX + "action.SAVE";

    /** Action string for Intents to cancel loading or expanding a Playlist. */
    private static final String ACTION_CANCEL = UNIQUE_PREFIX + "action.CANCEL";

    /**
     * Action string for Intents broadcast after the Playlist had successfully been loaded by
     * this manager.
     */
    private static final String ACTION_PLAYLIST_LOADED = UNIQUE_PREFIX + "broadcast" +
            ".PLAYLIST_LOADED";

    /**
     * Action string for Intents broadcast after the Playlist had successfully been expanded by
     * this manager.
     */
    private static final String ACTION_PLAYLIST_EXPANDED = UNIQUE_PREFIX + "broadcast" +
            ".PLAYLIST_EXPANDED";

    /**
     * Action string for Intents broadcast after the Playlist had successfully been saved by
     * this manager.
     */
    private static final String ACTION_PLAYLIST_SAVED = UNIQUE_PREFIX + "broadcast" + ".PLAYLIST_SAVED";

    /**
     * Action string for Intents broadcast when {@link #ACTION_LOAD} fails.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = UNIQUE_PREFIX + "broadcast" +
            ".PLAYLIST_NOT_LOADED";

    /**
     * Action string for Intents broadcast when a PlaylistFile or PlaylistBuilder process
     * completes but the data is invalid or an error occurs in processing it.
     */
    private static final String ACTION_ERROR = UNIQUE_PREFIX + "broadcast.ERROR";

    /**
     * Extra key string for the Status returned by this manager.
     */
    private static final String EXTRA_STATUS = "com.zalralix.any.PlaylistManager.extra.STATUS";

    /**
     * Extra key string for the local filename of a Playlist.
     */
    private static final String EXTRA_FILENAME = "com.zalralix.any.PlaylistManager.extra.FILENAME";

    /**
     * Extra key string for the ID of a Playlist.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.zalralix.any.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra key string for the age in milliseconds at which a filename is considered stale.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.zalralix.any.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra key string for the resource of the filenames/track URLs string array.
     */
    private static final String EXTRA_FILES_RES_ID = "com.zalralix.any.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra key string for the resource of the titles string array.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.zalralix.any.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra key string for the resource of the description text string array.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.zalralix.any.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra key string for the resource of the track types string array.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.zalralix.any.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra key string for specifying that a Playlist should be saved after it is expanded in the IntentService.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.zalralix.any.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default maximum age of a Playlist file when none is given: one day.
     */
    private static final long AGE_1_DAY_MILLISECS = 86400000L;

    /**
     * Status string for the SharedPreferences Status key.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The PlaylistBuilder that expands this Playlist.
     */
    private volatile PlaylistBuilder playlistBuilder;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read or change this
     * while onHandleIntent uses it on the worker thread. The same holds for playlistBuilder,
     * cancelled and status.
     */
    private volatile PlaylistFile playlistFile;

    /**
     * Set when a cancel request has been received.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written to SharedPreferences. onDestroy reads it to avoid
     * cancelling a save in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates the service with the name of its worker thread.
     */
    public Audio611630_PlaylistManager() {
        super("Audio611630_PlaylistManager");
    }

    /**
     * Creates an Intent that loads a Playlist from the device filesystem, regardless of the
     * age of its file.
     *
     *
     * @param filename String representing the local filename of the simple Playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio611630_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. Leaving the extra out
        // instead gives the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads a Playlist from a PlaylistFile given a context and the filename of the file. If
     * the file is too stale, its modification timestamp is not within a certain age relative to the
     * current time, it does not load the Playlist from the file.
     *
     * @param filename  String name of the simple Playlist file to retrieve.
     * @param maxAge   Age in milliseconds to consider a PlaylistFile stale.
     * @return The loaded PlayList, or null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        playlistFile = new PlaylistFile();

        Playlist playlist = null;

        if (playlistFile != null) {

            PlaylistStatus status;

            try {

                // Taken before opening, so time spent opening the file does not add to its age.
                long now = System.currentTimeMillis();

                playlistFile.open(this, filename);

                // If the open was cancelled or failed, no status is set here and null is returned.
                // The status written by onHandleIntent, LOADING, is then left in place.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {

                    // A file modified 25 hours ago gives fileAge 90,000,000 ms. That exceeds the
                    // default 86,400,000, so the file is stale. A negative age means the timestamp
                    // is later than now.
                    long fileAge = now - playlistFile.lastModified;

                    // When maxAge is zero or negative, any age is accepted and the file is always
                    // read.
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        // the timestamp is later than the current time, or
                        // the timestamp is too old...

                        setStatus(PlaylistStatus.STALE);

                        // Returns null; onHandleIntent then broadcasts PLAYLIST_NOT_LOADED with
                        // STALE as the status.
                        return playlist;
                    }

                    playlist = playlistFile.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told here, before onHandleIntent checks for cancellation and
                    // before the loaded broadcast is sent.
                    AudioService.onPlaylistLoaded(playlist);
                }

                return playlist;
            }
            catch (FileNotFoundException e) {

                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();

                status = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(status);
        }
        return playlist;
    }

    /**
     * Gets the status of loading or expanding the current Playlist, defined by the
     * PlaylistStatus enum.
     *
     * @param context    The current Context.
     * @return the last PlaylistStatus stored in the SharedPreferences, or UNKNOWN
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        // UNKNOWN when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null && settings.contains(PREFS_KEY_STATUS)) {

            // The stored string must be the exact name of a PlaylistStatus constant, as putStatus
            // writes it. valueOf throws IllegalArgumentException for any other value.
            status = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Gets the name of the SharedPreferences file where the status is stored.
     */
    public static String getPrefsName() {
        return PREFS_NAME;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null or empty filename, or a null playlist, saves nothing and reports ERROR_SAVING.
        if (null != playlist && null != filename && !"".equals(filename)) {

            // SAVING is set before saving so that onDestroy does not mark the file cancelled
            // midway through.
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new PlaylistFile(playlist);

            if (playlistFile == null) {
                return;
            }

            try {
                playlistFile.save(this, filename);

                // SAVED is stored before the broadcast so receivers querying getStatus see the
                // finished state.
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);

            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename, null);
            }
        } else {

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {

        // The field serves this instance. putStatus persists the value for the static getStatus
        // queries made from other components.
        this.status = status;

        putStatus(PREFS_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent mintent = new Intent();

        mintent.setAction(ACTION_PLAYLIST_SAVED);

        mintent.addCategory(Intent.CATEGORY_DEFAULT);

        mintent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(mintent);
    }

    private void putStatus(String key, PlaylistStatus status) {

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (null != settings) {
            SharedPreferences.Editor editor = settings.edit();

            if (null != editor) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows. Receivers calling getStatus then already see it.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {

        Intent mintent = new Intent();

        mintent.setAction(ACTION_ERROR);

        mintent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status comes from the field, so callers must call setStatus before broadcastError or
        // the broadcast carries the previous status.
        mintent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            mintent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            mintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(mintent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loads, expands or saves in progress...

        // Don't cancel while saving -- rather, allow it to complete the save before finishing...

        if (status != PlaylistStatus.SAVING &&
                playlistFile != null &&
                (playlistFile.isPending() || playlistFile.isRunning())) {

            // Only cancelled while pending or running and not during a save, so a save in progress
            // can complete.
            playlistFile.state = PlaylistFile.PlaylistFileState.CANCELLED;
        }

        if(playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Written before any work so that isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AGE_1_DAY_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge_millisecs);

                    // Cancellation takes precedence over the result, so a cancelled load never
                    // replaces currentPlaylist.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistBuilder != null && playlistBuilder.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null) {

                        Intent mintent = new Intent();

                        mintent.setAction(ACTION_PLAYLIST_LOADED);

                        mintent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Updated before the broadcast so receivers calling getCurrentPlaylist get
                        // the new playlist.
                        currentPlaylist = loadedPlaylist;

                        mintent.putExtra(EXTRA_FILENAME, filename);

                        mintent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                        localBroadcastManager.sendBroadcast(mintent);
                    }
                    else {
                        Intent mintent = new Intent();

                        mintent.setAction(ACTION_PLAYLIST_NOT_LOADED);

                        mintent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries why loading failed, such as STALE, NOT_FOUND or ERROR_LOADING.
                        mintent.putExtra(EXTRA_STATUS, status.name());

                        mintent.putExtra(EXTRA_FILENAME, filename);

                        localBroadcastManager.sendBroadcast(mintent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Read once, so a later setCurrentPlaylist does not change the source of this
                // expand.
                Playlist originalPlaylist = currentPlaylist;

                Playlist expandedPlaylist = null;

                if (originalPlaylist != null) {

                    final String originalPlaylistId = originalPlaylist.id;

                    // All four resource IDs must be supplied. The default 0 is never a valid
                    // resource ID, and getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A missing (null) filename passes this test. savePlaylist then rejects it
                    // with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, originalPlaylist.id);

                        return;
                    }
                    else if (originalPlaylist != null) {

                        Resources resources = getResources();

                        if (resources != null) {

                            String[] files = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;

                            // The expanded playlist keeps the original ID and source. Author,
                            // dates and version are copied below.
                            playlistBuilder = new PlaylistBuilder(originalPlaylist.id,
                                    originalPlaylist.source);

                            if (playlistBuilder != null) {

                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                playlistBuilder.author = originalPlaylist.author;
                                playlistBuilder.created = originalPlaylist.created;
                                playlistBuilder.version = originalPlaylist.version;
                                playlistBuilder.modified = originalPlaylist.modified;

                                expandedPlaylist = playlistBuilder
                                        .setTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked after building, so a cancel that arrived during the build wins over
                    // its result.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, originalPlaylistId);
                    }
                    else if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent mintent = new Intent();

                        mintent.setAction(ACTION_PLAYLIST_EXPANDED);

                        mintent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expandedPlaylist;

                        mintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        localBroadcastManager.sendBroadcast(mintent);

                        // Saving happens after the EXPANDED broadcast, so the stored status then
                        // moves on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, originalPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // When no playlist is current, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            // Cancel is handled here, on the main thread, because onHandleIntent runs queued
            // intents one at a time on the worker thread. A cancel that waited in that queue would
            // only be seen after the load or expand it was meant to stop had finished.
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if(playlistFile != null ) {
                    playlistFile.state = PlaylistFile.PlaylistFileState.CANCELLED;
                }

                if(playlistBuilder != null ) {
                    playlistBuilder.cancel();
                }

                // Stops the service even if other intents are still queued; onDestroy then cancels
                // pending file and builder work.
                stopSelf();
            }
        }
        // The cancel intent is still queued for onHandleIntent, which takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
