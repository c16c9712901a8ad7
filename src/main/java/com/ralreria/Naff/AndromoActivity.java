package com.ralreria.Naff;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Base of the app's screens. onCreate sets the screen's layout through the setContentView() hook
 * and puts a toolbar above it; once the screen is created the theme's primary and accent colours
 * go to onToolbarSwatchReady and, a moment later, onDelayedAdLoad runs. Up returns to the first
 * class of getParentClassNamesArray() that exists. Analytics is not part of this app: its hooks
 * are declared only.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MS = 1000;

    /** Tells whether a screen has a parent to go Up to. */
    public static class ParentNavigator {
        public ParentNavigator() {
        }

        /**
         * True when the activity's parent class names hold an existing class other than its own.
         * The style is how Up is shown; "material", the toolbar's Up arrow, is the only one here.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            Class<?> parent = activity.getParentClass();
            return parent != null && parent != activity.getClass();
        }
    }

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            addToolbar();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                ThemeUtils.resolveColor(this, R.attr.colorAccent));
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Puts the screen's view below a toolbar that acts as the action bar. */
    private void addToolbar() {
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        View screen = content.getChildAt(0);
        content.removeView(screen);
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        Toolbar toolbar = new Toolbar(toolbarTheme != 0 ? ThemeUtils.wrapTheme(this, toolbarTheme) : this);
        toolbar.setBackgroundColor(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        column.addView(screen, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        content.addView(column, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
    }

    /** The first class named by getParentClassNamesArray() that exists, or null. */
    Class<?> getParentClass() {
        for (String name : getParentClassNamesArray()) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // the next name is tried
            }
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent(this, getParentClass());
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends a screen's onCreateOptionsMenu once it has inflated its menu. The base has no items of
     * its own to add, so baseItems changes nothing here.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean baseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Sets the layout of the screen; called by onCreate. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Receives the theme's primary colour (for the toolbar) and accent colour after the screen is
     * created; -1 when the theme has none.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
    }

    /** Runs a moment after the screen is created, when its ads would load. */
    public void onDelayedAdLoad() {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Declared for the screens; the base has no detail-screen behaviour. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** Declared for the screens; the base leaves the window colours to the theme. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Analytics hook, declared only. */
    protected String getActivityTitleForAnalytics() {
        return null;
    }

    /** Analytics hook, declared only. */
    protected String getActivityTypeForAnalytics() {
        return null;
    }
}
