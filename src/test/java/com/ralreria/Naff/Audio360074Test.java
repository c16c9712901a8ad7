/*
 * Each test opens Audio360074 through ScreenHost and reads its title array, so the expected texts
 * follow whatever titles the resources hold. The helpers settle the started services and then the
 * main looper, read a row's state icon, and long-press a row to pick a context-menu item by group
 * id. The tests tap a row, then use the next, pause and share controls. They share from the
 * context menu, open track info for an asset whose tags are faked through Robolectric's retriever
 * shadow, and check that the alarm entry waits for the storage permission before it starts
 * SetRingtoneService.
 */
package com.ralreria.Naff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** The fourth audio screen: its own playlist, playback, share, track info and sound setting. */
@RunWith(RobolectricTestRunner.class)
public class Audio360074Test {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own host and
     * screen.
     */
    private final ScreenHost host = new ScreenHost();
    private Audio360074 screen;
    private String[] titles;

    @Before
    public void open() {
        screen = (Audio360074) host.open(new Intent(host.app, Audio360074.class)).get();
        titles = screen.getResources().getStringArray(R.array.Audio360074_track_titles);
    }

    /** Runs the services, then a few frames so the list rebinds its rows. */
    private void settle() {
        host.settle();
        // host.settle alone does not advance the clock; advancing 100 ms also runs main-looper
        // messages posted with a short delay, which is when the list rebinds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private View row(int position) {
        return ScreenHost.row(screen, position);
    }

    /**
     * Yields the state icon's description, such as "Playing" or "Paused", and yields null when the
     * icon is hidden, which the tests read as a row that is neither playing nor paused.
     */
    private CharSequence rowState(int position) {
        View state = row(position).findViewById(R.id.row_state);
        return state.getVisibility() == View.VISIBLE ? state.getContentDescription() : null;
    }

    /** Long-presses a row and picks the context item of the group. */
    private void contextItem(int position, int group) {
        // The row's createContextMenu fills this builder the way a long press would; the header
        // check proves that the menu belongs to the expected track.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        assertEquals(titles[position], menu.getHeaderTitle().toString());
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Items are picked by group id rather than by item id; the first item in that group is
            // selected, and a group with no items fails the test.
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no context item " + group);
    }

    @Test
    public void listsItsTracksPlaysTappedOneAndShares() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The adapter holds exactly one row per entry of the title array, and the loop checks the
        // rows in the same order.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }

        // Tapping row 1 has to start playback of that track, show its title in the player bar, and
        // swap the play button for pause.
        row(1).performClick();
        settle();
        assertEquals("Playing", rowState(1));
        assertEquals(titles[1], ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertTrue(screen.findViewById(R.id.pause).isShown());

        // Next moves playback from index 1 to 2, so row 1 loses its icon and row 2 gains it.
        screen.findViewById(R.id.next).performClick();
        settle();
        assertNull(rowState(1));
        assertEquals("Playing", rowState(2));

        screen.findViewById(R.id.pause).performClick();
        settle();
        assertEquals("Paused", rowState(2));
        assertTrue(screen.findViewById(R.id.play).isShown());

        // The options-menu share describes the current track, which after next is index 2, through
        // the listening_to format.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, titles[2]), ScreenHost.sharedText(screen));
    }

    @Test
    public void contextShareDescribesTheTrackWithoutPlaying() {
        // Group 4, the share entry by this test's name, shares row 0's title; the null row state
        // shows that sharing did not start playback.
        contextItem(0, 4);
        assertEquals(screen.getString(R.string.listening_to, titles[0]), ScreenHost.sharedText(screen));
        assertNull(rowState(0));
    }

    /** An asset's info keeps the track's own title and takes artist, album and year from its tags. */
    @Test
    public void assetTrackInfoTakesTitleFromTheListAndTagsFromTheFile() {
        // Every file-descriptor data source is mapped to the key "asset", so the tags added below
        // apply to whichever asset the retriever opens. The title tag is set so that the title
        // assertion shows the list title wins over it. No album tag is added, which is why the
        // album heading must be hidden.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        contextItem(2, 6);
        // The tags are read before the dialog opens, so the services are settled up to 50 times
        // until the screen flags the dialog as shown; if it never appears, the assertions below
        // fail.
        for (int i = 0; i < 50 && !screen.showingTrackInfo; i++) {
            host.settle();
        }
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(titles[2], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone Maker", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2016", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        // The shoutcast line stays hidden for an asset track.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** The alarm entry (menu type 3) asks for storage first, then sets sound type 4. */
    @Test
    public void alarmWaitsForStoragePermissionThenStartsSetRingtoneService() {
        // Write-settings is allowed and external storage mounted, so that the storage permission
        // is the only thing the alarm entry still waits for.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextItem(1, 3);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        // Request code 3 ties the permission request to the alarm entry; until the result arrives,
        // no service may have started.
        assertEquals(3, storage.requestCode);
        assertNull(shadowOf(host.app).getNextStartedService());

        shadowOf(host.app).grantPermissions(storage.requestedPermissions);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED, and the permissions are
        // granted first so that a later check of the permission also passes.
        screen.onRequestPermissionsResult(3, storage.requestedPermissions, new int[] { 0 });
        Intent set = shadowOf(host.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // The intent carries sound type 4, the screen's class name as the folder, and the
        // parcelled item of row 1, the row whose menu was used.
        assertEquals(4, set.getIntExtra("com.ralreria.Naff.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Audio360074", set.getStringExtra("com.ralreria.Naff.SetRingtoneService.AUDIO_FOLDER"));
        AudioItem item = set.getParcelableExtra("com.ralreria.Naff.SetRingtoneService.AUDIO_ITEM");
        assertEquals(titles[1], item.title);
    }
}
