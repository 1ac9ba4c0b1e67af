/*
 * Settings screen that shows PodcastPreferencesFragment under a toolbar with an up button, and
 * offers a static reader for the default play mode chosen there.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Reads the DEFAULT_PLAY_MODE key that the fragment's list preference edits and falls back to
     * STREAM when it is unset. Enum.valueOf throws if the stored string is not a PlayerType name.
     */
    public static PlayerType getDefaultPlayMode(Context ctx) {
        PlayerType t = PlayerType.STREAM;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (pref != null) {
            t = PlayerType.valueOf(pref.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }
        return t;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // Runs on every onCreate, so after recreation it replaces any fragment the manager
        // restored.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up finishes the activity; super is still called for every item.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public void onStart() {
        super.onStart();
    }

    @Override public void onStop() {
        super.onStop();
        AdLoader.onActivityStop(this);
    }
}
