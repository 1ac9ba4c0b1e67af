package com.welmebex.Anasheed_Mishari_Alafasy;

import static com.welmebex.Anasheed_Mishari_Alafasy.Host.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of the episode screens, each opened from its podcast screen's row. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
    private Host host;
    private AudioService audio;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        audio = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    /** Opens the episode screen of the row, as a tap on it does. */
    private Activity openEpisode(String n, int row) throws Exception {
        // The screen tested before may have left the service playing or paused on its own list.
        host.app.startService(new Intent(P + "audio.action.STOP", null, host.app, AudioService.class));
        host.run(() -> audio.isStopped());
        Activity list = host.openList(n).get();
        Host.list(list).findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        Activity episode = host.open(Host.screen(n, "_Episode"), intent).get();
        host.run(() -> true);
        return episode;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheEpisodeAndPlaysPausesAndSeeksIt() throws Exception {
        for (String n : PodcastScreenTest.SCREENS) {
            final Activity screen = openEpisode(n, 1);
            AudioItem item = audio.getPlaylist().getItem(1);
            assertEquals(item.title, text(screen, R.id.title_text));
            assertEquals("2 of " + audio.getPlaylist().size(), text(screen, R.id.track_text));
            assertFalse(text(screen, R.id.date_text).isEmpty());
            assertEquals(item.description, text(screen, R.id.description_text));

            screen.findViewById(R.id.play).performClick();
            host.run(() -> audio.isPlaying() && audio.currentTrackIndex == 1 && screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
            assertTrue(audio.isStreaming());
            assertEquals("0:10", text(screen, R.id.time_total));
            assertEquals(screen.getString(R.string.status_playing), text(screen, R.id.status_text));

            SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
            assertEquals(10000, seekBar.getMax());
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
            host.run(() -> audio.getPosition() >= 5000 && text(screen, R.id.time_current).startsWith("0:0"));
            screen.findViewById(R.id.pause).performClick();
            host.run(() -> audio.isPaused() && screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void downloadPlayModeDownloadsTheEpisodeWithProgressThenPlaysTheFile() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        for (String n : PodcastScreenTest.SCREENS) {
            final Activity screen = openEpisode(n, 0);
            final AudioCacheService cache = host.service(AudioCacheService.class);
            final String uri = audio.getPlaylist().getUri(0);
            screen.findViewById(R.id.play).performClick();
            host.run(() -> cache.isCached(uri) && text(screen, R.id.status_text).equals(screen.getString(R.string.status_downloaded)));
            assertFalse(audio.isPlaying());
            long size = new File("stubs/feeds/audio/" + uri.substring(uri.lastIndexOf('/') + 1)).length();
            assertEquals(TimeFormatter.toProgressUnits(size), ((ProgressBar) screen.findViewById(R.id.download_progress)).getMax());
            // Once downloaded, play plays the file.
            screen.findViewById(R.id.play).performClick();
            host.run(() -> audio.isPlaying() && audio.isPlayingFromCache());
            assertEquals(0, audio.currentTrackIndex);
        }
    }

    @Test
    public void menuRewindsStopsGoesToTheCurrentTrackAndOpensPreferences() throws Exception {
        for (String n : PodcastScreenTest.SCREENS) {
            final Activity screen = openEpisode(n, 1);
            screen.findViewById(R.id.play).performClick();
            host.run(() -> audio.isPlaying() && audio.getPosition() > 0);
            screen.onOptionsItemSelected(Host.option(screen, R.id.rewind));
            host.run(() -> audio.getPosition() < 100);

            screen.onOptionsItemSelected(Host.option(screen, R.id.stop));
            host.run(() -> audio.isStopped());

            screen.onOptionsItemSelected(Host.option(screen, R.id.preferences));
            assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
