package com.welmebex.Anasheed_Mishari_Alafasy;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    /**
     * This must run after the fragment's preference manager exists. The screen is swapped in only
     * when it differs from the current one, and the old screen's l() is called first.
     */
    @Override public final void a() {
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        final PreferenceScreen prefScreen = this.a.a(d_3, b());
        boolean result = false;
        PreferenceManager manager = this.a;
        if (prefScreen != manager.c) {
            if (manager.c != null) {
                manager.c.l();
            }
            manager.c = prefScreen;
            result = true;
        }
        if (result) {
            if (prefScreen != null) {
                b = true;
                // message 1 asks the handler to bind the preferences
                if (c && !e.hasMessages(1)) {
                    e.obtainMessage(1).sendToTarget();
                }
            }
        }
        // onResume dereferences this, so the layout must contain a ListPreference keyed
        // DEFAULT_PLAY_MODE.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            // The listener is registered in onResume and removed here, so it only runs while the
            // screen is in the foreground.
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override public void onResume() {
        super.onResume();
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = a(key);
        // Only ListPreference keys are handled. Changes to other preference types are ignored.
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            preference.a(listPref.f());
        }
    }
}
