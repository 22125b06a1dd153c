/*
 * Robolectric tests that run once for each of five screen classes. Each test writes the screen's
 * saved playlist file, named after the screen's simple name, or leaves it out, then launches the
 * activity and runs the host. StartExample.runHost handles the started services and the main
 * looper and returns the play requests, which build up in played. A local HttpServer serves an m3u
 * with entries, a pls and an m3u with none, so a tap on a track runs PlaylistRequest from end to
 * end.
 */
package com.zalralix.any;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/** Runs each screen from its launch, doing the host's part: the started services and the main looper. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {Audio611610.class}, {Audio611616.class}, {Audio611622.class}, {Audio611625.class}, {Audio611630.class},
        });
    }

    private final Class<? extends AudioActivity> screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> played = new ArrayList<>();
    private HttpServer server;
    private String base;

    public AudioScreenTest(Class<? extends AudioActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // list.m3u skips its # lines and resolves one.mp3 to base/one.mp3. list.pls yields its
        // absolute File1 URL. empty.m3u has no entry and gives the empty message. /missing.m3u has
        // no context, so the server answers 404 and the read fails with the unreadable message.
        serve("/list.m3u", "#EXTM3U\n#EXTINF:1,One\none.mp3\ntwo.mp3\n");
        serve("/list.pls", "[playlist]\nFile1=http://127.0.0.1/first.ogg\nTitle1=First\n");
        serve("/empty.m3u", "#EXTM3U\n");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The method is looked up with getDeclaredMethod, so each screen class must declare
        // setCurrentPlaylist itself; it is called with null before each test.
        screen.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(screen.newInstance(), (Object) null);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private void runHost() throws Exception {
        played.addAll(StartExample.runHost());
    }

    /**
     * Waits up to 300 rounds of 10 ms, with a host run in each; the final assertTrue fails the
     * test if done never holds.
     */
    private void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(10);
            runHost();
        }
        assertTrue(done.call());
    }

    private AudioActivity launch() throws Exception {
        AudioActivity activity = Robolectric.buildActivity(screen).setup().get();
        runHost();
        return activity;
    }

    private List<String> titles(AudioActivity activity) {
        ListView list = activity.findViewById(R.id.list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add((String) list.getItemAtPosition(i));
        }
        return titles;
    }

    /**
     * Tracks get the titles T0, T1 and so on from their index and are saved under the screen's
     * file name, replacing what an earlier launch wrote. They are added to tracks directly, so
     * setTracks is not used.
     */
    private void saveTracks(String... locations) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("saved", "Saved");
        for (String location : locations) {
            builder.tracks.add(new AudioItem(location, "T" + builder.tracks.size(), "D", "audio/mpeg"));
        }
        new Playlist.PlaylistFile(builder.build()).save(app, screen.getSimpleName() + ".playlist");
    }

    @Test
    public void opensItsSavedPlaylistOrExpandsAndSavesTheArrays() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The launcher label is the class name with a space after Audio: Audio611610 must be
        // labelled Audio 611610.
        assertTrue(app.getPackageManager().queryIntentActivities(launcher, 0).stream().anyMatch(r -> r.activityInfo.name.equals(screen.getName())
                && r.loadLabel(app.getPackageManager()).toString().equals(screen.getSimpleName().replace("Audio", "Audio "))));
        // With no saved file, the first launch shows the titles array and writes the file. After
        // saveTracks replaces that file, the next launch shows T0 and T1.
        List<String> arrayTitles = Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles));
        assertEquals(arrayTitles, titles(launch()));
        assertTrue(app.getFileStreamPath(screen.getSimpleName() + ".playlist").exists());

        saveTracks("a.mp3", "b.mp3");
        assertEquals(Arrays.asList("T0", "T1"), titles(launch()));
    }

    @Test
    public void tappingATrackResolvesItAndPlaysIt() throws Exception {
        saveTracks(base + "/list.m3u", base + "/list.pls", base + "/plain.mp3", base + "/empty.m3u", base + "/missing.m3u");
        AudioActivity activity = launch();
        ListView list = activity.findViewById(R.id.list);
        // Only the first three tracks resolve. played is cleared before each tap, so played.get(0)
        // is that tap's play request.
        String[] expected = {base + "/one.mp3", "http://127.0.0.1/first.ogg", base + "/plain.mp3"};
        for (int i = 0; i < expected.length; i++) {
            played.clear();
            shadowOf(list).performItemClick(i);
            await(() -> !played.isEmpty());
            assertEquals("com.zalralix.any.soundboard.action.PLAY", played.get(0).getAction());
            assertEquals(SoundboardService.class.getName(), played.get(0).getComponent().getClassName());
            assertEquals(expected[i], played.get(0).getStringExtra(AudioService.EXTRA_LOCATION));
            assertEquals("T" + i, played.get(0).getStringExtra(AudioService.EXTRA_TITLE));
        }

        // Taps on empty.m3u and missing.m3u end in toasts, not plays, so played still holds only
        // the plain.mp3 request from the last round of the loop.
        shadowOf(list).performItemClick(3);
        String empty = app.getString(R.string.playlist_empty, base + "/empty.m3u");
        await(() -> empty.equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(list).performItemClick(4);
        String unreadable = app.getString(R.string.playlist_unreadable, base + "/missing.m3u");
        await(() -> unreadable.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, played.size());
    }

    @Test
    public void infoActionShowsProgressThenTheTrackInfo() throws Exception {
        // tagged has an artist and a year. untagged has no tags, so TrackInfo.read gives null.
        // broken throws IllegalArgumentException from setDataSource.
        saveTracks("/music/tagged.mp3", "/music/untagged.mp3", "/music/broken.mp3");
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/broken.mp3"), new IllegalArgumentException("broken"));
        AudioActivity activity = launch();
        ListView list = activity.findViewById(R.id.list);

        assertFalse(activity.isInfoReady());
        shadowOf(activity).clickMenuItem(R.id.info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.isInfoReady());
        String text = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertEquals(activity.infoText, text);
        assertTrue(text, text.contains("/music/tagged.mp3"));
        // For every screen but Audio611622, the text shows the artist and no Genre. For
        // Audio611622 the expression must be false, so its text either lacks the artist or
        // mentions Genre.
        assertEquals(screen != Audio611622.class, text.contains("The Artist") && !text.contains("Genre"));

        shadowOf(list).performItemClick(1);
        shadowOf(activity).clickMenuItem(R.id.info);
        await(() -> activity.infoText.contains("/music/untagged.mp3"));
        assertFalse(activity.infoText.contains("The Artist"));

        // After the failure, the progress view is hidden and infoText still holds the untagged
        // track's text.
        shadowOf(list).performItemClick(2);
        shadowOf(activity).clickMenuItem(R.id.info);
        String failed = app.getString(R.string.unable_to_get_track_info);
        await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertTrue(activity.infoText.contains("untagged.mp3"));
    }
}
