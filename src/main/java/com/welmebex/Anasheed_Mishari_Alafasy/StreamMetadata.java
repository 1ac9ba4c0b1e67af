package com.welmebex.Anasheed_Mishari_Alafasy;

/**
 * What a live stream's SHOUTcast server says of itself on its status page, /7.html: whether the
 * source is on air (status, 0 = offline), the listener figures, the bitrate in kbit/s and the
 * title of the song playing now.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    private StreamMetadata() {
        status = currentListeners = uniqueListeners = peakListeners = maxListeners = bitrate = 0;
        songTitle = "";
    }

    /**
     * Reads the body of /7.html, "&lt;html&gt;&lt;body&gt;CURRENTLISTENERS,STATUS,PEAKLISTENERS,
     * MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE&lt;/body&gt;&lt;/html&gt;". The song title is
     * the rest of the line and may hold commas.
     *
     * @throws IllegalArgumentException when the text is not such a line
     */
    public StreamMetadata(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a 7.html line: " + html);
        }
        currentListeners = Integer.parseInt(fields[0].trim());
        status = Integer.parseInt(fields[1].trim());
        peakListeners = Integer.parseInt(fields[2].trim());
        maxListeners = Integer.parseInt(fields[3].trim());
        uniqueListeners = Integer.parseInt(fields[4].trim());
        bitrate = Integer.parseInt(fields[5].trim());
        songTitle = fields[6].trim();
    }

    /** The shared instance that stands for "no figures": callers compare with it by reference. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** Never null; empty when the server names no song. */
    public String getSongTitle() {
        return songTitle;
    }
}
