/*
 * Loads a saved cache index on the IntentService worker thread and reports the outcome only by
 * local broadcast, whose action ends in the result word. The answer echoes the file name and merge
 * flag so a receiver can tell which request it answers.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache index file (extra FILENAME) from the app's private files into a new AudioCacheMap,
 * registers it with AudioCacheService under that name and answers LOADED, FILE_NOT_FOUND or
 * ERROR. MERGE_AND_DELETE is echoed for AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.welmebex.Anasheed_Mishari_Alafasy.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            InputStream in = openFileInput(filename);
            try {
                // No delete listener is set, so any kept item dropped for capacity while reading
                // has its file deleted without a report.
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                map.read(in);
                // This runs only after the whole file parses; a bad index makes read throw
                // IOException, so nothing is registered and the answer is ERROR.
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent answer = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, filename);
        // Defaults to false when the request lacks the flag.
        answer.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
