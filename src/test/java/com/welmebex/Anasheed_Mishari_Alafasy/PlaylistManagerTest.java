/*
 * Drives each of the fifteen playlist manager services, Podcast28107 to Podcast28121, directly
 * through Robolectric, sending EXPAND, LOAD, SAVE and CANCEL intents and collecting the local
 * broadcasts they send back. use(k) picks a manager by number, reads its action prefix, deletes
 * its saved file and registers a receiver. run starts a new service instance with an intent, and
 * await idles the main looper until a broadcast with the wanted action arrives. Each manager's
 * playlist is reached through a static getter and setter found by reflection, so the test seeds it
 * before an expand and clears it before a load.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import feedserver.FeedServer;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Drives each PodcastNNNNN_PlaylistManager with the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Shared by every manager's extras, unlike the action prefix, which use() reads from each
     * class.
     */
    private static final String EXTRA = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.";
    /**
     * Must match the port in the feed URIs the managers fetch, as the first.uri assertion shows.
     */
    private static final int FEED_PORT = 8631;
    /**
     * Created lazily by the expand test; the error test stops it so that it can hold the port
     * itself.
     */
    private static FeedServer server;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Matching broadcasts in arrival order; run and use clear it, so it holds only replies to the
     * latest start.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Set by use(k) for the manager in hand and read by fileName, await and the intent builders.
     */
    private String number;
    private String prefix;

    @AfterClass
    public static void stopFeeds() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Test
    public void expandFetchesTheFeedSavesItAndLoadReadsItBack() throws Exception {
        // Created only when absent, since the other test stops it and sets it to null.
        if (server == null) {
            server = new FeedServer(new File("stubs/feeds"), FEED_PORT);
        }
        // Managers 0 to 14 are podcasts 28107 to 28121.
        for (int k = 0; k < 15; k++) {
            Class<? extends Service> manager = use(k);
            seed(manager, k);
            run(manager, expandIntent(manager));
            // The expanded broadcast echoes the id that seed gave the playlist.
            Intent expanded = await("PLAYLIST_EXPANDED");
            assertEquals("Podcast" + number + "/podcast_playlist_" + k, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            // SAVE_AFTER_EXPANDING makes the manager also write the file, which PLAYLIST_SAVED
            // reports.
            await("PLAYLIST_SAVED");
            Playlist playlist = playlist(manager);
            // Even k expects three items and odd k two, so k = 0 gives 3 and k = 1 gives 2.
            assertEquals(k % 2 == 0 ? 3 : 2, playlist.size());
            AudioItem first = playlist.getItem(0);
            assertEquals("http://localhost:8631/audio/podcast" + number + "_1.wav", first.uri);
            assertEquals("Podcast " + (k + 1) + ", episode 1", first.title);
            assertEquals("Podcast " + (k + 1) + " host", first.author);
            assertEquals(1, first.duration);
            assertTrue(first.isRemote() && !first.isLiveStream());

            set(manager, null);
            // With the static playlist cleared, a playlist after LOAD can only come from the file.
            // A one-day maximum age keeps the fresh file valid.
            run(manager, loadIntent(manager, 86400000L));
            await("PLAYLIST_LOADED");
            Playlist loaded = playlist(manager);
            assertEquals(playlist.id, loaded.id);
            assertEquals(playlist.size(), loaded.size());
            // Identity and date both survive the round trip through the saved JSON.
            assertTrue(loaded.getItem(0).isSameAs(first));
            assertEquals(first.date, loaded.getItem(0).date);
        }
    }

    @Test
    public void errorsStaleFilesAndCancelAreReported() throws Exception {
        // Frees the port so a plain socket can take it; that socket accepts connections but never
        // answers, so expands wait on it.
        stopFeeds();
        ServerSocket hanging = new ServerSocket(FEED_PORT, 50, InetAddress.getLoopbackAddress());
        // accept below gives up after 60 s if no request arrives.
        hanging.setSoTimeout(60000);
        try {
            for (int k = 0; k < 15; k++) {
                Class<? extends Service> manager = use(k);
                set(manager, null);
                // With the playlist set to null, EXPAND is expected to report ERROR_EXPANDING.
                run(manager, expandIntent(manager));
                assertEquals("ERROR_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));

                // use(k) deleted the file, so LOAD reports NOT_FOUND.
                run(manager, loadIntent(manager, 86400000L));
                assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

                // A saved file from two days ago is stale for a one-day maximum age.
                seed(manager, k);
                // Writes the seeded playlist to the file for the stale check.
                run(manager, new Intent(prefix + "action.SAVE", null, context, manager)
                        .putExtra(EXTRA + "FILENAME", fileName()));
                await("PLAYLIST_SAVED");
                File file = context.getFileStreamPath(fileName());
                JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
                // Moves the saved timestamp back two days, 2 × 86400000 ms, before now.
                json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                run(manager, loadIntent(manager, 86400000L));
                assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

                // CANCEL reaches the expand while it waits on a feed host that never answers.
                ServiceController<? extends Service> running = run(manager, expandIntent(manager));
                // accept returns once the expand has connected, so CANCEL arrives while its
                // request is open.
                try (Socket feedRequest = hanging.accept()) {
                    // Sent straight to the same service instance with a new start id, not through
                    // a new controller.
                    running.get().onStartCommand(new Intent(prefix + "action.CANCEL", null, context, manager), 0, 2);
                    assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
                }

                // An EXPAND that follows a CANCEL reports the cancel alone.
                ServiceController<? extends Service> cancelled = run(manager, new Intent(prefix + "action.CANCEL", null, context, manager));
                // The EXPAND and SAVE reach the instance that has already taken CANCEL, and
                // PLAYLIST_SAVED marks when the errors are counted.
                cancelled.get().onStartCommand(expandIntent(manager), 0, 2);
                cancelled.get().onStartCommand(new Intent(prefix + "action.SAVE", null, context, manager)
                        .putExtra(EXTRA + "FILENAME", fileName()), 0, 3);
                await("PLAYLIST_SAVED");
                List<String> errors = new ArrayList<>();
                for (Intent intent : received) {
                    if (intent.getAction().equals(prefix + "broadcast.ERROR")) {
                        errors.add(intent.getStringExtra(EXTRA + "STATUS"));
                    }
                }
                // Exactly one ERROR, carrying CANCELLED_EXPANDING, may arrive between the CANCEL
                // start and the save.
                assertEquals(Arrays.asList("CANCELLED_EXPANDING"), errors);
            }
            // Once the socket is closed, connections to the port are refused, so a seeded expand
            // fails with ERROR_EXPANDING.
            hanging.close();
            for (int k = 0; k < 15; k++) {
                Class<? extends Service> manager = use(k);
                seed(manager, k);
                run(manager, expandIntent(manager));
                assertEquals("ERROR_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
            }
        } finally {
            // Closing an already closed ServerSocket has no effect; this close covers a failure
            // inside the loops.
            hanging.close();
        }
    }

    /** Picks manager k, clears its file and listens to its broadcasts. */
    @SuppressWarnings("unchecked")
    private Class<? extends Service> use(int k) throws Exception {
        // k = 0 gives 28107 and k = 14 gives 28121.
        number = String.valueOf(28107 + k);
        Class<? extends Service> manager = (Class<? extends Service>) Class.forName(
                getClass().getPackage().getName() + ".Podcast" + number + "_PlaylistManager");
        // Each copy names its own actions, and its static getActionPrefix supplies the prefix.
        prefix = (String) manager.getMethod("getActionPrefix").invoke(null);
        // Each manager starts with no saved playlist file.
        context.deleteFile(fileName());
        received.clear();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + action);
        }
        // The receiver adds into the list the asserts read; await reads it after idling the main
        // looper, which delivers the broadcasts.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return manager;
    }

    private String fileName() {
        return "Podcast" + number + "_playlist.json";
    }

    /** Seeds the manager with the empty playlist its screen builds before an expand. */
    private void seed(Class<? extends Service> manager, int k) throws Exception {
        // Builds a MANUAL playlist with repeat OFF, whose id PLAYLIST_EXPANDED later echoes back.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = "Podcast" + number + "/podcast_playlist_" + k;
        expander.kind = Playlist.PlaylistKind.MANUAL;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = getClass().getPackage().getName() + ".Podcast" + number + "_Episode";
        set(manager, expander.build());
    }

    private Intent expandIntent(Class<? extends Service> manager) {
        // The tracks come from the arrays Podcast<n>_track_files, _titles, _descriptions and
        // _types.
        String arrays = "Podcast" + number + "_track_";
        return new Intent(prefix + "action.EXPAND", null, context, manager)
                .putExtra(EXTRA + "FILES_RES_ID", res(arrays + "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", res(arrays + "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res(arrays + "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", res(arrays + "types"))
                .putExtra(EXTRA + "FILENAME", fileName())
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent loadIntent(Class<? extends Service> manager, long maxAge) {
        return new Intent(prefix + "action.LOAD", null, context, manager)
                .putExtra(EXTRA + "FILENAME", fileName())
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private int res(String name) {
        // getIdentifier returns 0 when no array has that name.
        return context.getResources().getIdentifier(name, "array", context.getPackageName());
    }

    /** Starts the service with the intent; its worker thread handles it. */
    private ServiceController<? extends Service> run(Class<? extends Service> manager, Intent intent) {
        // Clears earlier broadcasts so await sees only replies to this start.
        received.clear();
        // Each call builds a new service instance and starts it with id 1.
        return Robolectric.buildService(manager, intent).create().startCommand(0, 1);
    }

    /** Waits for the broadcast with this action, delivered on the main looper. */
    private Intent await(String action) throws InterruptedException {
        // Polls for up to 60 s, idling the main looper and then sleeping 10 ms, so queued
        // broadcasts reach the receiver.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().equals(prefix + "broadcast." + action)) {
                    return intent;
                }
            }
        }
        throw new AssertionError("No " + action + " from Podcast" + number + "_PlaylistManager; got " + received);
    }

    /** The copy's own static getter and setter of its playlist (their names differ by copy). */
    private static Method playlistStatic(Class<?> manager, boolean setter) {
        // Returns the first static method that takes one Playlist, for the setter, or takes none
        // and returns Playlist, for the getter.
        for (Method m : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && (setter
                    ? m.getParameterCount() == 1 && m.getParameterTypes()[0] == Playlist.class
                    : m.getParameterCount() == 0 && m.getReturnType() == Playlist.class)) {
                // Lets a private method be invoked.
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError(manager + " has no static playlist " + (setter ? "setter" : "getter"));
    }

    private static void set(Class<?> manager, Playlist playlist) throws Exception {
        playlistStatic(manager, true).invoke(null, playlist);
    }

    private static Playlist playlist(Class<?> manager) throws Exception {
        // Fails the test at once when the manager holds no playlist.
        Playlist playlist = (Playlist) playlistStatic(manager, false).invoke(null);
        assertNotNull(playlist);
        return playlist;
    }
}
