/*
 * Drives three audio screens under Robolectric and checks what their controls show as the bound
 * AudioService plays tracks of 30 s each. Each helper that touches the screen ends with run, which
 * lets ScreenHost feed started-service intents to the service before the main looper's clock moves
 * on. Tests therefore read the title, the play and pause buttons, the seek bar and the time labels
 * only after the service has answered. The playlist and repeat modes are read back from the shared
 * preferences the screens write. Those preferences also carry the modes from one screen to
 * another.
 */
package com.ralreria.Naff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Playback jobs on Audio360069, 71 and 75, as their controls and menus drive AudioService; each track lasts 30 s (ScreenHost). */
@RunWith(RobolectricTestRunner.class)
public class ScreenPlaybackTest {
    /**
     * JUnit makes a new instance for every test, so each test gets a fresh host, a fresh broadcast
     * manager and a newly bound AudioService.
     */
    private final ScreenHost host = new ScreenHost();
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private String[] titles;

    /**
     * A negative autoPlayTrack leaves the extra out, so the screen waits for a tap. The titles
     * come from the array named after the class, for example Audio360069_track_titles.
     */
    private void open(Class<?> type, int autoPlayTrack) {
        Intent intent = new Intent(host.app, type);
        if (autoPlayTrack >= 0) {
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        controller = host.open(intent);
        screen = controller.get();
        titles = screen.getResources().getStringArray(screen.getResources().getIdentifier(
                type.getSimpleName() + "_track_titles", "array", screen.getPackageName()));
    }

    /** Runs the services, then lets the clock move on. */
    private void run(long ms) {
        // Settling first lets the service handle the commands a tap sent before the clock is
        // advanced; idleFor then runs the delayed posts due in that time, such as progress
        // updates.
        host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        // run(0) moves no time but still delivers the service's answer to the click.
        run(0);
    }

    private void tapRow(int position) {
        ScreenHost.row(screen, position).performClick();
        run(0);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String pref(String key) {
        return host.app.getSharedPreferences("com.ralreria.Naff.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * isShown also checks the parents, so a hidden controls bar counts as not shown; the play and
     * pause buttons must be in opposite states.
     */
    private void assertPlaying(String title, boolean playing) {
        assertEquals(title, text(R.id.track_title));
        assertEquals(playing, screen.findViewById(R.id.pause).isShown());
        assertEquals(!playing, screen.findViewById(R.id.play).isShown());
    }

    @Test
    public void tappedRowPlaysPauseBlinksTheTimeResumeAndStopClears() {
        open(Audio360069.class, -1);
        tapRow(1);
        assertPlaying(titles[1], true);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // The maximum is the 30000 ms duration that ScreenHost gives every data source, which
        // formats as 0:30.
        assertEquals(30000, seekBar.getMax());
        assertEquals("0:30", text(R.id.time_total));
        run(2000);
        // frames move the clock a little too, so positions are read to the second
        assertEquals("0:02", text(R.id.time_current));
        // Both the label and the seek bar must round to the same second after 2000 ms of playback.
        assertEquals("0:02", TimeFormatter.format(seekBar.getProgress()));

        tap(R.id.pause);
        assertPlaying(titles[1], false);
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current time blinks: after 500 ms its visibility differs, and after
        // another 500 ms it is back, with the position still frozen at 0:02.
        int shown = time.getVisibility();
        run(500);
        assertNotEquals(shown, time.getVisibility());
        run(500);
        assertEquals(shown, time.getVisibility());
        assertEquals("0:02", text(R.id.time_current));

        tap(R.id.play);
        assertPlaying(titles[1], true);
        run(1000);
        assertEquals(View.VISIBLE, time.getVisibility());
        // Playback resumes from 0:02, so one more second gives 0:03, and the blinking label is
        // left visible.
        assertEquals("0:03", text(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        run(0);
        // Stop clears the title and resets both the label and the seek bar to zero.
        assertPlaying("", false);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void autoPlayTrackPlaysThenPreviousNextAndTheIndicatorsSetTheModes() {
        open(Audio360071.class, 1);
        assertPlaying(titles[1], true);
        tap(R.id.prev);
        assertPlaying(titles[0], true);
        tap(R.id.next);
        assertPlaying(titles[1], true);

        // Each shuffle tap toggles the saved mode between SHUFFLE and SEQUENTIAL.
        tap(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        tap(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        tap(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        // the last track ends and, repeated, plays again instead of stopping
        run(31000);
        assertPlaying(titles[1], true);
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() < 2000);
        // Two more taps bring the repeat mode back to OFF.
        tap(R.id.indicator_repeat);
        tap(R.id.indicator_repeat);
        assertEquals("OFF", pref("REPEAT_MODE"));
    }

    @Test
    public void draggingTheSeekBarMovesPlayback() {
        open(Audio360075.class, -1);
        tapRow(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The drag goes down at a quarter of the width and moves and lifts at half of it, so
        // progress lands near 15000 of 30000; padding keeps it only within 10000 to 20000.
        float y = seekBar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        float[] xs = { seekBar.getWidth() / 4f, seekBar.getWidth() / 2f, seekBar.getWidth() / 2f };
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        for (int i = 0; i < 3; i++) {
            seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, actions[i], xs[i], y, 0));
        }
        int dragged = seekBar.getProgress();
        assertTrue(dragged > 10000 && dragged < 20000);
        assertEquals(TimeFormatter.format(dragged), text(R.id.time_current));
        run(1000);
        // the service plays on from there (not from its own ~0:01)
        int position = seekBar.getProgress();
        // One second later the position has grown by at most 1000 ms from the dragged value.
        assertTrue(position > dragged && position <= dragged + 1000);
        assertPlaying(titles[0], true);
    }

    @Test
    public void aReloadedCopyOfThePlayingListKeepsTheServicesPlace() {
        open(Audio360069.class, -1);
        tapRow(1);
        // the manager reloads the list as it was saved before track 1 was chosen
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.name = "Audio360069/playlist_827566_633959_360069";
        builder.ownerClassName = Audio360069.class.getName();
        Audio360069_PlaylistManager.setCurrentPlaylist(builder.fromResources(host.app, R.array.Audio360069_track_files,
                R.array.Audio360069_track_titles, R.array.Audio360069_track_descriptions,
                R.array.Audio360069_track_types).build());
        LocalBroadcastManager.getInstance(screen).sendBroadcast(
                new Intent("com.ralreria.Naff.Audio360069.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        run(0);
        tap(R.id.next);
        assertPlaying(titles[2], true);
    }

    private boolean checked(int id) {
        // A fresh menu is created and prepared each time, so the checked state reflects the modes
        // as they are now.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    @Test
    public void menuModesAreKeptOnRecreateAndByANewScreen() {
        open(Audio360075.class, -1);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        controller.recreate();
        run(0);
        // recreate makes a new activity, so the field must be read again.
        screen = controller.get();
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_all));
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertFalse(checked(R.id.shuffle_mode_on));

        // another screen plays with the kept modes: its last track ends and the first follows
        open(Audio360069.class, -1);
        // Shuffle is now off and repeat is ALL_TRACKS, so after row 2 ends the screen wraps to the
        // first title.
        tapRow(2);
        run(31000);
        assertPlaying(titles[0], true);
    }
}
