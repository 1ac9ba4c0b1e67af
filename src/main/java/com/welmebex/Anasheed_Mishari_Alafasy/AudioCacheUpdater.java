package com.welmebex.Anasheed_Mishari_Alafasy;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: marks KEY as kept and DOWNLOADED in a cache index file that is not the current
 * one (extra AUDIO_CACHE_FILENAME), using its registered map or else the file, and saves the file.
 * Answers SAVED with every extra of the request (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), or ERROR
 * with KEY. AudioCacheService starts it as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.welmebex.Anasheed_Mishari_Alafasy.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.welmebex.Anasheed_Mishari_Alafasy.extra.KEY";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        Intent answer;
        try {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    InputStream in = openFileInput(filename);
                    try {
                        map.read(in);
                    } finally {
                        in.close();
                    }
                } catch (FileNotFoundException e) {
                    // No index yet: the new one starts with this item.
                }
            }
            map.setKept(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                map.write(out);
            } finally {
                out.close();
            }
            answer = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCacheUpdater.broadcast.SAVED");
            answer.putExtras(intent.getExtras());
        } catch (IOException e) {
            e.printStackTrace();
            answer = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCacheUpdater.broadcast.ERROR");
            answer.putExtra(EXTRA_KEY, key);
        }
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
