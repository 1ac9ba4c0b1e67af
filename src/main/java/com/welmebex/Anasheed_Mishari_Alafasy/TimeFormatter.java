package com.welmebex.Anasheed_Mishari_Alafasy;

import android.content.Context;
import android.text.format.Formatter;
import java.util.Locale;

/** Texts for playback times and download progress. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** m:ss from milliseconds. */
    public static String formatMillis(int milliseconds) {
        return formatSeconds(milliseconds / 1000);
    }

    /** m:ss from seconds. */
    public static String formatSeconds(int seconds) {
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** Byte counts as kilobytes, to fit a ProgressBar's int range. */
    public static int toProgressUnits(long bytes) {
        return (int) (bytes / 1024);
    }

    /** The template gets the bytes so far and the total, both as file sizes. */
    public static String formatProgress(Context context, long bytes, long totalBytes, String template) {
        return String.format(template, Formatter.formatFileSize(context, bytes),
                Formatter.formatFileSize(context, totalBytes));
    }

    /** For a download whose total is unknown. */
    public static String formatProgress(Context context, long bytes, String template) {
        return String.format(template, Formatter.formatFileSize(context, bytes));
    }
}
