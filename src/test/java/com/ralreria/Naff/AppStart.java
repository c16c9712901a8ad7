/*
 * Starts the launcher activity through ScreenHost and, when the screen property is set, clicks the
 * list entry whose text equals it or equals the string resource named after it, then opens the
 * activity that click started. When the row property is also set, that row is clicked and the host
 * settled. It then prints the visible texts in tree order and writes the decor view as a PNG. Both
 * properties default to empty, which skips their steps; nothing is asserted, so the run fails only
 * by a thrown exception, such as an unknown screen or a row that does not parse.
 */
package com.ralreria.Naff;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start under Robolectric (README): launches the launcher, opens the screen named by
 * -Dscreen (a class name such as Audio360069, or its title) and taps the row given by -Drow,
 * then prints the texts on screen and draws the window into target/screen.png.
 *   mvn -q test -Dtest=AppStart [-Dscreen=Audio360069] [-Drow=0]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        ScreenHost host = new ScreenHost();
        // The intent is handed to ScreenHost, and get() yields the activity it opened, here the
        // one with the screen list.
        Activity shown = host.open(new Intent(host.app, MainActivity.class)).get();
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            ListView screens = (ListView) shown.findViewById(R.id.screen_list);
            // Stays -1 unless an entry matches; the loop does not break, so when several entries
            // match, the last one wins.
            int position = -1;
            for (int i = 0; i < screens.getCount(); i++) {
                // The cast assumes every list entry is a String, which is also what the plain
                // equals compares against.
                if (screen.equals(screens.getItemAtPosition(i)) || isTitleOf(shown, screen, (String) screens.getItemAtPosition(i))) {
                    position = i;
                }
            }
            if (position < 0) {
                throw new IllegalArgumentException("No screen " + screen);
            }
            // Robolectric records the activity the click starts instead of launching it, so the
            // next line takes that recorded intent and opens it through the host.
            shadowOf(screens).performItemClick(position);
            shown = host.open(shadowOf(shown).getNextStartedActivity()).get();
            String row = System.getProperty("row", "");
            if (!row.isEmpty()) {
                // Integer.parseInt throws NumberFormatException for a value that is not a number,
                // and that ends the run.
                ScreenHost.row(shown, Integer.parseInt(row)).performClick();
                // Lets the work the click started run before the screen is read.
                host.settle();
            }
        }
        System.out.println("== " + shown.getTitle());
        printTexts(shown.getWindow().getDecorView());
        View root = shown.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, so this relies on the decor view
        // having been laid out at the configured w360dp-h640dp size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== wrote " + png.getAbsolutePath());
    }

    /**
     * getIdentifier returns 0 when no string resource has that name, so the entry can then never
     * match by title. For example, "Audio360069" looks up Audio360069_activity_title and compares
     * its text with the list entry.
     */
    private static boolean isTitleOf(Activity activity, String className, String title) {
        int id = activity.getResources().getIdentifier(className + "_activity_title", "string", activity.getPackageName());
        return id != 0 && activity.getString(id).equals(title);
    }

    /**
     * isShown is false when the view or any of its ancestors is hidden, so returning here skips a
     * whole hidden subtree.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        // Buttons are TextViews, so their labels print here; a TextView with empty text prints
        // nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            System.out.println("[" + view.getContentDescription() + "]");
        }
        // Children are visited after their parent and in child order, so the output follows the
        // on-screen tree from the top down.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
