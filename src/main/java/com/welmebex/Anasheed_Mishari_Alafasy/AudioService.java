package com.welmebex.Anasheed_Mishari_Alafasy;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import java.io.IOException;

/**
 * Plays the tracks of a Playlist with MediaPlayer on the music stream: an asset from the
 * playlist's folder, a local file, or a remote URL as a stream. The screens start it with the
 * PLAY, PAUSE, STOP, NEXT and PREVIOUS intents, bind it for the members below, and follow it
 * through five local broadcasts. The playlist is shared with the screens: its state field and
 * current index are set before every broadcast, so rows read them as they are.
 */
public class AudioService extends Service {
    public enum PlaybackState { Playing, Paused, Preparing, Stopped }

    private static final String PREFIX = "com.welmebex.Anasheed_Mishari_Alafasy.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final long POSITION_INTERVAL = 1000L;

    /** The running instance, for the managers' static callbacks; read and written on the main thread. */
    private static AudioService instance;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Who drives the player; the screens set 2 and read it back from STATE_CHANGED. */
    public int playerType;
    public PlaybackState state = PlaybackState.Stopped;
    /** The index in the playlist of the track in the player, -1 for none. */
    public int currentTrackIndex = -1;

    private Playlist playlist;
    private MediaPlayer mediaPlayer;
    private AudioItem currentItem;
    private boolean prepared;
    private boolean streaming;
    private boolean playingFromCache;
    private boolean active;
    /** The download cache, bound while this service runs: a track it holds plays from its file. */
    private AudioCacheService audioCacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };
    /** Where to start once prepared, -1 for the start. */
    private int seekOnPrepare = -1;

    // A PLAY for a playlist this service lacks waits here for onPlaylistLoaded; its TITLE is the
    // now-playing text meanwhile.
    private String pendingPlaylistId;
    private String pendingTitle;
    private int pendingTrackIndex = -1;
    private int pendingSeekTo = -1;
    private PendingIntent pendingLoadIntent;

    private final Runnable positionRunnable = new Runnable()
    {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
                intent.putExtra(PREFIX + "extra.SEEK_POSITION", getPosition());
                intent.putExtra(PREFIX + "extra.FILE", currentItem != null ? currentItem.uri : null);
                sendLocalBroadcast(intent);
                mainHandler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    //  Static callbacks from the playlist managers' worker threads
    //---------------------------------------------------------------------------------------------

    /**
     * Called by the playlist managers on their worker threads when a playlist file was loaded. A
     * PLAY that waits for a playlist with this id plays it.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run() {
                if (instance != null) {
                    instance.playlistLoaded(playlist);
                }
            }
        });
    }

    /**
     * Called by the playlist managers when the playlist with this one's id was expanded; the
     * argument is the playlist before expansion. A PLAY that waits for this id fires its load
     * intent again: the manager saves the expanded playlist before it handles that load.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run() {
                if ((instance != null) && (playlist != null) && (instance.pendingPlaylistId != null) &&
                    instance.pendingPlaylistId.equals(playlist.id)) {
                    instance.sendLoadIntent();
                }
            }
        });
    }

    //  Service life
    //---------------------------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        bindService(new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        mainHandler.removeCallbacks(positionRunnable);
        releasePlayer();
        unbindService(cacheConnection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Any bind intent, START or PLAY, gets the binder. */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action)) {
            if ((playlist != null) && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                changeTrack();
            }
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if ((playlist != null) && playlist.previous()) {
                changeTrack();
            }
        }
        return START_NOT_STICKY;
    }

    //  Members the screens call
    //---------------------------------------------------------------------------------------------

    /** The playlist this service plays, the very object the screens share; null when none. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the caller's playlist as it is; what plays goes on playing. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public int getPlayerType() {
        return playerType;
    }

    /** A screen that shares this service's playlist switches on the use of the audio cache. */
    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** The position in ms, -1 when there is none. */
    public int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** The duration in ms of the prepared track, 0 before that. */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    /** Seeks now when prepared, else once the track is prepared. */
    public void seekTo(int ms) {
        if (prepared) {
            mediaPlayer.seekTo(ms);
        }
        else if (mediaPlayer != null) {
            seekOnPrepare = ms;
        }
    }

    /**
     * The item loaded in the player, which can differ from the playlist's current item; an empty
     * item when none was loaded, null when there is no playlist.
     */
    public AudioItem getCurrentItem() {
        if (playlist == null) {
            return null;
        }
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    /** The media is prepared, so the duration and position are valid. */
    public boolean isPrepared() {
        return prepared;
    }

    /** The current source is a remote URL. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The current source is a local file (or a cached copy). */
    public boolean isPlayingFromCache() {
        return playingFromCache;
    }

    public boolean hasNowPlaying() {
        return (state != PlaybackState.Stopped) && (currentItem != null);
    }

    /** The TITLE of a PLAY that waits for its playlist, else the current track's title; "" for none. */
    public String getNowPlayingText() {
        if ((pendingPlaylistId != null) && (pendingTitle != null)) {
            return pendingTitle;
        }
        return ((currentItem != null) && (currentItem.title != null)) ? currentItem.title : "";
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    //  Playback
    //---------------------------------------------------------------------------------------------

    /**
     * PLAY: a PLAY from a PendingIntent names its playlist; when this service lacks it, the load
     * intent is fired and the track plays once onPlaylistLoaded brings the playlist.
     */
    private void handlePlay(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            pendingTrackIndex = trackIndex;
            pendingSeekTo = seekTo;
            pendingLoadIntent = (PendingIntent)intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            sendLoadIntent();
            return;
        }
        pendingPlaylistId = null;
        play(trackIndex, seekTo);
    }

    private void sendLoadIntent() {
        if (pendingLoadIntent != null) {
            try {
                pendingLoadIntent.send();
            }
            catch (PendingIntent.CanceledException e) {
                broadcastError(e.toString());
            }
        }
    }

    private void playlistLoaded(Playlist loaded) {
        if ((loaded != null) && (pendingPlaylistId != null) && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            pendingLoadIntent = null;
            playlist = loaded;
            play(pendingTrackIndex, pendingSeekTo);
        }
    }

    /**
     * Plays the track at this index, or the playlist's current one for -1. The track in the player
     * resumes (paused) or stays as it is, seeking to seekTo when it is not -1; any other track is
     * loaded from the start or from seekTo.
     */
    private void play(int trackIndex, int seekTo) {
        if (playlist == null) {
            return;
        }
        if (trackIndex == -1) {
            trackIndex = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        if ((mediaPlayer != null) && (trackIndex == currentTrackIndex) && AudioItem.areSame(item, currentItem)) {
            if (seekTo != -1) {
                seekTo(seekTo);
            }
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    mediaPlayer.start();
                    setState(PlaybackState.Playing);
                }
                else {
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        playlist.setCurrentIndex(trackIndex);
        startTrack(seekTo);
    }

    /** After NEXT, PREVIOUS or the end of a track: plays the playlist's new current track. */
    private void changeTrack() {
        startTrack(-1);
        sendLocalBroadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, currentTrackIndex));
    }

    /** Loads the playlist's current track into a new player and prepares it. */
    private void startTrack(int seekTo) {
        releasePlayer();
        currentTrackIndex = playlist.getCurrentIndex();
        currentItem = playlist.getCurrentItem();
        seekOnPrepare = seekTo;
        String cachedPath = null;
        if (active && (audioCacheService != null) && currentItem.isRemote() && !currentItem.isLiveStream() &&
            audioCacheService.isCached(currentItem.uri)) {
            cachedPath = audioCacheService.getFilePath(currentItem.uri);
        }
        streaming = currentItem.isRemote() && (cachedPath == null);
        playingFromCache = currentItem.isLocalFile() || (cachedPath != null);
        sendLocalBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (seekOnPrepare > 0) {
                    mp.seekTo(seekOnPrepare);
                }
                seekOnPrepare = -1;
                // A PAUSE while preparing keeps it paused.
                if (state == PlaybackState.Preparing) {
                    mp.start();
                    setState(PlaybackState.Playing);
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if ((playlist != null) && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
                    changeTrack();
                }
                else {
                    stop();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail("MediaPlayer error " + what + ", " + extra);
                return true;
            }
        });
        try {
            if (currentItem.isAsset()) {
                String path = TextUtils.isEmpty(playlist.folder) ? currentItem.uri : playlist.folder + "/" + currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else {
                mediaPlayer.setDataSource(cachedPath != null ? cachedPath : currentItem.uri);
            }
        }
        catch (IOException e) {
            fail(e.getMessage());
            return;
        }
        setState(PlaybackState.Preparing);
        mediaPlayer.prepareAsync();
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        }
        else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /** The track can't be played: the player is dropped and ERROR tells the screens why. */
    private void fail(String reason) {
        releasePlayer();
        String title = currentItem != null ? currentItem.title : "";
        broadcastError(getString(R.string.error_unable_to_play, title, reason));
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        streaming = false;
        playingFromCache = false;
    }

    //  Broadcasts
    //---------------------------------------------------------------------------------------------

    /** Sets the state, then the shared playlist's state and index, then tells the screens. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
            if (playlist.isValidIndex(currentTrackIndex)) {
                playlist.setCurrentIndex(currentTrackIndex);
            }
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
        sendLocalBroadcast(intent);

        mainHandler.removeCallbacks(positionRunnable);
        if (newState == PlaybackState.Playing) {
            mainHandler.post(positionRunnable);
        }
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
