package com.welmebex.Anasheed_Mishari_Alafasy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP downloads for FileDownloader and SetRingtoneService.
 */
public class HttpUtils {
    /**
     * Told how far a download to a file has come. Returning true from onProgress stops it.
     */
    public interface ProgressListener {
        /** Number of bytes between progress reports. */
        int getProgressInterval();

        /** The Content-Length of the answer, or -1 when the server sends none. */
        void setContentLength(long contentLength);

        /** Called with the bytes read so far; returns true when the download should stop. */
        boolean onProgress(long progress);
    }

    /**
     * Opens a GET connection to url with the given Accept header and, when not null, User-Agent;
     * the timeouts are in milliseconds. The request is sent when the answer is first read.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * True when the answer's Content-Type, without its parameters, is one of the given types; case
     * does not matter. For example "text/html; charset=utf-8" matches "text/html".
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (String type : unacceptableTypes) {
            if (contentType.equals(type.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the answer's body to file, telling the listener the length and, every interval and at
     * the end, the bytes read. A download that fails or that the listener stops leaves no partial
     * file behind. An answer of 400 or more throws (FileNotFoundException for 404).
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        OutputStream out = null;
        boolean complete = false;
        try {
            InputStream in = connection.getInputStream();
            try {
                long contentLength = -1;
                String lengthHeader = connection.getHeaderField("Content-Length");
                if (lengthHeader != null) {
                    try {
                        contentLength = Long.parseLong(lengthHeader.trim());
                    } catch (NumberFormatException e) {
                        contentLength = -1;
                    }
                }
                listener.setContentLength(contentLength);
                out = new FileOutputStream(file);
                byte[] buffer = new byte[16 * 1024];
                long total = 0;
                long reported = 0;
                boolean stopped = false;
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    if (total - reported >= listener.getProgressInterval()) {
                        stopped = listener.onProgress(total);
                        reported = total;
                    }
                }
                if (!stopped && (total != reported || total == 0)) {
                    stopped = listener.onProgress(total);
                }
                complete = !stopped;
            } finally {
                in.close();
            }
        } finally {
            if (out != null) {
                out.close();
                if (!complete) {
                    file.delete();
                }
            }
            connection.disconnect();
        }
    }
}
