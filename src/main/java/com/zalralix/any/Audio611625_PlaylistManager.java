/*
 * Loads a playlist file, rebuilds the current playlist's tracks from string-array resources
 * ("expanding"), and saves playlists, one request at a time on the IntentService worker thread,
 * reporting each outcome through local broadcasts. Progress is held in the volatile status field
 * and also written to a private SharedPreferences entry, so the static readStatus helpers can
 * answer from other components. The static currentPlaylist is shared by LOAD, EXPAND and SAVE, so
 * EXPAND and SAVE need a prior successful LOAD, EXPAND or setCurrentPlaylist. CANCEL is handled on
 * the main thread in onStartCommand by flagging the loader and expander the worker is using.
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

public class Audio611625_PlaylistManager extends IntentService {
	/**
	 * Obtained in onCreate and used for every broadcast this service sends.
	 */
	private LocalBroadcastManager broadcastManager;
	// volatile fields may be written to and read by different threads without synchronization
	private volatile Playlist.PlaylistFile playlistLoader;
	/**
	 * Replaced by each EXPAND request; CANCEL and onDestroy cancel it through this reference from
	 * another thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set to true only by CANCEL and never reset here, so every later LOAD or EXPAND handled by
	 * this instance reports a cancelled result until the service is recreated.
	 */
	private volatile boolean cancelled;
	// using SharedPreferences to store the status so that other components know and can react while it's being updated

	private static Playlist currentPlaylist;
	/**
	 * Changed only through setStatus, which also persists it, so it matches the stored value after
	 * each write.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio611625_PlaylistManager() {
		// The name given to super names the worker thread that runs onHandleIntent.
		super(  "Audio611625_PlaylistManager");
	}

	/**
	 * Returns null when the file is missing, unreadable, too old, cancelled or failed. Every case
	 * except cancelled or failed also records a status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist thePlaylist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// Captured before open so the age is measured from the moment loading began, not
				// from when the file finished reading.
				long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// If open left the loader cancelled or failed, nothing is loaded and the status
				// stays as the caller set it.
				if ((!playlistLoader.isCancelled()) &&
						(!playlistLoader.hasFailed())) {
					long fileLastModifiedTimeMillis = playlistLoader.lastModified;
					long ageMillis = currentTimeMillis - fileLastModifiedTimeMillis;
					// A maxAgeMillis of zero or less turns the age check off. With the one-day
					// default (86,400,000 ms), a file modified 90,000,000 ms ago is STALE. A
					// negative age, from a modification time in the future, also counts as STALE
					// unless the check is off.
					if (maxAgeMillis <= 0 || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
						thePlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Runs on the worker thread and before the PLAYLIST_LOADED broadcast goes
						// out.
						AudioService.onPlaylistLoaded(thePlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch(FileNotFoundException fex) {
				// FileNotFoundException is a subclass of IOException, so this catch has to stay
				// ahead of the general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return thePlaylist;
	}

	/**
	 * Action strings start with this prefix. Extra keys use
	 * "com.zalralix.any.PlaylistManager.extra." without the Audio611625 segment.
	 */
	public static String getActionPrefix() {
		return "com.zalralix.any.Audio611625.PlaylistManager.";
	}

	static Intent createLoadIntent(Context packageContext,
										   String filename) {
		// An explicit intent aimed at this service. The zero max age below means a file of any age
		// is accepted.
		Intent loadIntent = new Intent("com.zalralix.any.Audio611625.PlaylistManager.action.LOAD", null, packageContext, Audio611625_PlaylistManager.class);
		loadIntent.putExtra("com.zalralix.any.PlaylistManager.extra.FILENAME", filename);
 		loadIntent.putExtra("com.zalralix.any.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		// EXPANDING counts as loading here as well, so callers treat an expansion as still
		// loading.
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus thePlaylistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences service_settings = contextWrapper.getSharedPreferences("com.zalralix.any.Audio611625.PlaylistManager", Context.MODE_PRIVATE);
		if ((service_settings != null) && (service_settings.contains("STATUS"))) {
			// Stored values come only from writeStatus as enum names; valueOf throws
			// IllegalArgumentException for any string that is not a constant name.
			thePlaylistStatus = PlaylistStatus.valueOf(service_settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return thePlaylistStatus;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so a CANCEL can reach a loader or
		// expander while the worker thread is still busy with it. The intent is still passed to
		// super and queued, where it later arrives in onHandleIntent and does nothing.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.zalralix.any.Audio611625.PlaylistManager.action.CANCEL".equals(action)) {
				// stop trying to load/expand the playlist
				cancelled = true;
				if (playlistLoader != null) {
					// The loader is cancelled by setting its state field directly; the expander
					// has a cancel method.
					playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.zalralix.any.Audio611625.PlaylistManager.action.LOAD".equals(action)) {
				// Readers see LOADING while the file opens. loadPlaylist replaces it with FRESH,
				// STALE, NOT_FOUND or ERROR_LOADING, but leaves LOADING if the loader ends up
				// cancelled or failed without throwing.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.zalralix.any.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sends 0.
				final long maxAgeMillis = intent.getLongExtra("com.zalralix.any.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist thePlaylist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading because a CANCEL may have arrived on the main thread
					// during the load. A cancelled expander left over from an earlier EXPAND also
					// blocks the result.
					if ((!cancelled) &&
							((playlistLoader == null) || (!playlistLoader.isCancelled())) &&
							((playlistExpander == null) || (!playlistExpander.isCancelled()))) {
						if (thePlaylist != null) {
							Intent completeIntent = new Intent();
							completeIntent.setAction("com.zalralix.any.Audio611625.PlaylistManager.broadcast.PLAYLIST_LOADED");
							completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a load that succeeded and was not
							// cancelled.
							currentPlaylist = thePlaylist;
							completeIntent.putExtra("com.zalralix.any.PlaylistManager.extra.FILENAME", filename);
							completeIntent.putExtra("com.zalralix.any.PlaylistManager.extra.PLAYLIST_ID", thePlaylist.id);
							broadcastManager.sendBroadcast(completeIntent);
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.zalralix.any.Audio611625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason, for example STALE or NOT_FOUND, or LOADING when
							// the loader failed without an exception.
							notLoadedIntent.putExtra("com.zalralix.any.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.zalralix.any.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.zalralix.any.Audio611625.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist thePlaylist = null;
				// Works from a local snapshot, so a concurrent setCurrentPlaylist cannot swap the
				// source partway through the build.
				Playlist orig_playlist = currentPlaylist;
				if (orig_playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlist_id = orig_playlist.id;
				int files_res_id = intent.getIntExtra("com.zalralix.any.PlaylistManager.extra.FILES_RES_ID", 0);
				int titles_res_id = intent.getIntExtra("com.zalralix.any.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptions_res_id = intent.getIntExtra("com.zalralix.any.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int track_types_res_id = intent.getIntExtra("com.zalralix.any.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.zalralix.any.PlaylistManager.extra.FILENAME");
				// Saving happens only when the flag is true and the filename is not the empty
				// string.
				boolean save_after_expanding = ((!"".equals(filename)) && intent.getBooleanExtra("com.zalralix.any.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
					return;
				} else {
					// use most of the info from the current playlist
					Resources theResources = getResources();
					if (theResources != null) {
						// The new builder keeps the original id and name, and the copied fields
						// below keep URIs, description and default track type; only the track
						// arrays come from resources.
						playlistExpander = new Playlist.PlaylistBuilder(orig_playlist.id, orig_playlist.name);
						if (playlistExpander != null) {
							String[] files = theResources.getStringArray(files_res_id);
							String[] titles = theResources.getStringArray(titles_res_id);
							String[] descriptions = theResources.getStringArray(descriptions_res_id);
							String[] track_types = theResources.getStringArray(track_types_res_id);
							playlistExpander.baseUri = orig_playlist.baseUri;
							playlistExpander.thumbnailUri = orig_playlist.thumbnailUri;
							playlistExpander.description = orig_playlist.description;
							playlistExpander.defaultTrackType = orig_playlist.defaultTrackType;
							thePlaylist = playlistExpander.setTracks(files, titles, descriptions, track_types).build();
						}
					}
				}
				// Cancellation of the expander takes priority even when a playlist was built.
				if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
				} else if (thePlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist. currentPlaylist is switched to it just
					// below.
					AudioService.onPlaylistExpanded(thePlaylist);
					if (thePlaylist != null) {
						Intent completeIntent = new Intent();
						completeIntent.setAction("com.zalralix.any.Audio611625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes current only after AudioService has
						// received it.
						currentPlaylist = thePlaylist;
						completeIntent.putExtra("com.zalralix.any.PlaylistManager.extra.PLAYLIST_ID", thePlaylist.id);
						broadcastManager.sendBroadcast(completeIntent);
					}
					// Saving follows the EXPANDED broadcast, and savePlaylist then sets SAVING and
					// SAVED or ERROR_SAVING itself.
					if (save_after_expanding) {
						savePlaylist(thePlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_id);
				}
			} else if ("com.zalralix.any.Audio611625.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.zalralix.any.PlaylistManager.extra.FILENAME");
				// A null currentPlaylist or an empty filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.zalralix.any.Audio611625.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while status is SAVING, so a save in progress is not cancelled
		// when the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending()  || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Updates memory and storage together, so the field and readStatus agree.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus("STATUS", status);
	}

    /**
     * STATUS carries the current field value, so each caller sets the failure status before
     * calling this.
     */
    private void broadcastError(String failedFilename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.zalralix.any.Audio611625.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.zalralix.any.PlaylistManager.extra.STATUS", status.name());
        if (failedFilename != null) {
            errorIntent.putExtra("com.zalralix.any.PlaylistManager.extra.FILENAME", failedFilename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.zalralix.any.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

	private void savePlaylist(Playlist thePlaylist, String filename) {
		// This local hides the field and stays ERROR_SAVING unless the save succeeds.
		PlaylistStatus status = PlaylistStatus.ERROR_SAVING;
		if ((thePlaylist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// playlistLoader now points at a saving file object; the SAVING status keeps onDestroy
			// from cancelling it.
			playlistLoader = new Playlist.PlaylistFile(thePlaylist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					status = PlaylistStatus.SAVED;
					setStatus(status);
					Intent completeIntent = new Intent();
					completeIntent.setAction("com.zalralix.any.Audio611625.PlaylistManager.broadcast.PLAYLIST_SAVED");
					completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
					completeIntent.putExtra("com.zalralix.any.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(completeIntent);
					// Returning here skips the error path below.
					return;
				} catch (IOException ioex) {
					ioex.printStackTrace();
				}
			}
		}
		setStatus(status);
		broadcastError(filename, null);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences service_settings = getSharedPreferences("com.zalralix.any.Audio611625.PlaylistManager", Context.MODE_PRIVATE);
		if (service_settings != null) {
			SharedPreferences.Editor service_settings_editor = service_settings.edit();
			if (service_settings_editor != null) {
				service_settings_editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus made right after this call sees the
				// new value.
				service_settings_editor.commit();
			}
		}
	}

	/**
	 * The playlist set here is what the next EXPAND or SAVE request works from.
	 */
	static void setCurrentPlaylist(Playlist thePlaylist) {
		// do not access currentPlaylist outside of this class, use getters and setters
		currentPlaylist = thePlaylist;
	}

	static Playlist getCurrentPlaylist() {
		// do not access currentPlaylist outside of this class, use getters and setters
		return currentPlaylist;
	}
}
