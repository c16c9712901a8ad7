/*
 * Builds the launcher list from the TITLES string resources and, on a tap, starts the activity
 * whose class name sits at the same index of SCREENS, so the two arrays must stay in step.
 */
package com.ralreria.Naff;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start and the screens' parent: lists the audio screens by their titles and opens the
 * one tapped.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
    /**
     * Fully qualified activity class names in the same order as TITLES; a tapped row's position
     * indexes this array, so a new screen needs an entry at the same index in both.
     */
    private static final String[] SCREENS = {
            "com.ralreria.Naff.Audio360069",
            "com.ralreria.Naff.Audio360071",
            "com.ralreria.Naff.Audio360074",
            "com.ralreria.Naff.Audio360075",
    };
    private static final int[] TITLES = {
            R.string.Audio360069_activity_title,
            R.string.Audio360071_activity_title,
            R.string.Audio360074_activity_title,
            R.string.Audio360075_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.launcher_main);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Screens are named by string, so a name that matches no declared activity fails only
        // here, at run time, when startActivity cannot resolve it.
        startActivity(new Intent().setClassName(this, SCREENS[position]));
    }
}
