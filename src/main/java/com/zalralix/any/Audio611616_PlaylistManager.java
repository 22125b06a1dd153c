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
 * IntentService runs queued intents one at a time on a worker thread, while onStartCommand runs on
 * the main thread as each intent arrives. Status is mirrored into shared preferences so the static
 * getters can read it from any context.
 */
public class Audio611616_PlaylistManager extends IntentService {
	
	// Playlist currently in use.
	static private Playlist currentPlaylist;
	// Playlist object currently being expanded.
	private volatile Playlist.PlaylistBuilder expander;
	// Playlist file currently being loaded from or saved to disk.
	private volatile Playlist.PlaylistFile loader;
	// Status of the Playlist which is currently loading, expanding or saving.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Set once a cancel request has been received.
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Creates an intent that, when fired, will load a playlist from disk.
	 * 
	 * @param context The context to use for creation of the intent.
	 * @param filename Name of the file to load.
	 * @return The intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Max age 0 turns off the age check. An intent without this extra gets the one-day default
		// in onHandleIntent.
		Intent i = new Intent(ACTION_LOAD, null, context, Audio611616_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	public Audio611616_PlaylistManager() {
		super("Audio611616_PlaylistManager");
	}
	
	/**
	 * Attemts to load a Playlist from disk.
	 *
	 * @param filename
	 *            The file to load the Playlist from.
	 * @param maxAgeMillisecs
	 *            Maximum age, in milliseconds, of a playlist file. 0 if the age doesn't matter.
	 * @return The loaded Playlist, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel
		// or failure the status is left as the caller set it, so the caller's cancellation check
		// decides the outcome.
		Playlist playlist = null;
		// Create a new playlist file instance.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Needed for playlist age calculation.
				long now = System.currentTimeMillis();
				// Attempt to load from disk.
				loader.open(this, filename);
				// Continue only if loading was neither cancelled nor failed.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// How old is this playlist file?
					long ageMillisecs = now - loader.lastModified;
					// If a time limit for playlist age was set, and the age of this playlist file doesn't fit that limit,
					// then return a stale message.
					if (maxAgeMillisecs > 0 && (ageMillisecs<0 || ageMillisecs>maxAgeMillisecs)) {
						// A negative age, meaning a timestamp in the future, also counts as stale.
						// For example, with a limit of 86400000 and a file written 25 hours ago,
						// the age is 90000000, so the file is stale.
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// Playlist file is within its age limit, get the Playlist.
					playlist = loader.getPlaylist(this);
					// FRESH is set before AudioService is told, so anything it triggers reads the
					// new status.
					setStatus(PlaylistStatus.FRESH);
					// Hand the loaded playlist to the audio service.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException catch: FileNotFoundException is a
				// subclass of it, and the reverse order does not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Saves a playlist to disk.
	 *
	 * @param playlist The playlist
	 * @param filename The filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null filename fails at once with ERROR_SAVING. The error broadcast then
		// carries no filename when it is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Now we start the time consuming process of saving the list to disk.
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for writing. onDestroy does not mark it cancelled while
			// the status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sets the status (variable, and shared preferences). 
	 * 
	 * @param newValue New value for status.
	 */
	private void setStatus(PlaylistStatus newValue) {
		// The field and the preference change together. broadcastError reads this field, so
		// setStatus must come before it.
		status = newValue;
		putStatusPref(STATUS, status);
	}
	
	/**
	 * Broadcasts info about a Playlist get saved to disk.
	 *
	 * @param filename
	 *            The filename where the Playlist was saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Updates a String preference associated with the manager.
	 * 
	 * @param key The key under which preference is stored.
	 * @param value The new value for the preference.
	 */
	private void putStatusPref(String key, PlaylistStatus value) {
		// commit() writes synchronously, so getStatus sees the new value as soon as this returns.
		SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref!=null) {
			// Gets a SharedPreferences.Editor instance.
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor!=null) {
				// Updates our status.
				editor.putString(key, value.name());
				// Writes changes.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts info about an error that ocurred on the manager.
	 * 
	 * @param filename
	 *            The name of the file related to the error, or null if not available.
	 * @param identifier
	 *            The id of the playlist related to the error, or null if not available.
	 */
	private void broadcastError(String filename, String identifier) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was set last, so callers set the error status first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (identifier != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, identifier);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Retrieves the status of the PlaylistManager service.
	 * 
	 * @return PlaylistStatus value corresponding to the status, or UNKNOWN on failure.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// valueOf throws if the stored name matches no PlaylistStatus constant, for example after
		// a constant is renamed.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref!=null && sharedPref.contains(STATUS)) {
			String s = sharedPref.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}
	
	/**
	 * Generates a generic package prefix to identify this class.
	 * 
	 * @return Generic prefix.
	 */
	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}
	
	
	/**
	 * Registers an internal Playlist object which contains the playlist currently in use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Saves the new playlist in memory.
		currentPlaylist = playlist;
	}

	/**
	 * Retrieves an internal Playlist object which contains the playlist currently in use.
	 * 
	 * @return The Playlist object, or null if unavailable.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Checks if the playlist manager is busy expanding a playlist.
	 * 
	 * @return True if the manager is expanding a playlist, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status, so this stays true if the process ends mid-expansion until
		// the next setStatus.
		return (getStatus(contextWrapper)==PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if the playlist manager is busy loading or expanding a playlist.
	 * 
	 * @return True if the manager is loading or expanding a playlist, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Checks if the playlist manager is busy saving or expanding a playlist.
	 * 
	 * @return True if the manager is saving or expanding a playlist, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is writing, not loading, so it is not marked cancelled. Only a
		// running or pending expansion is stopped.
		if (status != PlaylistStatus.SAVING) {
			// Canceling playlist loading.
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		// Canceling playlist expansion.
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the filename is checked, so an empty name overwrites
				// it with ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Now we start the time consuming process of reading the list from disk.
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Canceled event may have fired after loading of the playlist ends and before broadcasting. 
		        if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
		        	// Even a fully loaded playlist is discarded here: currentPlaylist keeps its
		        	// old value and only the error is broadcast.
		        	setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
		        }
				// The broadcast status tells why: STALE, NOT_FOUND, ERROR_LOADING, or still
				// LOADING when the loader failed.
				if (playlist == null) {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
					return;
				}
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast so receivers calling
					// getCurrentPlaylist get the new one.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion works on currentPlaylist, so a load or setCurrentPlaylist must come
				// first.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Retrieve info about the playlist.
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String identifier = oldPlaylist.id;
				
				// Retrieve extra info from the intent.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename passes this test, and
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				// Now we start the time consuming process of calculating track locations.
				Playlist newPlaylist = null;
				// cancelled is never reset, so after a cancel every later expand on this instance
				// stops here.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, identifier);
					return;
				} else if (oldPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// A fresh builder each time, keeping the old id and name so the expanded
						// playlist keeps its identity.
						expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
						if (expander!=null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.location = oldPlaylist.location;
							expander.cover = oldPlaylist.cover;
							expander.description = oldPlaylist.description;
							expander.mode = oldPlaylist.mode;
							newPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Canceled event may have fired after expansion of the playlist ends and before broadcasting. 
		        if (expander!=null && expander.isCancelled()) {
		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, identifier);
					return;
				}
		        
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the new playlist, before currentPlaylist is replaced
					// below.
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					if (saveAfterExpanding) {
						// Saves the expanded playlist, the same object now held in
						// currentPlaylist.
						savePlaylist(newPlaylist,intent.getStringExtra(EXTRA_FILENAME));
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, identifier);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or filename is
				// missing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here because onHandleIntent would reach it only after the current
			// work ends. The flags let the running load or expansion see it.
			if (ACTION_CANCEL.equals(action)) { 
				cancelled = true;
				if (loader!=null) {
					loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (expander!=null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		// The super call queues the intent. A cancel intent therefore also reaches onHandleIntent
		// later, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}


	/** Prefix for actions and broadcasts of the manager. */
	private static final String 	PACKAGE_PREFIX 										= "com.zalralix.any.Audio611616.PlaylistManager.";
	/** Prefix for extras of the manager. */
	private static final String 	EXTRA_PREFIX 										= "com.zalralix.any.PlaylistManager.";
	/** Name of the shared preferences file holding the manager status. */
	private static final String 	PREFS_NAME 											= "com.zalralix.any.Audio611616.PlaylistManager";
	/** Actions on the manager. */
	public static final String 		ACTION_LOAD 										= PACKAGE_PREFIX + "action.LOAD";
	public static final String 		ACTION_EXPAND 										= PACKAGE_PREFIX + "action.EXPAND";
	public static final String 		ACTION_SAVE 										= PACKAGE_PREFIX + "action.SAVE";
	public static final String 		ACTION_CANCEL 										= PACKAGE_PREFIX + "action.CANCEL";
	/** Extras a client can send or will receive. */
	public static final String 		EXTRA_FILENAME 										= EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Read with getLongExtra, so an int stored under this key is ignored and the one-day default
	 * applies.
	 */
	public static final String 		EXTRA_MAX_AGE_MILLISECS								= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String 		EXTRA_PLAYLIST_ID 									= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String 		EXTRA_FILES_RES_ID 									= EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String 		EXTRA_TITLES_RES_ID 								= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String 		EXTRA_DESCRIPTIONS_RES_ID 							= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String 		EXTRA_TRACK_TYPES_RES_ID 							= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String 		EXTRA_STATUS 										= EXTRA_PREFIX + "extra.STATUS";
	public static final String 		EXTRA_SAVE_AFTER_EXPANDING 							= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/** Actions the manager will broadcast. */
	public static final String 		BROADCAST_PLAYLIST_LOADED 							= PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String 		BROADCAST_PLAYLIST_NOT_LOADED						= PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String 		BROADCAST_PLAYLIST_SAVED 							= PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String 		BROADCAST_PLAYLIST_EXPANDED 						= PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String 		BROADCAST_ERROR 									= PACKAGE_PREFIX + "broadcast.ERROR";
	/** Manager status keys. */
	private static final String 	STATUS 												= "STATUS";

}
