package com.welmebex.Anasheed_Mishari_Alafasy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Fetches the status of a live stream from its SHOUTcast server: execute it with the stream's
 * URL, and it reads the status page /7.html on the same host and port. On the main thread the
 * callback then hears onResult with the figures, or onError with the URL and a code followed by
 * onResult(null). A cancelled task calls back nothing.
 */
public class Downloader extends TrackInfoTask<String, StreamMetadata> {
    /** No connection, or a status other than 200. */
    private static final int ERROR_NO_RESPONSE = -1;
    /** The server took too long; it may answer another time. */
    private static final int ERROR_TIMEOUT = -2;
    /** The answer is not a 7.html status line. */
    private static final int ERROR_NOT_STATUS = -3;

    private final StreamMetadataCallback callback;
    private String url;
    private int errorCode;

    public Downloader(StreamMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            // For example, http://radio.example.com:8000/stream asks http://radio.example.com:8000/7.html.
            URL stream = new URL(url);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) statusPage.openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            // A SHOUTcast v1 server sends the audio, not the page, to a client that is no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NO_RESPONSE;
                return null;
            }
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                // The page is one line.
                String line = reader.readLine();
                return new StreamMetadata(line != null ? line : "");
            } finally {
                reader.close();
            }
        } catch (SocketTimeoutException e) {
            errorCode = ERROR_TIMEOUT;
        } catch (IOException e) {
            errorCode = ERROR_NO_RESPONSE;
        } catch (IllegalArgumentException e) {
            errorCode = ERROR_NOT_STATUS;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata == null) {
            callback.onError(url, errorCode);
        }
        callback.onResult(metadata);
    }
}
