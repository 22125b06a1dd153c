/*
 * Runs playlist work requested by intents (loading a saved playlist file, rebuilding the current
 * playlist from string-array resources, saving it, and cancelling) on the IntentService worker
 * thread, one intent at a time. Each step records a PlaylistStatus both in a field and in a
 * private SharedPreferences file, so the static getStatus helpers can read progress from any
 * component. The shared static currentPlaylist is read by the expand and save actions and replaced
 * when a load or expand succeeds. Results go out as local broadcasts through bm, which onCreate
 * sets before any intent is handled. Cancel requests are caught in onStartCommand and reach
 * running work through the cancelled, pLoader and pBuilder fields.
 */
package com.zalralix.any;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Every action string is getActionPrefix() followed by a suffix from PlaylistManagerIntentExtras,
 * and every broadcast is built the same way.
 */
public class Audio611622_PlaylistManager extends IntentService {
    /**
     * An IntentService that loads, expands and saves Playlist objects on request and
     * reports the results through local broadcasts.
     */
    
    private volatile boolean cancelled;
    
    /**
     * In-memory copy of the last status set by setStatus; the broadcasts put its name in
     * EXTRA_STATUS, and onDestroy reads it to avoid cancelling a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Replaced by each load or save; volatile because onStartCommand and onDestroy run on the main
     * thread and read it while the worker thread may be using it.
     */
    private volatile Playlist.PlaylistFile pLoader;
    
    /**
     * Set during an expand and kept afterwards, so later cancel checks and onDestroy can still see
     * it.
     */
    private volatile Playlist.PlaylistBuilder pBuilder;

    /**
     * Assigned in onCreate; every broadcast method dereferences it without a null check.
     */
    private LocalBroadcastManager bm;
    
    public Audio611622_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio611622_PlaylistManager.class.getSimpleName());
    }
    
    /**
     * The trailing dot lets suffixes such as "action.LOAD" be appended directly to form a full
     * action.
     */
    public static String getActionPrefix() {
        return "com.zalralix.any.Audio611622.PlaylistManager.";
    }
    
    /**
     * Static so that code outside the service can read the status the service persisted, through
     * any ContextWrapper opening the same preferences file. Returns UNKNOWN when nothing has been
     * stored yet; the stored string is always an enum name written by setStatus, so valueOf can
     * map it back.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name is the prefix minus its final dot:
        // "com.zalralix.any.Audio611622.PlaylistManager".
        SharedPreferences sp = cw.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if ( sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * The three predicates below each perform one preferences read and compare it against one or
     * two states.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit() writes synchronously, so the new status is already stored when the broadcast that
     * follows is sent and a receiver calling getStatus sees it.
     */
    private void saveStatusValue(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if ( sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Every status change goes through here so the field and the persisted value stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusValue("STATUS", status);
    }
    
    /**
     * Static, so it outlives a single service instance and is shared with
     * setCurrentPlaylist/getCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns a playlist only if the file opens and its age is within the limit; otherwise returns
     * null with the status explaining why. An age limit of zero or less turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long ageLimitInMilliseconds) {

        Playlist playlist = null;

        pLoader = new Playlist.PlaylistFile();

        if (pLoader != null) {
            try {
                long lModTime;
                long now = System.currentTimeMillis();

                pLoader.open(this, filename);
                
                // open() can mark the loader cancelled or failed without throwing; then null is
                // returned and the status stays as the caller left it (LOADING).
                if (pLoader.isCancelled() || pLoader.hasFailed() ) {
                    return playlist;
                }
                
                lModTime = pLoader.lastModified;
                long ageInMilliseconds = now - lModTime;
                
                // Example with the default limit of 86,400,000 ms: a file modified two hours ago
                // has age 7,200,000 and loads as FRESH; one modified two days ago (172,800,000) is
                // STALE. A modification time in the future gives a negative age and is also STALE
                // unless the limit is off.
                if ( ageLimitInMilliseconds <= 0 || (ageInMilliseconds >= 0 && ageInMilliseconds <= ageLimitInMilliseconds) ) {
                    playlist = pLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before broadcastPlaylistLoaded makes this the
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                    // playlist stays null
                }
                
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        
        // A null or empty filename or a null playlist never reaches the file layer; status becomes
        // ERROR_SAVING and an error broadcast carries the filename as given.
        if ( playlist != null && filename != null && !"".equals(filename) ) {
            setStatus(PlaylistStatus.SAVING);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Create a PlaylistFile instance for the playlist to save
        pLoader = new Playlist.PlaylistFile(playlist);
        
        if ( pLoader == null ) {
            return;
        }
        
        try {
            pLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, since every result is sent through bm.
        bm = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (getActionPrefix()
                    .concat(PlaylistManagerIntentExtras.ACTION_LOAD).equals(action)) {
                // Set before validation, so even a rejected request first passes through LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PlaylistManagerIntentExtras.EXTRA_FILENAME);
                // When the extra is missing the limit is 24 hours; createLoadIntent passes 0,
                // which disables the age check.
                final long ageLimitInMilliseconds = intent.getLongExtra(PlaylistManagerIntentExtras.EXTRA_MAX_AGE_MILLISECS, PlaylistManagerIntentExtras.MAX_PLAYLIST_AGE_MILLISECS);
                if ( filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, ageLimitInMilliseconds);
                // Cancellation wins over the result: even a successfully read playlist is then
                // reported only as CANCELLED_LOADING.
                if ( cancelled || (pLoader != null && pLoader.isCancelled())
                        || (pBuilder != null && pBuilder.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if ( playlist != null ) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // Its status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                    // LOADING when open() failed or was cancelled.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (getActionPrefix()
                    .concat(PlaylistManagerIntentExtras.ACTION_EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // The new playlist keeps the id and name of the current one; with no current
                // playlist there is nothing to expand.
                final Playlist oldPlaylist = currentPlaylist;
                String oldPlaylistId = null;
                if ( oldPlaylist != null ) {
                    oldPlaylistId = oldPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);    
                    return;
                }
                // The defaults are 0, which is not a valid resource id, so callers need to supply
                // all four array ids.
                int filesResId = intent.getIntExtra(PlaylistManagerIntentExtras.EXTRA_FILES_RES_ID, PlaylistManagerIntentExtras.FILES_RESOURCE_ID_DEFAULT);
                int titlesResId = intent.getIntExtra(PlaylistManagerIntentExtras.EXTRA_TITLES_RES_ID, PlaylistManagerIntentExtras.TITLES_RESOURCE_ID_DEFAULT);
                int descsResId = intent.getIntExtra(PlaylistManagerIntentExtras.EXTRA_DESCRIPTIONS_RES_ID, PlaylistManagerIntentExtras.DESCRIPTIONS_RESOURCE_ID_DEFAULT);
                int trackTypeResId = intent.getIntExtra(PlaylistManagerIntentExtras.EXTRA_TRACK_TYPES_RES_ID, PlaylistManagerIntentExtras.TRACK_TYPES_RESOURCE_ID_DEFAULT);
                final String filename = intent.getStringExtra(PlaylistManagerIntentExtras.EXTRA_FILENAME);
                // Example: filename "" gives save false; a missing filename (null) gives save true
                // when the flag is set, and savePlaylist then ends in ERROR_SAVING.
                boolean save = ! "".equals(filename) && intent.getBooleanExtra(PlaylistManagerIntentExtras.EXTRA_SAVE_AFTER_EXPANDING, false);
                if ( cancelled ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                } else if (oldPlaylist != null) {
                    Resources res = getResources();

                    if (res != null) {
                        String files[] = null;
                        String titles[] = null;
                        String desc[] = null;
                        String trackType[] = null;
                        
                        // Kept in a field so a cancel arriving on the main thread can reach the
                        // build in progress.
                        pBuilder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                        if ( pBuilder != null ) {
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            desc = res.getStringArray(descsResId);
                            trackType = res.getStringArray(trackTypeResId);
                            // Passing on some fields from the old playlist to the new one.
                            pBuilder.description = oldPlaylist.description;
                            pBuilder.version  = oldPlaylist.version;
                            pBuilder.category = oldPlaylist.category;
                            pBuilder.source = oldPlaylist.source;
                            newPlaylist = pBuilder.setTracks(
                                    files, titles, 
                                    desc, trackType).build();
                        }
                    }
                }
                // A cancel during the build discards the result and reports CANCELLED_EXPANDING
                // with the old playlist id.
                if ( pBuilder != null && pBuilder.isCancelled() ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
                if ( newPlaylist != null ) {
                    // Order matters: status first, then AudioService, then the broadcast, which
                    // replaces currentPlaylist; an optional save then moves status on to SAVING
                    // and SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Called with the new playlist while currentPlaylist still refers to the old
                    // one; the broadcast below switches currentPlaylist to the new one.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    broadcastPlaylistExpanded(newPlaylist);
                    if ( save ) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else if (getActionPrefix()
                    .concat(PlaylistManagerIntentExtras.ACTION_SAVE).equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current at handling time; with no current playlist
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(PlaylistManagerIntentExtras.EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (getActionPrefix()
                    .concat(PlaylistManagerIntentExtras.ACTION_CANCEL).equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (getActionPrefix()
                    .concat(PlaylistManagerIntentExtras.ACTION_CANCEL).equals(action)) {
                // Never cleared afterwards, so it stays set for the rest of this service instance.
                cancelled = true;
                if (pLoader != null) {
                    pLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (pBuilder != null) {
                    pBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is cancelled unless a save is in progress, so
        // a partly written file is not abandoned by destruction.
        if (status != PlaylistStatus.SAVING && pLoader != null
                && (pLoader.isPending() || pLoader.isRunning())) {
            pLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        
        if (pBuilder != null && (pBuilder.isPending() || pBuilder.isRunning())) {
            pBuilder.cancel();
        }
        
        super.onDestroy();
    }

    /**
     * currentPlaylist is set before sending, so receivers calling getCurrentPlaylist already get
     * the loaded playlist.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if ( playlist != null ) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + PlaylistManagerIntentExtras.BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(PlaylistManagerIntentExtras.EXTRA_FILENAME, filename);
            intent.putExtra(PlaylistManagerIntentExtras.EXTRA_PLAYLIST_ID, playlist.id);
            bm.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + PlaylistManagerIntentExtras.BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only this broadcast and broadcastError carry the status; receivers use it to tell the
        // failure reasons apart.
        intent.putExtra(PlaylistManagerIntentExtras.EXTRA_STATUS, status.name());
        intent.putExtra(PlaylistManagerIntentExtras.EXTRA_FILENAME, filename);
        bm.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist newPlaylist) {
        if ( newPlaylist != null ) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + PlaylistManagerIntentExtras.BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same ordering as for loading: the shared playlist is switched before receivers are
            // told.
            currentPlaylist = newPlaylist;
            intent.putExtra(PlaylistManagerIntentExtras.EXTRA_PLAYLIST_ID, newPlaylist.id);
            bm.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + PlaylistManagerIntentExtras.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PlaylistManagerIntentExtras.EXTRA_FILENAME, filename);
        bm.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must tolerate either
     * extra being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + PlaylistManagerIntentExtras.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PlaylistManagerIntentExtras.EXTRA_STATUS, status.name());
        if ( filename != null ) {
            intent.putExtra(PlaylistManagerIntentExtras.EXTRA_FILENAME, filename);
        }
        if ( playlistId != null ) {
            intent.putExtra(PlaylistManagerIntentExtras.EXTRA_PLAYLIST_ID, playlistId);
        }
        bm.sendBroadcast(intent);
    }

    /**
     * Action and broadcast values are suffixes appended to getActionPrefix(); extra keys use their
     * own EXTRA_BASE namespace instead.
     */
    public static final class PlaylistManagerIntentExtras {

        /*
         * Actions that IntentService can perform.
         */
        public static final String ACTION_LOAD = "action.LOAD";
        public static final String ACTION_EXPAND = "action.EXPAND";
        public static final String ACTION_SAVE = "action.SAVE";
        public static final String ACTION_CANCEL = "action.CANCEL";

        /*
         * Broadcast messages emitted by IntentService
         * on behalf of clients requesting actions
         */
        public static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
        public static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
        public static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
        public static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
        public static final String BROADCAST_ERROR = "broadcast.ERROR";

        /*
         * Intent.extra keys
         */
        public static final String EXTRA_BASE = "com.zalralix.any.PlaylistManager.extra";

        public static final String EXTRA_FILENAME = EXTRA_BASE + ".FILENAME";
        public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".PLAYLIST_ID";
        public static final String EXTRA_STATUS = EXTRA_BASE + ".STATUS";

        public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE
                + ".MAX_AGE_MILLISECS";

        public static final String EXTRA_FILES_RES_ID = EXTRA_BASE
                + ".FILES_RES_ID";
        public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE
                + ".TITLES_RES_ID";
        public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE
                + ".DESCRIPTIONS_RES_ID";

        public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE
                + ".TRACK_TYPES_RES_ID";

        public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE
                + ".SAVE_AFTER_EXPANDING";

        /**
         * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; the load action uses it when the request
         * carries no age limit.
         */
        public static final long MAX_PLAYLIST_AGE_MILLISECS = 1000 * 60 * 60 * 24;

        /**
         * Used as getIntExtra defaults when the expand request omits a resource id.
         */
        private static final int FILES_RESOURCE_ID_DEFAULT = 0;
        private static final int TITLES_RESOURCE_ID_DEFAULT = 0;
        private static final int DESCRIPTIONS_RESOURCE_ID_DEFAULT = 0;
        private static final int TRACK_TYPES_RESOURCE_ID_DEFAULT = 0;
    }
    
    /**
     * Builds an explicit intent aimed at this service; the age limit of 0 means any existing file
     * is loaded regardless of how old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent message = new Intent(Audio611622_PlaylistManager.getActionPrefix()
                .concat(PlaylistManagerIntentExtras.ACTION_LOAD), null,
                context, Audio611622_PlaylistManager.class);
        message.putExtra(PlaylistManagerIntentExtras.EXTRA_FILENAME, filename);
        message.putExtra(PlaylistManagerIntentExtras.EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return message;
    }

}
