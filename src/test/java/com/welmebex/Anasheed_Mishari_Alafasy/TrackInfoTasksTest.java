/*
 * Runs the Downloader, AssetInfoTask and RemoteInfoTask tasks and checks what their callbacks
 * receive; both callbacks append to one list, heard, in call order. A com.sun.net.httpserver
 * server on a free local port answers every path with the current status and body and records the
 * path it was asked for. It can also hold its answer on a latch, and tests change these fields
 * between runs. Tags come from ShadowMediaMetadataRetriever entries registered before each run,
 * and finish waits out the background work and then the main-thread callback.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info tasks; a local server stands in for a live stream's SHOUTcast server. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private HttpServer server;
    private String streamUrl;
    /**
     * These fields are volatile because the handler thread writes requestedPath and reads status,
     * body and gate, while the test thread does the reverse.
     */
    private volatile String requestedPath;
    private volatile int status = 200;
    private volatile String body = "<html><body>5,1,10,100,4,128,Artist - Song, Live</body></html>";
    /**
     * Null lets the handler answer at once; a latch holds each answer until it is counted down.
     */
    private volatile CountDownLatch gate;
    /**
     * It has a count of 1, so the first request to reach the handler releases any wait on it, and
     * later requests change nothing.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /** What the callbacks heard, in order. */
    private final List<Object> heard = new ArrayList<>();

    private final StreamMetadataCallback streamCallback = new StreamMetadataCallback() {
        @Override public void onResult(StreamMetadata metadata) {
            heard.add(metadata);
        }

        // A failure adds two entries, the URL and then the code, so heard can be matched against
        // one flat list.
        @Override public void onError(String url, int code) {
            heard.add(url);
            heard.add(code);
        }
    };

    private final TrackInfoCallback tagCallback = info -> heard.add(info);

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            requestedPath = exchange.getRequestURI().getPath();
            requested.countDown();
            try {
                if (gate != null) {
                    gate.await();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        streamUrl = "http://localhost:" + server.getAddress().getPort() + "/live/stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Lets a started task run to its end, callbacks included. */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        // Robolectric runs work posted to the main looper only when the looper is idled, so the
        // result callback lands in heard here, after get has returned.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamStatusLineGivesTheSevenFigures() throws Exception {
        finish(new Downloader(streamCallback).execute(streamUrl));

        assertEquals("/7.html", requestedPath);
        assertEquals(1, heard.size());
        StreamMetadata metadata = (StreamMetadata) heard.get(0);
        // The figures come in page order: 5 current, 1 status, 10 peak, 100 maximum, 4 unique
        // listeners and 128 kbps bitrate. Everything after the sixth comma is the song title,
        // commas included.
        assertEquals(Arrays.asList(5, 1, 10, 100, 4, 128), Arrays.asList(metadata.currentListeners,
                metadata.status, metadata.peakListeners, metadata.maxListeners,
                metadata.uniqueListeners, metadata.bitrate));
        assertEquals("Artist - Song, Live", metadata.getSongTitle());
    }

    @Test
    public void assetTagsComeBackAsTrackInfo() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        // Built from the same descriptor, offset 0 and length 64 that the asset descriptor
        // carries, so the metadata below is registered for the source those values describe.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title A");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album B");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2009");

        finish(new AssetInfoTask(tagCallback).execute(afd));

        TrackInfo info = (TrackInfo) heard.get(0);
        assertEquals(Arrays.asList("Title A", "Artist A", "Album B", "2009"),
                Arrays.asList(info.title, info.artist, info.album, info.year));
    }

    @Test
    public void remoteTagsComeBackAsTrackInfo() throws Exception {
        String url = "http://localhost:" + server.getAddress().getPort() + "/episode1.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2011");

        finish(new RemoteInfoTask(tagCallback).execute(url));

        TrackInfo info = (TrackInfo) heard.get(0);
        // Album was never registered, so it comes back as null.
        assertEquals(Arrays.asList("Artist A", null, "2011"), Arrays.asList(info.artist, info.album, info.year));
    }

    @Test
    public void failuresReportTheirCodesAndACancelledTaskReportsNothing() throws Exception {
        // A 404, then a page that is no status line: the code, then a null result.
        status = 404;
        finish(new Downloader(streamCallback).execute(streamUrl));
        status = 200;
        body = "<html><body>Icecast</body></html>";
        finish(new Downloader(streamCallback).execute(streamUrl));
        // Each failed fetch adds three entries: onError's URL and code, then onResult's null. The
        // 404 gives -1 and the page without figures gives -3.
        assertEquals(Arrays.asList(streamUrl, -1, null, streamUrl, -3, null), heard);

        // A file that can't be read gives null tags.
        String broken = "http://localhost:1/broken.mp3";
        // ShadowMediaMetadataRetriever throws this exception when that URL is set as the data
        // source, so the task gets no tags and passes null on.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
                new IllegalArgumentException("no such file"));
        heard.clear();
        finish(new RemoteInfoTask(tagCallback).execute(broken));
        assertEquals(1, heard.size());
        assertNull(heard.get(0));

        // Cancelled while the server holds its answer: nothing is heard, even once it answers.
        heard.clear();
        gate = new CountDownLatch(1);
        Downloader task = new Downloader(streamCallback);
        task.execute(streamUrl);
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // Cancelled while the gate still holds the handler, so the answer is only released after
        // the cancel.
        task.cancel(true);
        gate.countDown();
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to ten seconds, idling the main looper on each pass so the cancelled task's
        // finishing work can run and its status can become FINISHED.
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        // Neither onResult nor onError ran for the cancelled task.
        assertTrue(heard.isEmpty());
    }
}
