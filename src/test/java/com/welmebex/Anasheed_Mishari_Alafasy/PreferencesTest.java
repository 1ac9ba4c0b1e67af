/*
 * Opens the podcast preferences screen under Robolectric and checks the DEFAULT_PLAY_MODE list.
 * With nothing saved, getDefaultPlayMode gives STREAM and the summary shows the stream label. Once
 * the value is set to DOWNLOAD, both the summary and the default follow.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    @Test
    public void chosenPlayModeShowsAsSummaryAndIsTheDefault() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals(activity.getString(R.string.play_mode_stream), mode.getSummary().toString());

        mode.setValue(PlayerType.DOWNLOAD.name());
        // Runs any work the change posted to the main looper before the summary is read.
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.play_mode_download), mode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    }
}
