/*
 * Subclasses supply the playlist manager, the callback factories and the info fields through the
 * abstract methods; this class owns the list, the dialogs and the worker thread. Shared state is
 * tracks, filled by showPlaylist and indexed by list position; selectedItem, the last tapped row;
 * and infoText, which the subclass builds and onPrepareDialog copies into dialog 2. onCreate
 * registers the playlist receiver before it asks the manager to load, and the info action is
 * accepted only once tracks is non-empty.
 */
package com.zalralix.any;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The flow that the five audio screens share. A screen loads its saved playlist through its
 * PlaylistManager, or expands and saves its string arrays when there is none, and lists the
 * tracks. A tapped track is resolved through PlaylistRequest and played on SoundboardService. The
 * info action shows dialog 3 while the track's metadata loads, then dialog 2 with the info text.
 */
public abstract class AudioActivity extends Activity {

    /**
     * Prefix for the extra keys on the EXPAND intent; each key is this plus a name, as in EXTRA +
     * "FILES_RES_ID".
     */
    private static final String EXTRA = "com.zalralix.any.PlaylistManager.extra.";

    /** Text of dialog 2, composed by updateInfoText. */
    String infoText = "";

    /**
     * Kept parallel to the adapter's titles: index i here is row i in the list, which onItemClick
     * relies on.
     */
    private final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Null until a row is tapped, in which case loadTrackInfo falls back to the first track.
     */
    private AudioItem selectedItem;

    private ArrayAdapter<String> adapter;

    /** Prefix of the actions and broadcasts of the screen's PlaylistManager. */
    abstract String getManagerPrefix();

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract PlaylistRequest.PlaylistCallback createTrackCallback(AudioItem item);

    abstract InfoLoadListener createInfoListener(AudioItem item);

    /** The task that shows the info of a track without metadata. */
    abstract Runnable createClearInfoTask(AudioItem item);

    /** The task that reports a failure to get the info. */
    abstract Runnable createInfoErrorTask();

    abstract void updateInfoText();

    abstract boolean isInfoReady();

    /** The message that the track callback kept from a failed request. */
    abstract String getLastErrorMessage();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the not-loaded suffix is tested, so PLAYLIST_LOADED and PLAYLIST_EXPANDED both
            // show whatever playlist is now current.
            if (!intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                showPlaylist(getCurrentPlaylist());
                return;
            }
            // There is no saved playlist: expand the arrays into the current one and save it.
            if (getCurrentPlaylist() == null) {
                // A current playlist is created only when none exists, named by the screen class's
                // simple name and titled with the activity title.
                setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
            }
            // This passes the same file name as onCreate's load request, together with the four
            // array resource IDs; the filter includes PLAYLIST_EXPANDED, and that action goes to
            // showPlaylist above.
            startService(createLoadIntent(getPlaylistFileName())
                    .setAction(getManagerPrefix() + "action.EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        }
    };

    /**
     * Built from the runtime subclass, so for example Audio611610 gives Audio611610.playlist and
     * each screen has its own file.
     */
    String getPlaylistFileName() {
        return getClass().getSimpleName() + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        final ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes tracks directly because showPlaylist fills tracks and the
                // adapter in the same order.
                selectedItem = tracks.get(position);
                requestTrack(selectedItem);
            }
        });
        // Each action is the manager prefix plus broadcast.NAME; for prefix "p." the first one is
        // "p.broadcast.PLAYLIST_LOADED". The default category lets intents that carry it still
        // match.
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
        // Registered before the load request below so the reply broadcast has a receiver;
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(getPlaylistFileName()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void showPlaylist(Playlist playlist) {
        // Both lists are cleared and then refilled in the same order, so row positions stay equal
        // to tracks indices; a null playlist leaves the list empty.
        tracks.clear();
        adapter.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
            for (AudioItem item : tracks) {
                adapter.add(item.title);
            }
        }
    }

    private void requestTrack(AudioItem item) {
        // The subclass callback is bound to this item and keeps its own state; the wrapper below
        // adds only the toast.
        final PlaylistRequest.PlaylistCallback callback = createTrackCallback(item);
        new PlaylistRequest(this, item.location, new PlaylistRequest.PlaylistCallback() {
            @Override
            public void onResult(PlaylistResult result) {
                callback.onResult(result);
            }

            @Override
            public void onError(String message, int code) {
                // The subclass callback runs first, so a message it stores for this error is the
                // one toasted. If getLastErrorMessage returns null, no toast appears.
                callback.onError(message, code);
                if (getLastErrorMessage() != null) {
                    Toast.makeText(AudioActivity.this, getLastErrorMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }).start();
    }

    /** Plays what the request resolved for the item. */
    void onTrackLoaded(AudioItem item, PlaylistResult result) {
        // What gets played is the location the request resolved, while the title comes from the
        // tapped item.
        startService(new Intent("com.zalralix.any.soundboard.action.PLAY", null, this, SoundboardService.class)
                .putExtra(AudioService.EXTRA_LOCATION, result.location)
                .putExtra(AudioService.EXTRA_TITLE, item.title));
    }

    /** Loads the info of the selected track, or of the first one, off the main thread. */
    private void loadTrackInfo() {
        // tracks.get(0) is used only when no row has been tapped; onOptionsItemSelected calls this
        // only when tracks is non-empty, so index 0 exists.
        final AudioItem item = selectedItem != null ? selectedItem : tracks.get(0);
        // The listener is created on the UI thread before the worker starts, so the worker only
        // reads final locals.
        final InfoLoadListener listener = createInfoListener(item);
        // Dialog 3 and the progress view stay up until the task posted back to the UI thread takes
        // them down.
        showDialog(3);
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable task;
                try {
                    // This read runs off the main thread; a null result selects the clear task,
                    // and a non-null one the subclass listener.
                    final TrackInfo info = TrackInfo.read(item);
                    task = info == null ? createClearInfoTask(item) : new Runnable() {
                        @Override
                        public void run() {
                            listener.onInfoLoaded(info);
                        }
                    };
                } catch (RuntimeException e) {
                    // Only RuntimeException is caught. The wrapper hides the progress view first
                    // because the error task itself only removes dialog 3 and toasts.
                    final Runnable error = createInfoErrorTask();
                    task = new Runnable() {
                        @Override
                        public void run() {
                            stopProgressAnimation();
                            error.run();
                        }
                    };
                }
                // Exactly one task is posted per read; all UI work is left to it because this code
                // runs on the worker thread.
                runOnUiThread(task);
            }
        }).start();
    }

    /**
     * Called on the UI thread by the subclass tasks and the error wrapper; it hides the progress
     * view that loadTrackInfo showed.
     */
    void stopProgressAnimation() {
        findViewById(R.id.progress).setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The check comes from the subclass flag, and the tasks call invalidateOptionsMenu so that
        // this runs again after a load.
        menu.findItem(R.id.info).setChecked(isInfoReady());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The empty-list guard keeps loadTrackInfo's tracks.get(0) from failing before any
        // playlist is shown.
        if (item.getItemId() == R.id.info && !tracks.isEmpty()) {
            loadTrackInfo();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The tasks discard dialog 3 with removeDialog, so each info request builds it anew here.
        if (id == 3) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        if (id == 2) {
            // Created once with an empty message; the real text is set in onPrepareDialog on each
            // showDialog(2).
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage("")
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing, which is why infoText must be updated before showDialog(2) is
        // called.
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(infoText);
        }
    }
}
