/*
 * Each test walks the screens in SCREENS one after another, opening each with host.openList and
 * driving it through clicks, option items and context-menu items under Robolectric. After each
 * action the test hands host.run the condition that the screen, the AudioService or the
 * SharedPreferences must reach. Rows are checked through rowText and dialogs through text. One
 * Host, and the AudioService taken from it, serve every screen within a test, and a fresh pair is
 * made for each test. Episode titles in the feed are predicted by episodeTitle from the screen's
 * number.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import static com.welmebex.Anasheed_Mishari_Alafasy.Host.P;
import static com.welmebex.Anasheed_Mishari_Alafasy.Host.contextMenu;
import static com.welmebex.Anasheed_Mishari_Alafasy.Host.item;
import static com.welmebex.Anasheed_Mishari_Alafasy.Host.option;
import static com.welmebex.Anasheed_Mishari_Alafasy.Host.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.widget.TextView;
import feedserver.FeedServer;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the podcast list screens, run over every screen in the build. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreenTest {
    /** The podcast screens in the build. */
    static final String[] SCREENS = {"28107", "28108", "28109", "28110", "28111", "28112", "28113", "28114", "28115", "28116", "28117", "28118", "28119", "28120", "28121"};

    /**
     * JUnit gives each test a new, empty folder and deletes it afterwards; only the live-stream
     * test uses it, for the page its stream server returns.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Host host;
    private AudioService audio;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Fetched once here, so every screen in a test's loop is checked against this one service
        // object.
        audio = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    /** The podcast's place in the list, from 1, and the title of its first episode in the feed. */
    private static String episodeTitle(String number, int episode) {
        // The screen number minus 28106 gives the podcast's place, so episodeTitle("28107", 2) is
        // "Podcast 1, episode 2" and episodeTitle("28121", 1) is "Podcast 15, episode 1".
        return "Podcast " + (Integer.parseInt(number) - 28106) + ", episode " + episode;
    }

    @Test
    public void episodesAreExpandedOnTheFirstStartAndLoadedFromTheSavedFileLater() throws Exception {
        for (String n : SCREENS) {
            ActivityController<? extends Activity> first = host.openList(n);
            String prefix = P + "Podcast" + n + ".PlaylistManager.action.";
            // Presence is checked first because indexOf gives -1 for a missing action, and a
            // missing LOAD would otherwise pass the ordering check below whenever EXPAND is found.
            assertTrue(host.started.indexOf(prefix + "LOAD") != -1);
            assertTrue(host.started.indexOf(prefix + "LOAD") < host.started.indexOf(prefix + "EXPAND"));
            assertEquals(episodeTitle(n, 1), rowText(first.get(), 0, R.id.title_text));
            assertEquals(episodeTitle(n, 2), rowText(first.get(), 1, R.id.title_text));
            File saved = new File(first.get().getFilesDir(), "Podcast" + n + "_playlist.json");
            final SharedPreferences manager = host.app.getSharedPreferences(P + "Podcast" + n + ".PlaylistManager", 0);
            // Both the saved JSON file and a STATUS of SAVED are awaited before the screen is
            // destroyed, so the second start finds the file written.
            host.run(() -> saved.exists() && "SAVED".equals(manager.getString("STATUS", null)));
            first.pause().stop().destroy();

            // Cleared so the checks on the second start see only the actions that start produced.
            host.started.clear();
            ActivityController<? extends Activity> second = host.openList(n);
            assertTrue(host.started.contains(prefix + "LOAD"));
            // With the saved file in place, the second start loads it without expanding the feed
            // again, yet still shows the same first episode.
            assertFalse(host.started.contains(prefix + "EXPAND"));
            assertEquals(episodeTitle(n, 1), rowText(second.get(), 0, R.id.title_text));
            second.pause().stop().destroy();
        }
    }

    @Test
    public void refreshExpandsAgainWithASpinnerAndStopsItWhenTheFeedFails() throws Exception {
        for (String n : SCREENS) {
            final Activity screen = host.openList(n).get();
            final SharedPreferences manager = screen.getSharedPreferences(P + "Podcast" + n + ".PlaylistManager", 0);
            host.started.clear();
            screen.onOptionsItemSelected(option(screen, R.id.refresh));
            // The refresh option carries an action view, the spinner, while the expansion runs;
            // the wait below needs it gone again together with STATUS SAVED.
            assertNotNull(option(screen, R.id.refresh).getActionView());
            host.run(() -> "SAVED".equals(manager.getString("STATUS", null)) && option(screen, R.id.refresh).getActionView() == null);
            assertTrue(host.started.contains(P + "Podcast" + n + ".PlaylistManager.action.EXPAND"));

            // The finally block restarts the feeds even when an assertion in between throws, so
            // later screens and tests are not left with the feeds stopped.
            Host.stopFeeds();
            try {
                screen.onOptionsItemSelected(option(screen, R.id.refresh));
                assertNotNull(option(screen, R.id.refresh).getActionView());
                host.run(() -> "ERROR_EXPANDING".equals(manager.getString("STATUS", null)) && option(screen, R.id.refresh).getActionView() == null);
                // After ERROR_EXPANDING, the rows still hold the episodes from the earlier
                // successful refresh.
                assertEquals(episodeTitle(n, 1), rowText(screen, 0, R.id.title_text));
            } finally {
                Host.startFeeds();
            }
        }
    }

    @Test
    public void playbackControlsDriveTheServiceAndTheRowsFollowIt() throws Exception {
        for (String n : SCREENS) {
            final Activity screen = host.openList(n).get();
            screen.findViewById(R.id.play).performClick();
            host.run(() -> audio.isPlaying());
            assertEquals(0, audio.currentTrackIndex);
            // Row 0's status line follows the service, first as Playing and later as Paused.
            assertEquals("Playing", rowText(screen, 0, R.id.status_text));

            screen.findViewById(R.id.next).performClick();
            host.run(() -> audio.isPlaying() && audio.currentTrackIndex == 1);
            screen.findViewById(R.id.prev).performClick();
            host.run(() -> audio.isPlaying() && audio.currentTrackIndex == 0);
            // Position above zero is awaited before pausing, so the later wait for position 0
            // tests a change and not the starting value.
            host.run(() -> audio.getPosition() > 0);
            screen.findViewById(R.id.pause).performClick();
            host.run(() -> audio.isPaused() && "Paused".equals(rowText(screen, 0, R.id.status_text)));

            screen.onContextItemSelected(item(contextMenu(screen, 0), 18));
            host.run(() -> audio.getPosition() == 0);
            screen.findViewById(R.id.stop).performClick();
            host.run(() -> audio.isStopped());

            // A track that fails to play shows the error in the status line.
            String second = audio.getPlaylist().getUri(1);
            // ShadowMediaPlayer makes setting this data source throw the given IOException, so
            // starting row 1 fails and the track title is expected to carry the message
            // "Unreachable".
            ShadowMediaPlayer.addException(DataSource.toDataSource(second), new IOException("Unreachable"));
            screen.onContextItemSelected(item(contextMenu(screen, 1), 14));
            host.run(() -> ((TextView) screen.findViewById(R.id.track_title)).getText().toString().contains("Unreachable"));
        }
    }

    @Test
    public void repeatMenuSetsTheModeOfTheServiceAndThePlaylist() throws Exception {
        for (String n : SCREENS) {
            Activity screen = host.openList(n).get();
            screen.findViewById(R.id.play).performClick();
            host.run(() -> audio.isPlaying());
            // items and ids are parallel: the option ids[i] must set the playlist's repeat mode to
            // items[i] and save that name as REPEAT_MODE in the SoundBoardActivity preferences.
            String[] items = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
            int[] ids = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
            for (int i = 0; i < ids.length; i++) {
                assertTrue(screen.onOptionsItemSelected(option(screen, ids[i])));
                assertEquals(items[i], audio.getPlaylist().repeatMode.name());
                assertEquals(items[i], screen.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
            }
            // The repeat button steps on from the current mode.
            for (String mode : items) {
                // The menu loop leaves the mode at OFF, so the three clicks must give ONE_TRACK,
                // then ALL_TRACKS, then OFF again, one full cycle.
                screen.findViewById(R.id.indicator_repeat).performClick();
                assertEquals(mode, audio.getPlaylist().repeatMode.name());
            }
        }
    }

    @Test
    public void contextMenuStreamsAndDeletesADownloadedEpisode() throws Exception {
        for (String n : SCREENS) {
            final Activity screen = host.openList(n).get();
            screen.onContextItemSelected(item(contextMenu(screen, 1), 14));
            host.run(() -> audio.isPlaying() && audio.currentTrackIndex == 1);
            // A row started from its context menu, with nothing downloaded yet, plays by
            // streaming.
            assertTrue(audio.isStreaming());

            final AudioCacheService cache = host.service(AudioCacheService.class);
            final String uri = audio.getPlaylist().getUri(0);
            // Row 0's menu has no item 19 until the episode is cached; once the file exists the
            // item appears, and selecting it must remove both the cache entry and the file.
            assertNull(item(contextMenu(screen, 0), 19));
            cache.downloadFile(uri, false);
            host.run(() -> cache.isCached(uri));
            final File file = new File(cache.getFilePath(uri));
            assertTrue(file.exists());
            screen.onContextItemSelected(item(contextMenu(screen, 0), 19));
            host.run(() -> !cache.isCached(uri) && !file.exists());
        }
    }

    @Test
    public void trackInfoShowsALiveStreamsFiguresAndTheTags() throws Exception {
        File page = folder.newFolder("stream");
        // The live stream's figures are fetched from /7.html on its host: six comma-separated
        // figures, then the song title, which keeps its own comma, so this page gives 5 listeners,
        // 3 unique and 128 kbps.
        Files.write(new File(page, "7.html").toPath(), "<html><body>5,1,9,100,3,128,Song, A</body></html>".getBytes("UTF-8"));
        // Port 0 lets the system pick a free port, which getPort reads back for the stream's URI.
        FeedServer stream = new FeedServer(page, 0);
        try {
            for (String n : SCREENS) {
                // A saved playlist with a live stream: the stream server's figures are shown.
                Playlist live = new Playlist();
                // The id counts from 0 while episodeTitle counts from 1, so screen 28107 saves the
                // id Podcast28107/podcast_playlist_0.
                live.id = "Podcast" + n + "/podcast_playlist_" + (Integer.parseInt(n) - 28107);
                live.items.add(new AudioItem("http://localhost:" + stream.getPort() + "/live", "Live", "On air", AudioItem.TrackType.LIVE_STREAM));
                // Saved before opening, so the screen shows this one-item playlist in place of the
                // feed's episodes.
                new Playlist.PlaylistLoader(live).save(host.app, "Podcast" + n + "_playlist.json");
                ActivityController<? extends Activity> first = host.openList(n);
                assertEquals("Live", rowText(first.get(), 0, R.id.title_text));
                first.get().onContextItemSelected(item(contextMenu(first.get(), 0), 6));
                host.run(() -> text(R.id.shoutcast_text).contains("Listeners: 5 (3 unique)"));
                assertTrue(text(R.id.title_text).endsWith("Song, A"));
                assertTrue(text(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
                assertEquals("On air", text(R.id.description_text));
                first.pause().stop().destroy();

                // An episode's tags, on a screen that has refreshed the feed.
                final Activity screen = host.openList(n).get();
                // The refresh replaces the saved live stream with the feed's episodes, which is
                // awaited through the first row's title.
                screen.onOptionsItemSelected(option(screen, R.id.refresh));
                host.run(() -> rowText(screen, 0, R.id.title_text).equals(episodeTitle(n, 1)));
                // The URI is taken from the adapter, so the tags below are registered under
                // exactly the URI that row holds.
                AudioItem episode = ((PlaylistAdapter) Host.list(screen).getAdapter()).getItem(0);
                String uri = episode.uri;
                ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
                ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album B");
                screen.onContextItemSelected(item(contextMenu(screen, 0), 6));
                host.run(() -> text(R.id.artist_text).equals("Artist A"));
                assertEquals("Album B", text(R.id.album_text));
                assertEquals(episodeTitle(n, 1), text(R.id.title_text));
                assertEquals(episode.description, text(R.id.description_text));
            }
        } finally {
            // Stopped in finally so the server's port and thread are freed even when an assertion
            // fails inside the loop.
            stream.stop();
        }
    }

    private static String text(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives an empty string until a dialog is showing and holds the view, so host.run
        // conditions that call contains or equals don't throw before the track-info dialog opens.
        TextView view = dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(id) : null;
        return view != null ? view.getText().toString() : "";
    }

    @Test
    public void menusAndRowsOpenTheEpisodeThePreferencesAndGoUpToTheStart() throws Exception {
        for (String n : SCREENS) {
            Activity screen = host.openList(n).get();
            // Row 1 must start the screen's own Podcast<n>_Episode activity with TRACK_INDEX 1;
            // the default of -1 tells an absent extra apart from a real index.
            Host.list(screen).findViewHolderForAdapterPosition(1).itemView.performClick();
            Intent episode = shadowOf(screen).getNextStartedActivity();
            assertEquals(P + "Podcast" + n + "_Episode", episode.getComponent().getClassName());
            assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

            screen.findViewById(R.id.play).performClick();
            host.run(() -> audio.isPlaying());
            screen.onOptionsItemSelected(option(screen, R.id.goto_current_track));
            // While track 0 plays, going to the current track must send TRACK_INDEX 0.
            assertEquals(0, shadowOf(screen).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));

            screen.onOptionsItemSelected(option(screen, R.id.preferences));
            assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            // A RoboMenuItem with android.R.id.home stands for the up button, which must start
            // MainActivity and finish this screen.
            screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
            Intent up = shadowOf(screen).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }
}
