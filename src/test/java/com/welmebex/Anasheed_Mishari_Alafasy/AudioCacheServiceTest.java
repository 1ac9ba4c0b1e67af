/*
 * Drives AudioCacheService end to end the way the screens do. bind() starts and binds it, and the
 * tests then call its download, delete and cancel methods. run() stands in for the system: it
 * creates and starts the helper services the app asked for, idles the main looper and polls a
 * condition on the local broadcasts collected so far. The broadcasts list, the running controllers
 * and startId are shared across every run() call in a test. tearDown destroys the bound services
 * first, then the helpers, then stops the feed server.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.welmebex.Anasheed_Mishari_Alafasy.CacheItem.CacheState;
import feedserver.FeedServer;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * AudioCacheService driven as the screens drive it, against the feed stand-in serving a temporary
 * folder. Robolectric only records started services, so run() starts the recorded ones as the
 * system would (one instance per class); their IntentService workers run on real threads.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The package prefix, put before every action and extra name the tests match.
     */
    private static final String P = "com.welmebex.Anasheed_Mishari_Alafasy.";
    private static final String FROM_URI = P + "extra.FROM_URI";

    @Rule public TemporaryFolder feeds = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * setUp fills all 3000 bytes with 7. A downloaded file must equal them byte for byte, and the
     * final progress must report 3000.
     */
    private final byte[] audio = new byte[3000];
    /**
     * One controller per helper class, reused so that each later start reaches the same instance's
     * queue, as with a single running service.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Starts of any service outside the four helpers, such as the autoplay PLAY sent to
     * AudioService.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> bound = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private FeedServer server;
    /**
     * Grows with every start. An IntentService stops itself with the id of the start it just
     * handled, which only takes effect for the newest id, so ids must not repeat.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Robolectric starts with external storage "removed"; a phone has it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Arrays.fill(audio, (byte) 7);
        // missing.mp3 is left out of the folder on purpose, so that it answers 404.
        Files.write(new File(feeds.getRoot(), "episode1.mp3").toPath(), audio);
        Files.write(new File(feeds.getRoot(), "page.html").toPath(), "<html></html>".getBytes("UTF-8"));
        // url() builds request URLs from the port read back with getPort.
        server = new FeedServer(feeds.getRoot(), 0);
        AudioCacheService.registerCache("audio_cache.dat", null);
        IntentFilter filter = new IntentFilter();
        // Only broadcasts with these actions reach the list; any other action is never recorded.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        // An intent matches only when the filter holds all of its categories, so this admits
        // broadcasts sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /** LocalBroadcastManager outlives the test, so every receiver left on it is taken off. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> controller : bound) {
            controller.destroy();
        }
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        server.stop();
    }

    private String url(String name) {
        return "http://localhost:" + server.getPort() + "/" + name;
    }

    /** START + bind, then the two cache files every screen names. */
    private AudioCacheService bind() {
        Intent start = new Intent(P + "AudioCache.action.START", null, context, AudioCacheService.class);
        // Started with id 1 before binding. The binder's serviceReference then yields the instance
        // itself.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
        @SuppressWarnings("unchecked")
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(start)).serviceReference.get();
        service.setCurrentFile("audio_cache.dat");
        service.loadAndMerge("Podcast28107_cache.dat");
        bound.add(controller);
        return service;
    }

    /** The last broadcast of action (after the package prefix) whose FROM_URI (or FILENAME) is about. */
    private Intent broadcast(String action, String about) {
        // Keeps scanning to the end, so the last match wins; of several PROGRESS broadcasts, the
        // final one carries the full count. Matching on either FROM_URI or FILENAME lets one
        // helper find download broadcasts by URL and LOADED or SAVED by cache file name.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((P + action).equals(intent.getAction())
                    && (about.equals(intent.getStringExtra(FROM_URI)) || about.equals(intent.getStringExtra(P + "extra.FILENAME")))) {
                found = intent;
            }
        }
        return found;
    }

    /** Starts what the app started and lets the main looper run until done holds. */
    private void run(BooleanSupplier done) throws Exception {
        // Each round idles 10 ms of looper time and sleeps 10 ms of real time, so a timeout comes
        // only after at least 30 s.
        for (int i = 0; i < 3000; i++) {
            Intent intent;
            // Drains every start recorded so far, because a helper can start another service while
            // it runs.
            while ((intent = shadowOf((Application) context).getNextStartedService()) != null) {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (Arrays.asList(FileDownloader.class, AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class).contains(type)) {
                    ServiceController<? extends Service> controller = running.get(type);
                    if (controller == null) {
                        controller = Robolectric.buildService(type.asSubclass(Service.class), intent).create();
                        running.put(type, controller);
                    }
                    controller.withIntent(intent).startCommand(0, ++startId);
                } else {
                    otherStarts.add(intent);
                }
            }
            // Moves the main looper's clock ahead so broadcasts posted from the worker threads get
            // delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return;
            }
            // Real time for the IntentService worker threads and the server to make progress.
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void downloadAndPlayCachesTheEpisodeKeepsItInTheSavedIndexAndPlaysIt() throws Exception {
        AudioCacheService service = bind();
        String episode = url("episode1.mp3");
        Intent play = new Intent(P + "AudioService.action.PLAY", null, context, AudioService.class);
        // Handed over as autoplay. The start it causes shows up in otherStarts.
        PendingIntent autoplay = PendingIntent.getService(context, 1, play, PendingIntent.FLAG_IMMUTABLE);

        assertTrue(service.startDownload(episode, false, true, autoplay));
        // Waits for the index to be SAVED, not just DOWNLOADED, so the reload below has something
        // to read.
        run(() -> broadcast("AudioCache.broadcast.SAVED", "audio_cache.dat") != null);

        assertNotNull(broadcast("AudioCache.broadcast.DOWNLOADING", episode));
        Intent progress = broadcast("FileDownloader.broadcast.PROGRESS", episode);
        assertEquals(audio.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(audio.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        File file = new File(broadcast("AudioCache.broadcast.DOWNLOADED", episode).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertEquals(CacheState.DOWNLOADED, service.getStatus(episode));
        assertTrue(service.isCached(episode));
        assertEquals(P + "AudioService.action.PLAY", otherStarts.get(0).getAction());

        // A new service, with nothing left in memory, reads the saved index.
        bound.remove(0).destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Cleared so the LOADED check below cannot match a broadcast from the first instance.
        broadcasts.clear();
        AudioCacheService reloaded = bind();
        run(() -> broadcast("AudioCache.broadcast.LOADED", "audio_cache.dat") != null);
        assertEquals(CacheState.DOWNLOADED, reloaded.getStatus(episode));
        assertTrue(reloaded.isCached(episode));
        assertEquals(file.getPath(), reloaded.getFilePath(episode));

        // A download asked for again finds the file cached and leaves no download notification.
        assertTrue(reloaded.startDownload(episode, false, false, null));
        assertTrue(shadowOf(reloaded).isForegroundStopped());
    }

    @Test
    public void failedDownloadsReportTheirErrorADeleteRemovesTheFileAndACancelEndsCancelled() throws Exception {
        AudioCacheService service = bind();

        // A 404 and a text/html answer end in ERROR, told to the screens with the URI and a message.
        String missing = url("missing.mp3");
        String page = url("page.html");
        // true only says the download was queued; the failure arrives later as an ERROR broadcast.
        assertTrue(service.downloadFile(missing, false));
        assertTrue(service.downloadFile(page, false));
        // Waits for both errors in one condition, whatever order they arrive in.
        run(() -> broadcast("AudioCache.broadcast.ERROR", missing) != null && broadcast("AudioCache.broadcast.ERROR", page) != null);
        for (String uri : new String[] {missing, page}) {
            assertFalse(broadcast("AudioCache.broadcast.ERROR", uri).getStringExtra(P + "extra.ERROR_MESSAGE").isEmpty());
            assertEquals(CacheState.ERROR, service.getStatus(uri));
            // The path the cache assigned to the failed URI holds no partial file.
            assertFalse(new File(service.getFilePath(uri)).exists());
        }

        // Delete removes a downloaded file and says so.
        String episode = url("episode1.mp3");
        service.downloadFile(episode, false);
        run(() -> broadcast("AudioCache.broadcast.DOWNLOADED", episode) != null);
        File file = new File(service.getFilePath(episode));
        assertTrue(file.exists());
        assertTrue(service.deleteFile(episode));
        run(() -> broadcast("AudioCache.broadcast.DELETED", episode) != null);
        assertFalse(file.exists());
        assertFalse(service.isCached(episode));

        // A cancel while the server still holds its answer ends CANCELLED, with no file left.
        try (HeldAnswer held = new HeldAnswer(audio)) {
            String slow = "http://localhost:" + held.socket.getLocalPort() + "/slow.mp3";
            service.downloadFile(slow, false);
            // The cancel must reach a download that has already begun.
            run(() -> service.getStatus(slow) == CacheState.DOWNLOADING);
            // The request has reached the socket, so the downloader is now blocked waiting for the
            // held answer.
            assertTrue(held.requested.await(10, TimeUnit.SECONDS));
            service.cancelDownload(slow);
            run(() -> broadcast("FileDownloader.broadcast.CANCELLED", slow) != null);
            // FileDownloader stopped itself; the system ends it, which drops the cancel it queued.
            ServiceController<? extends Service> downloader = running.remove(FileDownloader.class);
            assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
            // The worker's looper is taken before destroy so that its thread can be joined
            // afterwards.
            Looper worker = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
            downloader.destroy();
            // Lets the blocked read finish so the worker thread can end.
            held.release.countDown();
            worker.getThread().join(10000);
            // One round that starts any recorded services and delivers the broadcasts still
            // posted.
            run(() -> true);
            assertEquals(CacheState.CANCELLED, service.getStatus(slow));
            assertFalse(new File(service.getFilePath(slow)).exists());
        }
    }

    /** A loopback server that takes one request and answers it only when released. */
    private static final class HeldAnswer extends Thread implements AutoCloseable {
        /**
         * Bound to loopback on a free port with a backlog of one, since only one request is
         * expected.
         */
        final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        private final byte[] body;

        HeldAnswer(byte[] body) throws Exception {
            this.body = body;
            start();
        }

        @Override public void run() {
            try (Socket client = socket.accept()) {
                InputStream in = client.getInputStream();
                int last = 0;
                int matched = 0;
                // Counts consecutive CR or LF bytes, and any other byte resets the count. Four in
                // a row is the blank line "\r\n\r\n" that ends the request headers, reached at its
                // final LF.
                while (matched < 4 && (last = in.read()) != -1) {
                    matched = (last == '\r' || last == '\n') ? matched + 1 : 0;
                }
                requested.countDown();
                // The answer is held back until the test counts down release.
                release.await();
                OutputStream out = client.getOutputStream();
                // Content-Length equals the body length, and Connection: close ends the exchange
                // after the body.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
                out.write(body);
                out.flush();
            } catch (Exception e) {
                // The test fails on its own asserts.
            }
        }

        @Override public void close() throws Exception {
            // Releases first so run never stays blocked on the latch, then closes the socket so a
            // pending accept throws and the thread can be joined.
            release.countDown();
            socket.close();
            join(10000);
        }
    }
}
