package com.welmebex.Anasheed_Mishari_Alafasy;

import android.os.Environment;

/**
 * The state of external storage, where the audio cache keeps its files.
 */
public class StorageUtils {
    /** True when external storage is mounted for reading and writing. */
    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when external storage is mounted, even if only for reading. */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** True when downloads may go on: external storage is writable. */
    public static boolean canDownload() {
        return isExternalStorageWritable();
    }
}
