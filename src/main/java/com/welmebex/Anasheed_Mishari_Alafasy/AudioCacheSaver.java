package com.welmebex.Anasheed_Mishari_Alafasy;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under a cache index file name (extra FILENAME) to that file
 * in the app's private files and answers SAVED or ERROR. AudioCacheService starts it as a
 * foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /** The notification of a running save, in AudioCacheService's "audio_cache" channel. */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    map.write(out);
                } finally {
                    out.close();
                }
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
