package com.welmebex.Anasheed_Mishari_Alafasy;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a Playlist. (Skeleton: the issue "Playback: AudioService" fills it.)
 */
public class AudioService extends Service {
    public enum PlaybackState { Playing, Paused, Preparing, Stopped }

    /** Called by the playlist managers on their worker threads when a playlist file was loaded. */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called by the playlist managers when the playlist with this one's id was expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
