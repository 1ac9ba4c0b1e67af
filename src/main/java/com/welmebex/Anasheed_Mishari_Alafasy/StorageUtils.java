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
}
