/*
 * Runs the same scenarios against five IntentService playlist managers under a parameterized
 * Robolectric runner, each row giving a manager class and the Playlist fields its expand step must
 * carry over. Static helpers on the manager are reached by reflection through call(), and intents
 * and broadcast actions are built from a prefix taken from the class name. run() handles one
 * intent on the test thread, and a receiver registered in setUp collects the local broadcasts.
 * Both the manager's current playlist and AudioService.playlist are static, so setUp resets them
 * before every test. Status is also read back from SharedPreferences named by the prefix.
 */
package com.zalralix.any;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.IntentServiceController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Runs each scenario over the five PlaylistManager services, through their own intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every extra key is this string plus a suffix such as FILENAME, STATUS or PLAYLIST_ID, and
     * the same keys are used for all five managers.
     */
    private static final String EXTRA = "com.zalralix.any.PlaylistManager.extra.";

    /**
     * Each row makes one run of every test, labelled with the class by "{0}"; the second element
     * is a space-separated field list that the constructor splits.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // The field list names the Playlist fields that expanding must copy unchanged from the
        // current playlist, as checked in expandBuildsTracksFromArraysCopiesMetadataAndSaves.
        return Arrays.asList(new Object[][] {
            {Audio611610_PlaylistManager.class, "version flags description tags"},
            {Audio611616_PlaylistManager.class, "location cover description mode"},
            {Audio611622_PlaylistManager.class, "description version category source"},
            {Audio611625_PlaylistManager.class, "baseUri thumbnailUri description defaultTrackType"},
            {Audio611630_PlaylistManager.class, "author created version modified"},
        });
    }

    private final Class<? extends IntentService> manager;
    private final String prefix;
    private final String[] copiedFields;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp; entries appear only once the main looper is
     * idled.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagerTest(Class<? extends IntentService> manager, String copiedFields) {
        this.manager = manager;
        // For example, Audio611616_PlaylistManager gives
        // "com.zalralix.any.Audio611616.PlaylistManager", so LOAD becomes that prefix plus
        // ".action.LOAD" and the broadcasts end in ".broadcast.PLAYLIST_LOADED" and the like.
        this.prefix = "com.zalralix.any." + manager.getSimpleName().replace("_", ".");
        this.copiedFields = copiedFields.split(" ");
    }

    @Before
    public void setUp() throws Exception {
        // The cast makes the varargs array hold one null instead of the array itself being null,
        // so setCurrentPlaylist is invoked with a null playlist.
        call("setCurrentPlaylist", (Object) null);
        // The tests check this slot with assertSame after a load or expand, so a leftover playlist
        // must not carry into the next test.
        AudioService.playlist = null;
        // Intent categories must all be present in the filter, so adding DEFAULT still matches
        // broadcasts that carry that category.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these five actions under this manager's prefix are collected; broadcasts from the
        // other managers are not.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + ".broadcast." + b);
        }
        // LocalBroadcastManager delivers through the main looper, which is why run() idles it
        // before reading the list.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * The first declared method with a matching name is used, whatever its parameter types, and it
     * is invoked with a null receiver, so it must be static; setAccessible lets private helpers be
     * called. A name the manager lacks throws NoSuchMethodException and fails the test.
     */
    private Object call(String method, Object... args) throws Exception {
        for (Method m : manager.getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * The intent is explicit, naming the manager class as its component, and always carries a
     * FILENAME extra, which may be null.
     */
    private Intent intent(String action, String filename) {
        return new Intent(prefix + ".action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * The four resource arrays supply the track files, titles, descriptions and types, and
     * SAVE_AFTER_EXPANDING asks for the expanded playlist to be saved under the given filename.
     */
    private Intent expandIntent(String filename) {
        return intent("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs one intent as the host does, and returns the last broadcast it sent. */
    private Intent run(Intent intent) {
        // Clearing first means the broadcast returned is one sent while handling this intent.
        broadcasts.clear();
        // create() and handleIntent() run the service's work synchronously on the test thread.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // If no broadcast arrived, get(-1) throws and the test fails.
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * version 3, flags 5, created 1000 and modified 2000 are fixed, and each named string field
     * gets "<name>-value", such as "author-value", so a copied field can be told apart from any
     * other.
     */
    private Playlist sample() {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("id-1", "Sounds");
        b.version = 3;
        b.flags = 5;
        b.created = 1000L;
        b.modified = 2000L;
        // The fields are looked up on Playlist and set on the builder; a missing field turns into
        // an AssertionError.
        for (String f : "description tags location cover mode category source baseUri thumbnailUri defaultTrackType author".split(" ")) {
            try {
                Playlist.class.getDeclaredField(f).set(b, f + "-value");
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        return b.setTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
                new String[] {"first", "second"}, new String[] {"audio/mpeg", "audio/mpeg"}).build();
    }

    /**
     * Checks both the action suffix and that the STATUS extra holds the enum constant's name.
     */
    private void assertStatus(PlaylistStatus expected, Intent broadcast, String action) {
        assertEquals(prefix + ".broadcast." + action, broadcast.getAction());
        assertEquals(expected.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadOfSavedFileIsFreshAndHandsThePlaylistOn() throws Exception {
        // Writes the sample with PlaylistFile, then loads it through the manager's own
        // createLoadIntent, so the saved form must round-trip every field checked below.
        new Playlist.PlaylistFile(sample()).save(app, "saved.list");

        Intent loaded = run((Intent) call("createLoadIntent", app, "saved.list"));

        assertEquals(prefix + ".broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("saved.list", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("id-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = (Playlist) call("getCurrentPlaylist");
        assertEquals("Sounds", current.name);
        assertEquals(3, current.version);
        assertEquals(2000L, current.modified);
        assertEquals("author-value", current.author);
        assertEquals(2, current.tracks.size());
        assertEquals("b.mp3", current.tracks.get(1).location);
        assertEquals("second", current.tracks.get(1).description);
        assertSame(current, AudioService.playlist);
    }

    @Test
    public void loadReportsStaleMissingAndEmptyName() throws Exception {
        new Playlist.PlaylistFile(sample()).save(app, "old.list");
        // The file is dated two days back and the limit is 86400000 ms, one day, so 2 days > 1 day
        // gives STALE.
        app.getFileStreamPath("old.list").setLastModified(System.currentTimeMillis() - 2 * 86400000L);

        assertStatus(PlaylistStatus.STALE, run(intent("LOAD", "old.list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L)), "PLAYLIST_NOT_LOADED");
        // A missing file and a stale one both end in PLAYLIST_NOT_LOADED, while an empty name ends
        // in an ERROR broadcast; none of the three sets a current playlist.
        assertStatus(PlaylistStatus.NOT_FOUND, run(intent("LOAD", "missing.list")), "PLAYLIST_NOT_LOADED");
        assertStatus(PlaylistStatus.ERROR_LOADING, run(intent("LOAD", "")), "ERROR");
        assertNull(call("getCurrentPlaylist"));
    }

    @Test
    public void expandBuildsTracksFromArraysCopiesMetadataAndSaves() throws Exception {
        // setUp left no current playlist, so there is nothing to expand and ERROR_EXPANDING is
        // sent.
        assertStatus(PlaylistStatus.ERROR_EXPANDING, run(expandIntent("expanded.list")), "ERROR");

        Playlist original = sample();
        call("setCurrentPlaylist", original);
        // run() would keep only the last broadcast, but here two are expected in order,
        // PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
        broadcasts.clear();
        Robolectric.buildIntentService(manager, expandIntent("expanded.list")).create().handleIntent();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(prefix + ".broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(prefix + ".broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        Playlist expanded = (Playlist) call("getCurrentPlaylist");
        assertEquals("id-1", expanded.id);
        assertEquals("id-1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The expanded tracks come one per entry of the resource arrays, and the last entry
        // carries the values checked below.
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        assertEquals(files.length, expanded.tracks.size());
        AudioItem last = expanded.tracks.get(files.length - 1);
        assertEquals(files[files.length - 1], last.location);
        assertEquals("Radio", last.title);
        assertEquals("A stream listed in an M3U playlist", last.description);
        assertEquals("audio/x-mpegurl", last.type);
        // The field name is the assertion message, so a failure names the field that was not
        // copied.
        for (String f : copiedFields) {
            assertEquals(f, Playlist.class.getDeclaredField(f).get(original), Playlist.class.getDeclaredField(f).get(expanded));
        }
        assertSame(expanded, AudioService.playlist);

        // Clearing the current playlist and loading the file again shows that the save after
        // expanding wrote the expanded tracks.
        call("setCurrentPlaylist", (Object) null);
        run((Intent) call("createLoadIntent", app, "expanded.list"));
        assertEquals(files.length, ((Playlist) call("getCurrentPlaylist")).tracks.size());
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrFails() throws Exception {
        // With no current playlist the save fails, and with a playlist but a null filename it
        // fails too.
        assertStatus(PlaylistStatus.ERROR_SAVING, run(intent("SAVE", "out.list")), "ERROR");

        call("setCurrentPlaylist", sample());
        assertStatus(PlaylistStatus.ERROR_SAVING, run(intent("SAVE", null)), "ERROR");
        assertEquals(prefix + ".broadcast.PLAYLIST_SAVED", run(intent("SAVE", "out.list")).getAction());

        // The written file is read back with PlaylistFile directly, outside the manager.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.open(app, "out.list");
        assertEquals("id-1", file.getPlaylist(app).id);
    }

    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        new Playlist.PlaylistFile(sample()).save(app, "saved.list");
        call("setCurrentPlaylist", sample());

        // The same cancel check is run once for a load intent and once for an expand intent.
        for (Intent work : new Intent[] {(Intent) call("createLoadIntent", app, "saved.list"), expandIntent("x.list")}) {
            broadcasts.clear();
            IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, work).create();
            // The CANCEL intent goes through onStartCommand before handleIntent runs the queued
            // work, so the work starts already cancelled.
            controller.get().onStartCommand(intent("CANCEL", null), 0, 1);
            controller.handleIntent();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            // createLoadIntent's action ends in LOAD and expandIntent's in EXPAND.
            boolean load = work.getAction().endsWith("LOAD");
            PlaylistStatus cancelled = load ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.CANCELLED_EXPANDING;
            assertStatus(cancelled, broadcasts.get(0), "ERROR");
            assertEquals(1, broadcasts.size());
            // Besides the single ERROR broadcast, the cancelled status is stored under STATUS in
            // preferences named by the prefix.
            assertEquals(cancelled.name(), app.getSharedPreferences(prefix, 0).getString("STATUS", null));
        }
        // The current playlist set before the loop is still in place after both cancelled runs.
        assertEquals("id-1", ((Playlist) call("getCurrentPlaylist")).id);
    }

    @Test
    public void statusHelpersReadTheStoredStatus() throws Exception {
        // Audio611625 names its helpers readStatus and isLoading where the others use getStatus
        // and isLoadingOrExpanding.
        boolean is625 = manager == Audio611625_PlaylistManager.class;
        ContextWrapper context = app;
        // With nothing stored the helpers report UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, call(is625 ? "readStatus" : "getStatus", context));
        for (PlaylistStatus s : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING}) {
            // commit() writes synchronously, so the helper called next reads the new value.
            app.getSharedPreferences(prefix, 0).edit().putString("STATUS", s.name()).commit();
            assertEquals(s, call(is625 ? "readStatus" : "getStatus", context));
            // For LOADING, for example, isExpanding is false, the loading helper is true and
            // isSavingOrExpanding is false.
            assertEquals(s == PlaylistStatus.EXPANDING, call("isExpanding", context));
            assertEquals(s != PlaylistStatus.SAVING, call(is625 ? "isLoading" : "isLoadingOrExpanding", context));
            assertEquals(s != PlaylistStatus.LOADING, call("isSavingOrExpanding", context));
        }
        // A load of a missing file stores NOT_FOUND and sends exactly one broadcast.
        run(intent("LOAD", "missing.list"));
        assertEquals(PlaylistStatus.NOT_FOUND, call(is625 ? "readStatus" : "getStatus", context));
        assertFalse((Boolean) call("isExpanding", context));
        assertTrue(broadcasts.size() == 1);
        // Audio611630 supplies its preferences name through getPrefsName, and NOT_FOUND must be
        // stored there as well.
        if (manager == Audio611630_PlaylistManager.class) {
            assertEquals(PlaylistStatus.NOT_FOUND.name(), app.getSharedPreferences((String) call("getPrefsName"), 0).getString("STATUS", null));
        }
    }
}
