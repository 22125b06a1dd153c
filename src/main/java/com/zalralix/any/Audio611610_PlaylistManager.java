/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static helpers can answer from any
 * Context without a service instance. The playlist that was loaded or expanded is kept in the
 * static currentPlaylist, which EXPAND and SAVE read, so one of those or setCurrentPlaylist must
 * come first. Cancel requests act at once in onStartCommand on the main thread, by flagging the
 * running loader or expander, which the worker checks after loading and after expanding.
 */
package com.zalralix.any;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
* An {@link IntentService} subclass for handling asynchronous task requests in
* a service on a separate handler thread.
*/
public class Audio611610_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.zalralix.any.Audio611610.PlaylistManager.";
    private static final String PREFS_TAG = "com.zalralix.any.Audio611610.PlaylistManager";
    private static final String PLAYLIST_MANAGER_BROADCAST_ACTION_PREFIX = "com.zalralix.any.Audio611610.PlaylistManager.broadcast.";

    public static final String ACTION_LOAD = "com.zalralix.any.Audio611610.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.zalralix.any.Audio611610.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.zalralix.any.Audio611610.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.zalralix.any.Audio611610.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = PLAYLIST_MANAGER_BROADCAST_ACTION_PREFIX + "ERROR";

    public static final String EXTRA_FILENAME = "com.zalralix.any.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.zalralix.any.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.zalralix.any.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.zalralix.any.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.zalralix.any.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.zalralix.any.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalralix.any.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalralix.any.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalralix.any.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with package code through the
     * setter and getter; the broadcast helpers replace it before they notify receivers.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel request on the main thread and read by the worker; nothing in this class
     * resets it.
     */
    private volatile boolean cancelled;

    /**
     * Holds the file object for a load and is reused for a save, so onDestroy uses status to tell
     * which of the two is running.
     */
    private volatile Playlist.PlaylistFile loader;

    private volatile Playlist.PlaylistBuilder expander;

    private LocalBroadcastManager broadcastManager;

    public Audio611610_PlaylistManager ( ) {
        super( "Audio611610_PlaylistManager" );
    }

    public static String getActionPrefix () {
        return ACTION_PREFIX;
    }

    static PlaylistStatus getStatus (final ContextWrapper context) {

        PlaylistStatus r = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file that saveStatus writes, so the value reflects the last
        // setStatus call made by any service instance.
        final SharedPreferences p = context.getSharedPreferences( PREFS_TAG , Context.MODE_PRIVATE );

        if ((p != null) && (p.contains( KEY_STATUS )))
            r = PlaylistStatus.valueOf( p.getString( KEY_STATUS , r.name() ) );

        return r;

    }

    static boolean isLoadingOrExpanding (final ContextWrapper context) {

        final PlaylistStatus status =
                getStatus( context );

        return ((status == PlaylistStatus.LOADING) ||
                        (status == PlaylistStatus.EXPANDING));

    }

    static boolean isExpanding (final ContextWrapper context) {
        return (getStatus( context ) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding (final ContextWrapper context) {

        final PlaylistStatus status =
                getStatus( context );

        return ((status == PlaylistStatus.SAVING) ||
                        (status == PlaylistStatus.EXPANDING));

    }

	/*
	 * Creates an intent that loads the given playlist file without an age
	 * limit.
	 */

    static Intent createLoadIntent (final Context context,
                                    final String filename) {

        final Intent intent = new Intent( ACTION_LOAD , null , context , Audio611610_PlaylistManager.class );

        intent.putExtra( EXTRA_FILENAME , filename );
        // A zero age makes loadPlaylist skip the freshness check. Without this extra,
        // onHandleIntent would use one day as the limit.
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS , 0L );

        return intent;

    }

	static /*package*/ void setCurrentPlaylist (final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static /*package*/ Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    @Override
    public void onCreate () {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy () {

        // A running save is left alone; only a load that is still running or pending is marked
        // cancelled.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                ((loader.isRunning() || loader.isPending())))
            loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;

        if ((expander != null) &&
                (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();

    }

    @Override
    protected void onHandleIntent (final Intent intent) {

        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals( action )) {

            // The status is set before any check, so isLoadingOrExpanding is already true while
            // the filename is being validated.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);

            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);

                broadcastError(filename , null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAge);

            // The cancel flags are checked only after loading ends, so a cancel during the load
            // still reports CANCELLED_LOADING even if a playlist was read.
            if (cancelled ||
                    ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {

                setStatus(PlaylistStatus.CANCELLED_LOADING);

                broadcastError( filename , null );
                return;
            }

            if (playlist != null) {
                broadcastPlaylistLoaded(filename, playlist);
                return;
            }

            // A null result without cancellation leaves the status that loadPlaylist set, such as
            // NOT_FOUND, STALE or ERROR_LOADING, and the broadcast carries it.
            broadcastPlaylistNotLoaded(filename);
            return;
        }

        if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            final Playlist playlist = currentPlaylist;

            if (playlist == null) {

                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, null);

                return;
            }

            Playlist expanded = null;

            // The id is kept apart from the builder so that cancel and error broadcasts can still
            // name the source playlist.
            final String playlistID = playlist.id;

            // Each of the four resource ids defaults to 0 when its extra is missing.
            final int templateFilesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

            final int templateTitlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

            final int templateDescriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

            final int templateTrackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Only an empty filename turns saving off. A null filename still lets the flag be
            // true, and savePlaylist then reports ERROR_SAVING.
            final boolean saveFlag =
                    ((!"".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            if (cancelled) {

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, playlist.id);

                return;

            } else {

                final Resources resources = getResources();

                if (resources != null) {

                    expander =
                            new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                    if (expander != null) {

                        final String[] files =
                                resources.getStringArray(templateFilesResId);

                        final String[] titles =
                                resources.getStringArray(templateTitlesResId);

                        final String[] descriptions =
                                resources.getStringArray(templateDescriptionsResId);

                        final String[] types =
                                resources.getStringArray(templateTrackTypesResId);

                        // The metadata is copied from the source playlist, so the expanded
                        // playlist differs only in the tracks built from the four template arrays.
                        expander.version = playlist.version;
                        expander.flags = playlist.flags;
                        expander.description = playlist.description;
                        expander.tags = playlist.tags;

                        expanded = expander.setTracks(files, titles, descriptions, types).build();

                    }
                }
            }

            // A cancel sent while setTracks or build ran reaches the worker only through the
            // builder's own cancelled state.
            if ((expander != null) && expander.isCancelled()) {

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, playlistID);

                return;
            }

            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist. The broadcast then makes it
                // current, and that is the one saved.
                AudioService.onPlaylistExpanded( expanded );
                broadcastPlaylistExpanded( expanded );
                // Saving runs on the same worker call after the expanded broadcast, so SAVED or
                // ERROR_SAVING follows EXPANDED in the status.
                if (saveFlag) savePlaylist( expanded , filename );

            } else {

                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, playlistID);

            }

            return;

        }

        if (ACTION_SAVE.equals(action)) {

            setStatus(PlaylistStatus.SAVING);

            // The save uses whichever playlist was last made current by a load or expansion; null
            // is rejected by savePlaylist.
            final Playlist playlist = currentPlaylist;

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist( playlist , filename );

            return;

        }

        // cancelling is handled in onStartCommand
        if (ACTION_CANCEL.equals(action)) {
            return;
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // This runs on the main thread before the intent is queued, so it can stop a load or
        // expansion already running on the worker. The cancel intent is still queued by super and
        // then ignored.
        if ((intent != null) && (ACTION_CANCEL.equals( intent.getAction() ))) {

            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;

            if (expander != null)
                expander.cancel();

            stopSelf();

        }

        return (super.onStartCommand( intent , flags , startId ));

    }

	private Playlist loadPlaylist (final String filename, final long maxAge) {

        loader = new Playlist.PlaylistFile();

		if (loader != null) {

			try {

				// The time is taken before opening the file, so a slow open does not add to the
				// computed age.
				final long now =
                    System.currentTimeMillis();

                loader.open( this , filename );

				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
                } else {

					final long lastModified =
                        loader.lastModified;

					if (maxAge > 0) {

                        final long age =
                            (now - lastModified);

						// For example, with the default limit of one day (86,400,000 ms), a file
						// modified two days ago gives an age of 172,800,000 and is stale. A
						// timestamp in the future gives a negative age and is also treated as
						// stale.
						if ((age < 0) || (age > maxAge)) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}

                    final Playlist playlist =
                        loader.getPlaylist( this );

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told before the caller's cancel check and before the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);

                    return playlist;

				}

			} catch (FileNotFoundException e) {

				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return null;
	}

	private void savePlaylist (final Playlist playlist, final String filename) {

		if ((playlist == null) || (filename == null) || ("".equals(filename))) {

			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);

			return;
		}

		// The status is set again here because the expand path calls this method while the status
		// is EXPANDED; it also keeps onDestroy from cancelling the save.
		setStatus( PlaylistStatus.SAVING );

		// The loader field is replaced by a file object that wraps the playlist to be written.
		loader = new Playlist.PlaylistFile( playlist );

		if (loader == null)
			return;

		try {

			loader.save( this, filename );

			setStatus( PlaylistStatus.SAVED );

			broadcastPlaylistSaved( filename );

			return;

		} catch (IOException e) {

			e.printStackTrace();

		}

		setStatus( PlaylistStatus.ERROR_SAVING );

		broadcastError( filename, null );

	}

	private void broadcastPlaylistLoaded (final String filename,	final Playlist playlist) {

		if (playlist == null) return;

		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The playlist is made current before sending, so a receiver that calls getCurrentPlaylist
		// sees the new one.
		currentPlaylist = playlist;

		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded (final Playlist playlist) {

		if (playlist == null) return;

		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		currentPlaylist = playlist;

		intent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded (final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status name that loadPlaylist left, so receivers can tell a missing file
		// from a stale or unreadable one.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved (final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError (final String filename,	final String playlistID) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the specific error or cancel status first, and this broadcast reports that
		// name; the filename and id are added only when they are known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra( EXTRA_FILENAME, filename );
		if (playlistID != null) intent.putExtra( EXTRA_PLAYLIST_ID, playlistID );
		broadcastManager.sendBroadcast(intent);
	}

	private void setStatus (final PlaylistStatus status) {
		this.status = status;
		saveStatus( KEY_STATUS, status );
	}

	private void saveStatus (final String key, final PlaylistStatus status) {

		final SharedPreferences p =
                getSharedPreferences( PREFS_TAG , Context.MODE_PRIVATE );

		if (p != null) {

			final SharedPreferences.Editor editor =
                    p.edit();

			if (editor != null) {
				editor.putString( key , status.name() );
				// commit writes synchronously, so a getStatus call made right after this returns
				// already sees the new value.
				editor.commit();
			}
		}
	}
}
