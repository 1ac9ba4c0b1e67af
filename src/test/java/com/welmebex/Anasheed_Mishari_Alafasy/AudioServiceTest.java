/*
 * Drives AudioService through startCommand with intents built from its own action getters, while
 * ShadowMediaPlayer answers for each data source from the info registered in setUp. Time passes
 * only when the tests idle the main looper, so each step can be traced in milliseconds: play, wait
 * 200 ms to prepare, then 10000 ms to reach the end. Broadcasts build up in one list; last() and
 * states() read it. A real AudioCacheService is wired in through the shadow's bindService, so
 * cached tracks play from their file paths.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.welmebex.Anasheed_Mishari_Alafasy.AudioService.PlaybackState;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.welmebex.Anasheed_Mishari_Alafasy.";
    /**
     * No server is needed, because ShadowMediaPlayer answers for these data sources from the info
     * added in setUp.
     */
    private static final String URL0 = "http://localhost:8631/track0.mp3";
    private static final String URL1 = "http://localhost:8631/track1.mp3";

    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private AudioCacheService cache;
    private ServiceController<AudioCacheService> cacheController;

    /** LocalBroadcastManager outlives the test: the services leave it with their receivers. */
    @After
    public void tearDown() {
        controller.destroy();
        cacheController.destroy();
    }

    @Before
    public void setUp() {
        // Tracks of 10 s that take 200 ms to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL0), new ShadowMediaPlayer.MediaInfo(10000, 200));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL1), new ShadowMediaPlayer.MediaInfo(10000, 200));
        // Only these five actions are recorded, each with the package prefix and "broadcast.".
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        for (String action : new String[] {"POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The host hands AudioService the real cache service when it binds it.
        Application app = RuntimeEnvironment.getApplication();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        // bindService to AudioCacheService now connects with this binder, so AudioService shares
        // the cache the test sets up.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @Test
    public void playPauseResumeSeekAndStop() {
        Playlist playlist = playlist("p1", URL0, URL1);
        service.setPlaylist(playlist);
        service.playerType = 2;
        assertTrue(service.isStopped());

        // send idles for 0 ms only, which is short of the 200 ms preparation, so the service is
        // still Preparing.
        send(play(1));
        assertEquals(PlaybackState.Preparing, service.state);
        // The 200 ms preparation has elapsed, so playback has begun.
        idle(200);
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertEquals(PlaybackState.Playing, playlist.playbackState);
        assertEquals(1, service.currentTrackIndex);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(URL1, service.getCurrentItem().uri);
        assertTrue(service.isStreaming());
        Intent playing = last("STATE_CHANGED");
        assertEquals(2, playing.getIntExtra(P + "extra.PLAYER_TYPE", 0));
        assertEquals(URL1, ((AudioItem) playing.getParcelableExtra(P + "extra.CURRENT_ITEM")).uri);
        assertEquals(list("Preparing", "Playing"), states());

        idle(2000);
        Intent position = last("POSITION_CHANGED");
        assertEquals(URL1, position.getStringExtra(P + "extra.FILE"));
        // Position broadcasts are periodic, so the reported value may differ from 2000 by up to
        // 100 ms.
        assertEquals(2000, position.getIntExtra(P + "extra.SEEK_POSITION", -1), 100);
        service.seekTo(7000);
        idle(0);
        assertEquals(7000, service.getPosition());
        assertEquals(10000, service.getDuration());

        send(new Intent(service.getPauseAction()));
        // One second of pause leaves the position at the 7000 it was sought to.
        idle(1000);
        assertTrue(service.isPaused());
        assertEquals(7000, service.getPosition());
        send(play(1));
        // Resuming needs no new preparation, so send's idle of 0 ms is enough.
        assertTrue(service.isPlaying());
        send(new Intent(service.getStopAction()));
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
        // One STATE_CHANGED per transition, in order, with Preparing sent once for the first play.
        assertEquals(list("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        assertEquals(PlaybackState.Stopped, playlist.playbackState);
    }

    @Test
    public void trackInTheCachePlaysFromItsFile() {
        // Marks URL0 as kept, so getFilePath gives its path in the cache. Media info with 0 ms
        // preparation is registered for that path.
        cache.setItemKept(URL0, true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(URL0)), new ShadowMediaPlayer.MediaInfo(10000, 0));
        service.setPlaylist(playlist("p1", URL0, URL1));
        service.setActive(true);
        send(play(0));
        assertTrue(service.isPlaying());
        assertTrue(service.isPlayingFromCache());
        assertFalse(service.isStreaming());
    }

    @Test
    public void endOfTrackFollowsRepeatModeAndNextPreviousMove() {
        Playlist playlist = playlist("p1", URL0, URL1);
        service.setPlaylist(playlist);
        send(play(0));
        idle(200);

        // OFF: the end of track 0 goes on to track 1; the end of the last track stops.
        idle(10000);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        idle(200);
        assertEquals(1, service.currentTrackIndex);
        assertTrue(service.isPlaying());
        // Track 1 is the last, so its end stops playback and the index stays at 1.
        idle(10000);
        assertTrue(service.isStopped());
        assertEquals(1, playlist.getCurrentIndex());

        // ALL_TRACKS wraps from the last track to the first; ONE_TRACK plays the same again.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(play(1));
        // 10200 = 200 preparation + 10000 duration; the end of track 1 wraps to index 0.
        idle(10200);
        assertEquals(0, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Cleared so last() can find only the broadcast of the ONE_TRACK repeat.
        broadcasts.clear();
        idle(10200);
        assertEquals(0, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        idle(200);
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());

        // Next announces TRACK_CHANGED at once. Previous goes back to 0, then needs 200 ms to
        // prepare before it plays.
        send(new Intent(service.getNextAction()));
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        send(new Intent(service.getPreviousAction()));
        idle(200);
        assertEquals(0, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());
    }

    @Test
    public void failingSourceSendsErrorAndUnknownPlaylistIsLoadedFirst() throws Exception {
        String bad = "http://localhost:8631/missing.mp3";
        // setting this data source throws, and the exception's message is expected in the ERROR
        // broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("not found"));
        service.setPlaylist(playlist("p1", bad));
        send(play(0));
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("not found"));
        assertTrue(service.isStopped());

        // A PLAY from a PendingIntent for playlist p2, which the service lacks.
        Application app = RuntimeEnvironment.getApplication();
        Intent load = new Intent(P + "Podcast28107.PlaylistManager.action.LOAD");
        load.setClassName(app, P + "Podcast28107_PlaylistManager");
        Intent intent = play(1);
        intent.putExtra(P + "extra.PLAYLIST_ID", "p2");
        intent.putExtra(P + "extra.TITLE", "Second");
        intent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 7, load, PendingIntent.FLAG_IMMUTABLE));
        // Cleared so the next recorded start is the service's load request.
        shadowOf(app).clearStartedServices();
        send(intent);
        // The service sent PLAYLIST_LOAD_INTENT, which starts the playlist manager.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        // While the playlist loads, the TITLE extra is the now-playing text.
        assertEquals("Second", service.getNowPlayingText());
        assertTrue(service.isStopped());

        // The manager reports from its worker thread; only the playlist with the id plays.
        final Playlist other = playlist("p3", URL0, URL1);
        final Playlist loaded = playlist("p2", URL0, URL1);
        // onPlaylistLoaded is static and is called off the main thread. p3 is ignored because only
        // the awaited id p2 plays. After the join, idle(200) lets the handoff to the main thread
        // and the preparation finish.
        Thread worker = new Thread(() -> {
            AudioService.onPlaylistLoaded(other);
            AudioService.onPlaylistLoaded(loaded);
        });
        worker.start();
        worker.join();
        idle(200);
        assertSame(loaded, service.getPlaylist());
        // The index comes from the PLAY intent that asked for p2.
        assertEquals(1, service.currentTrackIndex);
        assertTrue(service.isPlaying());
    }

    private static Playlist playlist(String id, String... uris) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        for (String uri : uris) {
            // Every item is REMOTE, so playing it counts as streaming.
            playlist.items.add(new AudioItem(uri, "Title of " + uri, null, AudioItem.TrackType.REMOTE));
        }
        return playlist;
    }

    private Intent play(int trackIndex) {
        Intent intent = new Intent(service.getPlayAction(), null, RuntimeEnvironment.getApplication(), AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        intent.putExtra(P + "extra.PLAYER_TYPE", 2);
        return intent;
    }

    private void send(Intent intent) {
        // Each start uses id 1. idle(0) runs whatever the start posted at once.
        controller.withIntent(intent).startCommand(0, 1);
        idle(0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Intent last(String action) {
        // Scans from the newest backwards, so the latest match is returned; an action never seen
        // fails the test.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((P + "broadcast." + action).equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        throw new AssertionError("no " + action);
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    private static List<String> list(String... values) {
        return java.util.Arrays.asList(values);
    }
}
