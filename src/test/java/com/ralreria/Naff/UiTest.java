/*
 * Robolectric UI tests that drive the launcher list, the four audio screens and
 * AspectRatioImageView. Every screen is started through the one ScreenHost field, whose open
 * returns an ActivityController, and tests call host.settle after a row click, a context action or
 * a recreate before they check state that follows from it. The launcher test looks up each
 * screen's title and track strings by resource names built from the screen's class name, so every
 * screen needs a matching "_activity_title" string and "_track_titles" array.
 */
package com.ralreria.Naff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UiTest {
    private final ScreenHost host = new ScreenHost();

    /**
     * The cast assumes every screen class opened here extends AppCompatActivity; otherwise the
     * test fails with a ClassCastException.
     */
    private AppCompatActivity open(Class<?> screen) {
        return (AppCompatActivity) host.open(new Intent(host.app, screen)).get();
    }

    @Test
    public void launcherListsTheFourScreensAndOpensEach() {
        // setup() runs the activity through create, start and resume, so the list is filled before
        // its count is read.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView screens = (ListView) launcher.findViewById(R.id.screen_list);
        assertEquals(4, screens.getCount());
        String[] names = { "Audio360069", "Audio360071", "Audio360074", "Audio360075" };
        for (int i = 0; i < names.length; i++) {
            String title = launcher.getString(launcher.getResources().getIdentifier(
                    names[i] + "_activity_title", "string", launcher.getPackageName()));
            // The names array must be in the same order as the launcher's list, because position i
            // is checked against the i-th name's title.
            assertEquals(title, screens.getItemAtPosition(i));
            shadowOf(screens).performItemClick(i);
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the start caused by its own click.
            Intent opened = shadowOf(launcher).getNextStartedActivity();
            assertEquals("com.ralreria.Naff." + names[i], opened.getComponent().getClassName());
            AppCompatActivity screen = (AppCompatActivity) host.open(opened).get();
            assertEquals(title, screen.getSupportActionBar().getTitle().toString());
            String[] tracks = screen.getResources().getStringArray(screen.getResources().getIdentifier(
                    names[i] + "_track_titles", "array", screen.getPackageName()));
            // Row 0 of the opened screen must show the first entry of that screen's track array.
            assertEquals(tracks[0], ((TextView) ScreenHost.row(screen, 0).findViewById(R.id.row_title)).getText().toString());
            assertTrue(screen.findViewById(R.id.play).isShown());
        }
    }

    @Test
    public void upReturnsToTheLauncher() {
        AppCompatActivity screen = open(Audio360071.class);
        // android.R.id.home is the Up button; the screen must start the launcher with
        // FLAG_ACTIVITY_CLEAR_TOP and finish itself.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void shareMenuSendsWhatIsListenedTo() {
        AppCompatActivity screen = open(Audio360075.class);
        shadowOf(screen).clickMenuItem(R.id.share);
        // Before any row is clicked, the shared text names the app rather than a track.
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), ScreenHost.sharedText(screen));
        ScreenHost.row(screen, 1).performClick();
        // settle runs between the click and the second share, so the share and the row's "Playing"
        // description reflect the row picked.
        host.settle();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "E4 tone"), ScreenHost.sharedText(screen));
        assertEquals("Playing", ScreenHost.row(screen, 1).findViewById(R.id.row_state).getContentDescription());
    }

    @Test
    public void contextMenuShareSendsTheTrack() {
        AppCompatActivity screen = open(Audio360069.class);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ScreenHost.row(screen, 1).createContextMenu(menu);
        assertEquals("C5 tone", menu.getHeaderTitle().toString());
        // The share action is found by group id 4; if several items match, the last one wins, and
        // if none match, null is passed on.
        MenuItem share = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 4) {
                share = menu.getItem(i);
            }
        }
        screen.onContextItemSelected(share);
        assertEquals(screen.getString(R.string.listening_to, "C5 tone"), ScreenHost.sharedText(screen));
    }

    @Test
    @Config(qualifiers = "w320dp-h260dp")
    public void recreateKeepsListPositionAndOpenDialog() {
        ActivityController<? extends android.app.Activity> controller = host.open(new Intent(host.app, Audio360071.class));
        AppCompatActivity screen = (AppCompatActivity) controller.get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Idling the main looper for 100 ms lets the posted scroll and layout run before the
        // visible position is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
        assertTrue(first > 0);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ScreenHost.row(screen, first).createContextMenu(menu);
        // The first context item is expected to open the info dialog that is checked next.
        screen.onContextItemSelected(menu.getItem(0));
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();

        // recreate replaces the activity, so the screen and the list are fetched again from the
        // controller before comparing.
        controller.recreate();
        host.settle();
        screen = (AppCompatActivity) controller.get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        // The dialog shown after recreate must have the same title, which shows its content came
        // back along with the list position.
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    /** The image in a 400 x 400 frame with the id given, shown in a window; the image names R.id.recycler. */
    private int[] measure(String fit, float widthRatio, int widthSpec, int heightSpec, int frameId) {
        // The 400 x 400 frame takes the id given: R.id.recycler makes it the image's reference
        // view, while View.NO_ID leaves no reference.
        FrameLayout reference = new FrameLayout(host.app);
        reference.setId(frameId);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView image = new AspectRatioImageView(host.app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, fit)
                .addAttribute(R.attr.widthRatio, String.valueOf(widthRatio))
                .addAttribute(R.attr.referenceViewId, "@id/recycler").build());
        // The 600 x 300 drawable gives the image a 2:1 aspect ratio for the expected sizes below.
        ShapeDrawable picture = new ShapeDrawable();
        picture.setIntrinsicWidth(600);
        picture.setIntrinsicHeight(300);
        image.setImageDrawable(picture);
        reference.addView(image);
        // Setting the frame as the window's content lets the image search its ancestors for the
        // reference id.
        Robolectric.setupActivity(Activity.class).setContentView(reference, reference.getLayoutParams());
        image.measure(widthSpec, heightSpec);
        return new int[] { image.getMeasuredWidth(), image.getMeasuredHeight() };
    }

    @Test
    public void aspectRatioImageFitsWidthHeightAndReferenceShare() {
        int exactly300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        int atMost1000 = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        // With fitWidth and an exact width of 300, the height follows the 2:1 ratio: 300 * 300 /
        // 600 = 150.
        assertEquals(150, measure("fitWidth", 1f, exactly300, atMost1000, R.id.recycler)[1]);
        // With fitHeight and an exact height of 300, the width is 300 * 600 / 300 = 600, within
        // the 1000 bound.
        assertEquals(600, measure("fitHeight", 1f, atMost1000, exactly300, R.id.recycler)[0]);
        // half of the reference's 400 px width: 200 x 100
        int[] size = measure("fitWidth|fitHeight", 0.5f, atMost1000, atMost1000, R.id.recycler);
        assertEquals(200, size[0]);
        assertEquals(100, size[1]);
        // no ancestor up to the window has the id: the specs alone bound the image
        assertEquals(1000, measure("fitWidth|fitHeight", 0.5f, atMost1000, atMost1000, View.NO_ID)[0]);
    }
}
