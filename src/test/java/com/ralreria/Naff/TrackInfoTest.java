/*
 * Exercises the Track info entry of Audio360069's row context menu. Picking it shows the progress
 * dialog while a lookup runs, then an info dialog whose fields come from the track, from tags
 * Robolectric's metadata retriever is given, or from a live stream's status page. That status page
 * is served by a local HttpServer started before each test. The server records request paths and
 * can hold a response until answer is counted down. The status, page body and hold flag can be set
 * before a lookup to steer it. The screen's showingTrackInfo, lastBadStreamUri and trackInfo
 * fields are read to follow lookups whose dialogs Robolectric does not prepare again.
 */
package com.ralreria.Naff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** The context menu's "Track info": progress dialog 3, then info dialog 2 (Audio360069). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The info dialog joins lines with the platform separator, so expected texts are built with
     * it.
     */
    private static final String NL = System.getProperty("line.separator");
    private final ScreenHost host = new ScreenHost();
    /**
     * The handler adds paths on server threads while the test reads them, hence the synchronized
     * list.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * A count of one opens the latch for good, releasing every held handler at once.
     */
    private final CountDownLatch answer = new CountDownLatch(1);
    /**
     * These fields are written by the test and read on server threads, so they are volatile.
     */
    private volatile boolean hold;
    private volatile int status = 200;
    /**
     * The expected fields show the mapping: current listeners 5 and 4, peak 9, maximum 100,
     * bitrate 128, and the song text after that.
     */
    private volatile String page = "<html><body>5,1,9,100,4,128,Band - Tune, live</body></html>";
    private HttpServer server;
    private AudioItem radio;

    @Before
    public void serveStatusPage() throws IOException {
        // Port 0 picks a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool lets other requests proceed while one handler waits on the latch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // The path is recorded before any wait, so a test sees the request arrive while its
            // answer is held.
            requests.add(exchange.getRequestURI().getPath());
            try {
                if (hold) {
                    answer.await();
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The stream URI uses the bound port. The lookup asks the same server for /7.html, as the
        // live-stream test shows.
        radio = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3", "Radio",
                "Live radio.", AudioItem.TrackType.LIVE_STREAM);
    }

    @After
    public void stop() {
        // Counting down first frees any handler still waiting, so stop(0) can close the server
        // without waiting.
        answer.countDown();
        server.stop(0);
    }

    /** Opens the screen; with items, the manager hands it a playlist of them. */
    private Audio360069 open(AudioItem... items) {
        // Without items the screen keeps its own list, whose first row is the asset track
        // described as a short 440 Hz tone.
        Audio360069 screen = (Audio360069) host.open(new Intent(host.app, Audio360069.class)).get();
        if (items.length > 0) {
            Audio360069_PlaylistManager.setCurrentPlaylist(new Playlist(Audio360069.class.getName(),
                    "Audio360069/test", "Audio360069", new ArrayList<>(Arrays.asList(items))));
            LocalBroadcastManager.getInstance(screen).sendBroadcast(
                    new Intent("com.ralreria.Naff.Audio360069.PlaylistManager.broadcast.PLAYLIST_LOADED"));
            host.settle();
        }
        return screen;
    }

    /** Long-presses a row and picks "Track info"; returns the progress dialog then shown. */
    private Dialog trackInfo(Audio360069 screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ScreenHost.row(screen, position).createContextMenu(menu);
        MenuItem info = null;
        // The last item in group 6 wins; if none is found, info stays null and getTitle throws.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                info = menu.getItem(i);
            }
        }
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), info.getTitle().toString());
        screen.onContextItemSelected(info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        return progress;
    }

    /** The info dialog, once the lookup has reported. */
    private Dialog infoDialog(Audio360069 screen) {
        // Each settle sleeps at least 200 ms, so this waits up to about 50 such rounds for the
        // lookup to report.
        for (int i = 0; i < 50 && !screen.showingTrackInfo; i++) {
            host.settle();
        }
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    /** A field's text, or null when the dialog hides its heading, line and text. */
    private static String field(Dialog info, int text, int heading) {
        View view = info.findViewById(text);
        // A hidden text must come with a GONE heading; a visible one is returned even if it is
        // empty.
        if (view.getVisibility() != View.VISIBLE) {
            assertEquals(View.GONE, info.findViewById(heading).getVisibility());
            return null;
        }
        return ((TextView) view).getText().toString();
    }

    private static String title(Dialog info) {
        return ((TextView) info.findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void assetTrackShowsItsTags() {
        // Every file-descriptor data source maps to the key "asset", so the tags added under it
        // answer the asset track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Concert A");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tuning");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        Audio360069 screen = open();
        trackInfo(screen, 0);
        Dialog info = infoDialog(screen);
        assertEquals("Concert A", title(info));
        assertEquals("Tuning", field(info, R.id.album_text, R.id.album_heading));
        assertEquals("Tone Maker", field(info, R.id.artist_text, R.id.artist_heading));
        assertEquals("2016", field(info, R.id.year_text, R.id.year_heading));
        assertNull(field(info, R.id.shoutcast_text, R.id.shoutcast_heading));
        assertEquals("A short 440 Hz tone.", field(info, R.id.description_text, R.id.description_heading));
    }

    @Test
    public void urlTrackShowsTheTagsItHas() {
        // The retriever is keyed by the URI string, so nothing connects to port 1. With no title
        // tag, the item's own title is shown.
        AudioItem song = new AudioItem("http://127.0.0.1:1/song.mp3", "Song", "", AudioItem.TrackType.REMOTE_FILE);
        ShadowMediaMetadataRetriever.addMetadata(song.uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(song.uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio360069 screen = open(song);
        trackInfo(screen, 0);
        Dialog info = infoDialog(screen);
        assertEquals("Song", title(info));
        assertEquals("Band", field(info, R.id.artist_text, R.id.artist_heading));
        assertEquals("1999", field(info, R.id.year_text, R.id.year_heading));
        assertNull(field(info, R.id.album_text, R.id.album_heading));
        // An empty description hides its field, just as missing tags do.
        assertNull(field(info, R.id.description_text, R.id.description_heading));
    }

    @Test
    public void liveStreamShowsItsServersStatusPage() {
        Audio360069 screen = open(radio);
        trackInfo(screen, 0);
        Dialog info = infoDialog(screen);
        // Only the status page was fetched, and its song text follows the item title after a blank
        // line.
        assertEquals(Arrays.asList("/7.html"), requests);
        assertEquals("Radio" + NL + NL + "Band - Tune, live", title(info));
        assertEquals(screen.getString(R.string.metadata_status_online) + NL
                + screen.getString(R.string.metadata_current_listeners, 5, 4) + NL
                + screen.getString(R.string.metadata_peak_listeners, 9) + NL
                + screen.getString(R.string.metadata_max_listeners, 100) + NL
                + screen.getString(R.string.metadata_bitrate, 128),
                field(info, R.id.shoutcast_text, R.id.shoutcast_heading));
        assertNull(field(info, R.id.artist_text, R.id.artist_heading));
        assertEquals("Live radio.", field(info, R.id.description_text, R.id.description_heading));
    }

    @Test
    public void failingStatusPageShowsOnlyTheTracksOwnInfo() {
        // A 404 answer leaves the status text out, and only the item's title and description
        // remain.
        status = 404;
        Audio360069 screen = open(radio);
        trackInfo(screen, 0);
        Dialog info = infoDialog(screen);
        assertEquals("Radio", title(info));
        assertNull(field(info, R.id.shoutcast_text, R.id.shoutcast_heading));
        assertEquals("Live radio.", field(info, R.id.description_text, R.id.description_heading));
    }

    @Test
    public void recreatedDuringAnAssetLookupWhileTheListLoadsShowsTheTracksOwnInfo() {
        // the lookup is still under way when the screen is recreated
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ActivityController<? extends Activity> controller = host.open(new Intent(host.app, Audio360069.class));
        trackInfo((Audio360069) controller.get(), 0);
        // the manager is busy, so the new screen has no list until it reports
        host.app.getSharedPreferences("com.ralreria.Naff.Audio360069.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        controller.recreate();
        Audio360069 screen = (Audio360069) controller.get();
        // the system shows the progress dialog again, which resumes the lookup (Robolectric does not)
        screen.showDialog(3);
        Dialog info = infoDialog(screen);
        // The result is the asset's own title and description, since no tags were registered.
        assertEquals(screen.getResources().getStringArray(R.array.Audio360069_track_titles)[0], title(info));
        assertEquals("A short 440 Hz tone.", field(info, R.id.description_text, R.id.description_heading));
    }

    @Test
    public void callbackRemembersABadPageSoTheStreamIsNotAskedAgain() {
        Audio360069 screen = open(radio);
        // No server at the port: a connection error (-2) is not remembered. (Robolectric prepares
        // a shown dialog only once, so the later lookups are read from the screen's fields.)
        AudioItem gone = new AudioItem("http://127.0.0.1:1/", "Gone", "", AudioItem.TrackType.LIVE_STREAM);
        // The callback is driven directly, and infoDialog waits for showingTrackInfo before the
        // dialog is dismissed.
        new Downloader(new Audio360069_UrlInfoCallback(screen, gone)).execute(gone.uri);
        infoDialog(screen).cancel();
        host.settle();
        assertNull(screen.lastBadStreamUri);
        // A page without the status values (-1) is.
        page = "<html><body>Not here</body></html>";
        new Downloader(new Audio360069_UrlInfoCallback(screen, radio)).execute(radio.uri);
        infoDialog(screen).cancel();
        host.settle();
        assertEquals(radio.uri, screen.lastBadStreamUri);
        // A bad page is remembered with an empty status text.
        assertEquals("", screen.trackInfoShoutcast);
        trackInfo(screen, 0);
        infoDialog(screen);
        assertEquals("Radio", screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);
        // The second lookup of radio used the remembered result, so the server saw only the first
        // request; the gone stream never reached it.
        assertEquals(1, requests.size());
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() throws InterruptedException {
        hold = true;
        Audio360069 screen = open(radio);
        Dialog progress = trackInfo(screen, 0);
        // Waits up to about 2 s for the held request to reach the server.
        for (int i = 0; i < 100 && requests.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(1, requests.size());
        progress.cancel();
        host.settle();
        assertFalse(progress.isShowing());
        // After the cancel, the held answer is released; 200 ms lets the response arrive before
        // the screen is settled.
        answer.countDown();
        Thread.sleep(200);
        host.settle();
        assertFalse(screen.showingTrackInfo);
        // No info dialog was shown after the cancelled progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }
}
