/*
 * Shows one track of a podcast playlist and controls its playback and offline caching through two
 * bound services. onStart takes the playlist from Podcast28110_PlaylistManager, displays the track
 * at trackIndex, binds AudioService and AudioCacheService and registers three local broadcast
 * receivers; onStop saves the cache, unbinds and unregisters them. Taps and menu entries become
 * startPlayback, pausePlayback or cache-service calls and intents. The receivers feed playback
 * state, position, track changes and download progress back into the seek bar, status text,
 * play/pause buttons and menus. Most checks compare playlist and trackIndex with the service's
 * playlist and its current track index.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen for a single playlist entry. audioService and audioCacheService are assigned only
 * inside the connection callbacks and are set back to null in onStop, so every method that touches
 * them checks for null first. The View fields are found lazily with findViewById and cached;
 * statusText and seekBar are cleared on stop so that they are looked up again.
 */
public class Podcast28110_Episode extends AndromoActivity {
    /**
     * Gates the download entries in onCreateContextMenu and the download, cancel and delete items
     * in onPrepareOptionsMenu; updateMenuVisibility does not read it.
     */
    private static boolean downloadEnabled;
    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * True from the moment a bind to AudioService is requested until onStop, so onStart does not
     * issue a second bind while the first has not yet connected.
     */
    private boolean audioServiceBinding;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * cacheServiceConnected becomes true in the cache connection callback; cacheBindRequested is
     * set when onStart asks for the bind. onStop unbinds if either is set and then clears both.
     */
    private boolean cacheServiceConnected;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Blink phase for the current-time text: when true, the next tick makes the text visible; when
     * false, it makes it invisible.
     */
    private boolean statusBlinkOn;
    /**
     * Last background color received from onToolbarSwatchReady, applied to the controls bar and
     * the episode header.
     */
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private boolean serviceConnected;
    /**
     * -1 means not yet resolved; onCreate looks it up by name through ResourceLookup.
     */
    int podcastId = -1;
    /**
     * Index of the displayed track in playlist, or -1 when none is shown. It is saved under
     * "Track" in onSaveInstanceState and read back in onCreate.
     */
    private int trackIndex = -1;
    private boolean showShareButton = false;
    /**
     * Starts as STREAM and is replaced in every onStart by PodcastPreferences.getDefaultPlayMode.
     * The play button and context entry 15 use it; entry 14 always streams.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Runs the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Color used for the control icons and text labels until applyTintColor replaces it.
     */
    private int tintColor = -536870913;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Reconciles this screen's playlist with the one the audio service holds when the binding
     * connects.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service that is read with get(). When that
            // yields null, the callback returns early and serviceConnected stays false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceConnected = true;
            // Refreshes the seek bar, time labels and buttons against the service first. The
            // playlist comparison inside updateSeekBar uses whatever playlist the screen has at
            // this point.
            updateSeekBar();
            // The screen already has a playlist. In that case it either adopts the service's copy
            // or pushes its own copy to the service.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When both are the same playlist, the service's instance is taken over, so
                    // current index and playback state come from one shared object.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Playing
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // A different playlist in the service is replaced only while it is not
                        // preparing, playing or paused. Example: if the service is playing another
                        // podcast, that playlist is kept; if it is stopped, this playlist is
                        // installed with player type 2.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // The service has no playlist or an empty one, so this screen's playlist is
                    // handed over.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Makes onPrepareOptionsMenu run again, because the goto-current-track item
                // depends on the service's playlist.
                supportInvalidateOptionsMenu();
                // Reopening the screen on a track the service has paused starts the blink straight
                // away rather than waiting for a state broadcast. The item check guards against
                // the index matching while the item differs.
                if (audioService != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
                return;
            }
            // The screen has no playlist yet. It adopts the service's playlist only when that
            // playlist is non-empty, the service uses player type 2, and the playlist was started
            // from this activity class. The match is made on the full class name, or on the stored
            // simple name appearing inside it.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                String className = Podcast28110_Episode.this.getClass().getName();
                if (className.equals(servicePlaylist.activityClassName)
                        || className.contains(servicePlaylist.activitySimpleName)) {
                    playlist = servicePlaylist;
                    // Displays the track the service is currently on.
                    loadTrack(playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the connection state is cleared here. audioServiceBinding stays set, so onStart
            // will not bind again until onStop has unbound.
            serviceConnected = false;
            audioService = null;
        }
    };
    /**
     * On connection, points the cache service at its data files and refreshes status, saved
     * position and menus for the displayed track.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // The flag is set before the null check. A null service reference therefore still
            // counts as connected until onStop.
            cacheServiceConnected = true;
            if (audioCacheService != null) {
                // Selects the shared cache file first and then merges this podcast's file into it.
                // onStart repeats the same pair of calls when the binding already exists. The
                // LOADED broadcast for either file name later refreshes the menus.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast28110_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Shows the cached status of the displayed track, for example DOWNLOADED
                        // or QUEUED.
                        updateCacheStatus(item.uri);
                        boolean isCurrentTrack = audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex;
                        // The saved position is restored only when the audio service is not on
                        // this track. When it is on this track, updateSeekBar and progressUpdater
                        // show the live position instead.
                        if (!isCurrentTrack) {
                            restoreSavedProgress(item.uri);
                        }
                    }
                    // Download, cancel and delete visibility depend on the cache, which was not
                    // reachable before this point.
                    updateMenuVisibility();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };
    // Toggles the current time text on each tick while playback is paused
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (statusBlinkOn) {
                    currentTimeText.setVisibility(0);
                } else {
                    currentTimeText.setVisibility(4);
                }
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });
    /**
     * Polls the service once per second while it plays. Each run reposts itself only while
     * isPlaying() holds, so the chain ends on pause or stop. updateSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                // The seek bar is moved only when the service is on the displayed track of the
                // same playlist. If the service plays another track, polling continues but this
                // screen's bar is left alone.
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.currentTrackIndex == trackIndex) {
                    int position = audioService.getPosition();
                    // A position of 0 or below is shown as 0:00, and a positive position as
                    // formatted milliseconds.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Podcast28110_Episode.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Lazily finds the seek bar. onStop nulls the field, so the first call after a restart looks
     * it up again.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * Returns the cache status when it is anything other than NONE, and otherwise the fallback.
     * With no cache service bound, the result is always the fallback. Example: for a downloaded
     * file it returns DOWNLOADED even when the caller passes PLAYING; for an unknown file it
     * returns PLAYING.
     */
    private CacheItem.CacheState getStatusOrDefault(String uri, CacheItem.CacheState fallback) {
        CacheItem.CacheState cacheState;
        if (this.audioCacheService != null) {
            cacheState = this.audioCacheService.getStatus(uri);
        } else {
            cacheState = CacheItem.CacheState.NONE;
        }
        if (cacheState != CacheItem.CacheState.NONE) {
            return cacheState;
        }
        return fallback;
    }

    /**
     * A color of -1 asks for the text color of the toolbar_theme attribute. If that attribute
     * resolves to 0, the previous tintColor is kept. The resulting color is then applied to the
     * play and pause icons and to five text labels.
     */
    private void applyTintColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(this, theme);
                this.tintColor = color;
            }
        } else {
            this.tintColor = color;
        }
        ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN draws the tint only where the icon has pixels, so the icon keeps its shape
            // and takes on the single tint color.
            playImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.tintColor);
        }
        TextView status = (TextView) this.findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(this.tintColor);
        }
        TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.tintColor);
        }
        TextView trackText = (TextView) this.findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.tintColor);
        }
        TextView dateText = (TextView) this.findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.tintColor);
        }
    }

    /**
     * The service is started before it is bound, so it keeps running after this screen unbinds.
     * When no connection exists yet, onServiceConnected performs the seek bar refresh; otherwise
     * the refresh happens here directly.
     */
    private void startPlaybackService(Intent intent) {
        this.startService(intent);
        if (!this.serviceConnected) {
            this.audioServiceBinding = true;
            // audioServiceBinding stops onStart from binding a second time while this one is pending.
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        this.updateSeekBar();
    }

    /**
     * Adds an entry only if its id is missing, so calling this again for the same id does not
     * produce a duplicate entry.
     */
    private static void addMenuItem(ContextMenu contextMenu, int itemId, int titleRes) {
        if (contextMenu.findItem(itemId) == null) {
            contextMenu.add(0, itemId, 0, titleRes);
        }
    }

    /**
     * STOPPED and READY clear the label; every other state shows its own label text.
     */
    private void updateStatusText(CacheItem.CacheState cacheState) {
        if (this.statusText == null) {
            this.statusText = (TextView) this.findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            if (cacheState != CacheItem.CacheState.STOPPED && cacheState != CacheItem.CacheState.READY) {
                this.statusText.setText(cacheState.getLabel(this));
            } else {
                this.statusText.setText("");
            }
        }
    }

    /**
     * Updates the bar's max before its progress. The bar stays visible while progress is below max
     * and is hidden once it reaches max. Example: 40 of 100 is shown; 100 of 100 is hidden.
     */
    private void updateDownloadProgress(int progress, int max) {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setMax(max);
            this.downloadProgress.setProgress(progress);
            this.downloadProgress.setVisibility(progress < max ? 0 : 8);
        }
    }

    /**
     * Applies a playback-state broadcast to the buttons, blink, seek bar and status label.
     * Preparing and any state other than Playing, Paused or Stopped return before the status label
     * is set, so the previous label stays. The one exception is the buffering message.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState playbackState) {
        this.updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
        CacheItem.CacheState cacheState;
        // While playing, the label shows the cache status when there is one, for example
        // DOWNLOADED, and PLAYING only when the cache knows nothing about the file.
        if (playbackState == AudioService.PlaybackState.Playing) {
            this.updateSeekBar();
            this.stopBlinking();
            cacheState = this.getStatusOrDefault(this.getCurrentFileUri(), CacheItem.CacheState.PLAYING);
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            this.startBlinking();
            // Paused shows PAUSED whatever the cache says, and starts the blink of the time text.
            cacheState = CacheItem.CacheState.PAUSED;
        } else {
            if (playbackState != AudioService.PlaybackState.Stopped) {
                if (playbackState == AudioService.PlaybackState.Preparing) {
                    this.stopBlinking();
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                        // Buffering is shown only for a remote item that is not cached, or when no
                        // cache service is bound to ask.
                        if (audioItem != null && audioItem.isRemote()
                                && (this.audioCacheService == null || !this.audioCacheService.isCached(audioItem.uri))) {
                            this.setStatusMessage(this.getString(R.string.buffering));
                        }
                    }
                }
                return;
            }
            // Stopped moves the seek bar back to 0 without restoring the saved position;
            // syncWithService restores it in the same case.
            this.resetProgress();
            this.stopBlinking();
            cacheState = this.getStatusOrDefault(this.getCurrentFileUri(), CacheItem.CacheState.STOPPED);
        }
        this.updateStatusText(cacheState);
    }

    /**
     * Records a cache status for the uri. Unless the bound audio service is on the displayed track,
     * the position is -1, so only the status is written and the saved position is kept. Nothing
     * happens for a null uri, an unbound cache service or no playlist.
     */
    private void saveProgress(String uri, CacheItem.CacheState cacheState) {
        if (uri != null && this.audioCacheService != null && this.playlist != null) {
            int position;
            if (this.isCurrentlyPlaying()) {
                position = this.audioService.getPosition();
            } else {
                position = -1;
            }
            if (position != -1) {
                this.audioCacheService.setProgressWithStatus(uri, position, cacheState);
                return;
            }
            this.audioCacheService.setStatus(uri, cacheState);
        }
    }

    /**
     * Plays the displayed track. Nothing happens for an invalid index. Local files and assets are
     * played directly. A remote item that is not a live stream needs the cache service: a cached
     * copy is played, the STREAM mode streams, and any other mode downloads the file. The playlist
     * is installed in the service first, so the TRACK_INDEX extra refers to that playlist.
     */
    private void startPlayback(PlayerType playerType) {
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setActive(true);
            }
            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            if (audioItem != null) {
                if (!audioItem.isLocalFile() && !audioItem.isAsset()) {
                    if (!audioItem.isLiveStream() && audioItem.isRemote()) {
                        if (this.audioCacheService != null) {
                            if (this.audioCacheService.isCached(audioItem.uri)) {
                                // Plays the cached copy. The intent carries the track index,
                                // player type 2 and the seek bar's current position. That position
                                // is also stored in the cache, so it is restored the next time
                                // this track is shown.
                                Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY",
                                        null, this.getApplicationContext(), AudioService.class);
                                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", this.trackIndex);
                                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
                                int seekTo = this.getSeekProgress();
                                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekTo);
                                this.audioCacheService.setProgress(audioItem.uri, seekTo);
                                // The label reads STREAMING only if the service is already on this
                                // file and is streaming it; otherwise it reads PLAYING.
                                this.updateStatusText(this.audioService != null
                                        && this.isCurrentFile(this.audioService.getCurrentItem().uri)
                                        && this.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                this.startPlaybackService(intent);
                                return;
                            }
                            // Not cached and the mode is STREAM, so the track is streamed from the
                            // current seek position. The label reads PLAYING only when the service
                            // reports that it plays this file from cache.
                            if (playerType == PlayerType.STREAM) {
                                Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY",
                                        null, this.getApplicationContext(), AudioService.class);
                                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", this.trackIndex);
                                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
                                int seekTo = this.getSeekProgress();
                                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekTo);
                                this.audioCacheService.setProgress(audioItem.uri, seekTo);
                                this.updateStatusText(this.audioService != null
                                        && this.isCurrentFile(this.audioService.getCurrentItem().uri)
                                        && this.audioService.isPlayingFromCache()
                                        ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                                this.startPlaybackService(intent);
                                return;
                            }
                            // Any other mode downloads the file instead, unless it is already
                            // queued, downloading, downloaded or playing. The seek position is
                            // stored first so it can be restored later. The file is passed with a
                            // true flag, where the plain download menu entries pass false.
                            if (this.isDownloadable(audioItem.uri)) {
                                String uri = audioItem.uri;
                                if (uri != null && uri.length() > 0) {
                                    // The download is started only when external storage is
                                    // writable. A refused download and unwritable storage each
                                    // show their own toast.
                                    if (StorageUtils.isExternalStorageWritable()) {
                                        this.audioCacheService.setProgress(audioItem.uri, this.getSeekProgress());
                                        if (!this.audioCacheService.downloadFile(uri, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            // A remote item cannot be played or downloaded without the cache
                            // service, so the user only sees a toast.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local files and assets do not need the cache. The position is stored only
                    // when the cache service is bound, and the label always reads PLAYING.
                    Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null,
                            this.getApplicationContext(), AudioService.class);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
                    int seekTo = this.getSeekProgress();
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekTo);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(audioItem.uri, seekTo);
                    }
                    this.updateStatusText(CacheItem.CacheState.PLAYING);
                    this.startPlaybackService(intent);
                }
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons. The surrounding container's click handler
     * mirrors them: while playing, a tap on the container pauses; otherwise it plays.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? 8 : 0);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(!playing ? 8 : 0);
        }
    }

    /**
     * False when no cache service is bound. Otherwise true for every status except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING, so NONE, ERROR and CANCELLED all allow a new download.
     */
    private boolean isDownloadable(String uri) {
        if (this.audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState cacheState = this.audioCacheService.getStatus(uri);
        return cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING
                && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
    }

    /**
     * Displays the track at index. When the playlist has no item there, nothing changes, not even
     * trackIndex. The order matters: labels first, then cache status and saved position, then
     * duration and menus, and syncWithService last, so live service state overrides the cached
     * values written just before it.
     */
    private void loadTrack(int index) {
        if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                this.trackIndex = index;
                String title = audioItem.title;
                String description = audioItem.description;
                String dateLabel = "";
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    // A parseable date is shown relative to now with a minimum resolution of one
                    // minute (60000 ms). A date that cannot be parsed is shown as the raw string.
                    Date date = DateParser.parse(audioItem.date);
                    Date now = new Date();
                    if (date != null) {
                        dateLabel = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 60000L, 327680)
                                .toString();
                    } else {
                        dateLabel = audioItem.date;
                    }
                }
                TextView titleText = (TextView) this.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }
                TextView trackText = (TextView) this.findViewById(R.id.track_text);
                // The label is 1-based. Example: trackIndex 0 in a playlist of 12 shows the x_of_y
                // text filled with 1 and 12.
                if (this.trackIndex != -1 && this.playlist != null) {
                    String trackLabel = this.getString(R.string.x_of_y,
                            Integer.valueOf(this.trackIndex + 1), Integer.valueOf(this.playlist.size()));
                    if (trackText != null) {
                        trackText.setText(trackLabel);
                        trackText.setVisibility(0);
                    }
                } else if (trackText != null) {
                    trackText.setVisibility(8);
                }
                TextView dateText = (TextView) this.findViewById(R.id.date_text);
                if (dateLabel != null && dateLabel.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(dateLabel);
                        dateText.setVisibility(0);
                    }
                } else if (dateText != null) {
                    dateText.setVisibility(8);
                }
                TextView descriptionText = (TextView) this.findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // Only a null description falls back to no_description; an empty description
                    // is shown as it is.
                    descriptionText.setText(description == null ? this.getString(R.string.no_description) : description);
                }
                TextView artistHeading = (TextView) this.findViewById(R.id.artist_heading);
                View artistLine = this.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText("");
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                // The progress bar is hidden unless this track is downloading, so a bar left over
                // from another track does not stay on screen.
                this.updateCacheStatus(audioItem.uri);
                if (this.getCacheState(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
                    this.hideDownloadProgress();
                }
                this.restoreSavedProgress(audioItem.uri);
                // The item's duration is in seconds, while the seek bar works in milliseconds like
                // the service positions. Example: 300 s gives a max of 300000. A duration of 0
                // leaves both the max and the total-time label unchanged.
                if (audioItem.duration > 0) {
                    this.setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
                    if (this.getSeekBar() != null) {
                        this.seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                this.updateGotoCurrentItem();
                this.updateMenuVisibility();
                this.syncWithService();
                this.getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ResourceLookup.getName(this, this.podcastId)).append(")");
            }
        }
    }

    /**
     * True when the service holds this playlist, on any track and in any playback state.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean isDownloading(String uri) {
        if (this.audioCacheService == null) {
            return false;
        }
        return this.audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index with the displayed one, without consulting the
     * service.
     */
    private boolean isPlaylistCurrentTrack() {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (this.audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState cacheState = this.audioCacheService.getStatus(uri);
        return cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * True whenever the service holds this playlist and is on the displayed track, whether it is
     * playing, paused or stopped.
     */
    private boolean isCurrentlyPlaying() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                && this.audioService.currentTrackIndex == this.trackIndex;
    }

    /**
     * A null or empty uri never matches. Since getCurrentFileUri returns "" when nothing is
     * displayed, no broadcast matches in that case either.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(this.getCurrentFileUri());
    }

    private CacheItem.CacheState getCacheState(String uri) {
        if (this.audioCacheService != null) {
            return this.audioCacheService.getStatus(uri);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Acts only when the service is on the displayed track. The cache is marked PAUSED before the
     * PAUSE intent is sent, so a status query right after the tap already sees the paused state.
     */
    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                && this.audioService.currentTrackIndex == this.trackIndex) {
            if (this.audioCacheService != null) {
                this.audioCacheService.setStatus(this.getCurrentFileUri(), CacheItem.CacheState.PAUSED);
            }
            this.startService(new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PAUSE", null,
                    this.getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        if (this.getSeekBar() != null) {
            return this.seekBar.getProgress();
        }
        return 0;
    }

    private void setStatusMessage(String message) {
        if (this.statusText == null) {
            this.statusText = (TextView) this.findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(message);
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex, never null.
     */
    private String getCurrentFileUri() {
        if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    private void updateCacheStatus(String uri) {
        if (this.audioCacheService != null) {
            this.updateStatusText(this.audioCacheService.getStatus(uri));
        }
    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(8);
        }
    }

    /**
     * Only a positive saved position is applied. With 0 or no entry, the seek bar and time label
     * keep their current values.
     */
    private void restoreSavedProgress(String uri) {
        if (this.audioCacheService != null) {
            int progress = this.audioCacheService.getProgress(uri);
            if (progress > 0 && this.getSeekBar() != null) {
                this.seekBar.setProgress(progress);
                this.setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }

    /**
     * Shows the goto item when the service holds this playlist but the playlist's current index
     * differs from the displayed one. The menu is invalidated only when the visibility actually
     * changes.
     */
    private void updateGotoCurrentItem() {
        if (this.gotoCurrentTrackItem != null) {
            boolean visible = this.gotoCurrentTrackItem.isVisible();
            boolean shouldShow = this.audioService != null && this.trackIndex != -1
                    && this.isPlaylistPlaying() && !this.isPlaylistCurrentTrack();
            if (visible != shouldShow) {
                this.gotoCurrentTrackItem.setVisible(shouldShow);
                this.supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(time);
        }
    }

    /**
     * Visibility for download, cancel and delete, computed from the cache. Any change invalidates
     * the menu, and onPrepareOptionsMenu then recomputes all three with downloadEnabled and with
     * cancel also offered while QUEUED, so those rules decide what is finally shown.
     */
    private void updateMenuVisibility() {
        boolean changed = false;
        if (this.audioCacheService != null && this.playlist != null) {
            String uri = this.getCurrentFileUri();
            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            boolean downloadable = audioItem != null && audioItem.isRemote()
                    && !this.audioCacheService.isCached(uri);
            if (this.downloadItem != null) {
                // Download needs a remote item that is not cached and whose status allows a
                // download.
                boolean shouldShow = downloadable && this.isDownloadable(uri);
                if (this.downloadItem.isVisible() != shouldShow) {
                    this.downloadItem.setVisible(shouldShow);
                    changed = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                // Cancel is offered here only while the status is DOWNLOADING.
                boolean shouldShow = downloadable && this.isDownloading(uri);
                if (this.cancelDownloadItem.isVisible() != shouldShow) {
                    this.cancelDownloadItem.setVisible(shouldShow);
                    changed = true;
                }
            }
            if (this.deleteItem != null) {
                boolean shouldShow = audioItem != null && audioItem.isRemote()
                        && this.audioCacheService.isCached(this.getCurrentFileUri());
                if (this.deleteItem.isVisible() != shouldShow) {
                    this.deleteItem.setVisible(shouldShow);
                    changed = true;
                }
            }
        } else {
            // Without a cache service or a playlist, every download-related item is hidden.
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                changed = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed) {
            this.supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(time);
        }
    }

    /**
     * Brings the controls in line with the service's actual state. If the service is not on the
     * displayed track, the screen just shows the play button and a steady time label. Otherwise
     * the state is mapped like onPlaybackStateChanged, except that Stopped also restores the saved
     * resume point.
     */
    private void syncWithService() {
        if (this.audioService != null) {
            if (!this.isCurrentlyPlaying()) {
                this.updatePlayPauseButtons(false);
                this.stopBlinking();
                return;
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            AudioService.PlaybackState playbackState = this.audioService.getPlaybackState();
            CacheItem.CacheState cacheState;
            if (playbackState == AudioService.PlaybackState.Playing) {
                this.updateSeekBar();
                this.stopBlinking();
                cacheState = this.getStatusOrDefault(this.getCurrentFileUri(), CacheItem.CacheState.PLAYING);
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                this.startBlinking();
                cacheState = CacheItem.CacheState.PAUSED;
            } else {
                if (playbackState != AudioService.PlaybackState.Stopped) {
                    if (playbackState == AudioService.PlaybackState.Preparing) {
                        this.stopBlinking();
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                            if (audioItem != null && audioItem.isRemote()
                                    && (this.audioCacheService == null || !this.audioCacheService.isCached(audioItem.uri))) {
                                this.setStatusMessage(this.getString(R.string.buffering));
                            }
                        }
                    }
                    return;
                }
                // The seek bar is reset first and the saved position is then applied over it.
                // Example: a stopped track with 90000 ms saved shows 90000; with nothing saved it
                // shows 0:00.
                this.resetProgress();
                this.restoreSavedProgress(this.getCurrentFileUri());
                this.stopBlinking();
                cacheState = this.getStatusOrDefault(this.getCurrentFileUri(), CacheItem.CacheState.STOPPED);
            }
            this.updateStatusText(cacheState);
        }
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up again on every call. When the service is prepared and on this track,
     * the service's duration and position drive the bar and polling starts if it is playing.
     * Otherwise the position saved in the cache is shown. The seek listener is installed on every
     * path.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            boolean isCurrentTrack = this.playlist != null
                    && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                    && this.audioService.currentTrackIndex == this.trackIndex;
            if (this.audioService.isPrepared() && isCurrentTrack) {
                this.seekBar.setMax(this.audioService.getDuration());
                int position = this.audioService.getPosition();
                if (position > 0) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
                // The total label uses the service's duration in milliseconds, replacing the
                // seconds-based value that loadTrack set. A duration of 0 or below shows 0:00.
                int duration = this.audioService.getDuration();
                this.setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                AudioItem audioItem;
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(this.trackIndex);
                } else {
                    audioItem = null;
                }
                if (this.audioCacheService != null && audioItem != null) {
                    int progress = this.audioCacheService.getProgress(audioItem.uri);
                    if (progress > 0) {
                        this.seekBar.setProgress(progress);
                        this.setCurrentTime(TimeFormatter.formatMillis(progress));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                } else {
                    // Without a cache service or an item, the bar goes to 0 but the time label is
                    // left as it was.
                    this.seekBar.setProgress(0);
                }
            }
            // Only user drags have an effect. The service is asked to seek only when it is on this
            // track. The position is always saved to the cache, so a later play starts from the
            // dragged point through getSeekProgress.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileUri(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            // The pause button is shown only when the service is playing this very track.
            this.updatePlayPauseButtons(this.audioService.isPlaying() && isCurrentTrack);
        }
    }

    private void startBlinking() {
        if (this.statusBlinker != null) {
            this.statusBlinker.start();
        }
    }

    /**
     * When the time text has never been looked up, this does nothing. Otherwise the text is forced
     * visible so that stopping mid-blink does not leave it hidden.
     */
    private void stopBlinking() {
        if (this.statusBlinker != null && this.currentTimeText != null) {
            this.statusBlinker.stop();
            this.currentTimeText.setVisibility(0);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast28110_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Decided by the shared helper with the "material" argument.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * Handles the ids 11 to 19 that onCreateContextMenu adds. Cases that end with break fall
     * through to the shared tail after the switch and return true; the others return true
     * directly. Unknown ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        switch (menuItem.getItemId()) {
            // Download and play. A PendingIntent for playing this track is built with a fresh
            // request code, so earlier pending intents are not reused for it. It goes to the bound
            // cache service or, when unbound, into a DOWNLOAD intent with AUTOPLAY set. With no
            // playlist or item, nothing is requested.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                    if (audioItem != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast28110.createPlayPendingIntent(this, this.playlist,
                                this.trackIndex, audioItem.title, requestCode);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(this.getCurrentFileUri(), false, true, playIntent);
                            break;
                        }
                        Intent downloadIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", this.getCurrentFileUri());
                        downloadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY_INTENT", playIntent);
                        this.startService(downloadIntent);
                        break;
                    }
                }
                return true;
            // Download only. The bound service gets a false flag; when unbound, an intent with
            // AUTOPLAY false is sent.
            case 12:
                if (this.audioCacheService != null) {
                    this.audioCacheService.downloadFile(this.getCurrentFileUri(), false);
                    return true;
                }
                intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null,
                        this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", this.getCurrentFileUri());
                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
                this.startService(intent);
                return true;
            case 13:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentFileUri());
                }
                return true;
            // Stream always forces STREAM; Play (15) uses the preferred playMode instead.
            case 14:
                this.startPlayback(PlayerType.STREAM);
                break;
            case 15:
                this.startPlayback(this.playMode);
                break;
            case 16:
                if (this.isCurrentlyPlaying()) {
                    this.pausePlayback();
                }
                return true;
            // Stop is sent whenever the service holds this playlist, even if it is on a different
            // track.
            case 17:
                if (this.isPlaylistPlaying()) {
                    intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.STOP", null,
                            this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }
                return true;
            // Rewind seeks the service's current track to 0 and clears the saved position of the
            // playlist's current item. The displayed seek bar is reset only when that current
            // track is the displayed one.
            case 18:
                if (this.isPlaylistPlaying()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem audioItem = this.playlist.getCurrentItem();
                        if (audioItem != null) {
                            this.audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null && this.isCurrentlyPlaying()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
                return true;
            // Deletes the cached file, through the bound service or through a DELETE intent when
            // it is not bound.
            case 19:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteFile(this.getCurrentFileUri());
                    return true;
                }
                intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE", null,
                        this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", this.getCurrentFileUri());
                this.startService(intent);
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        this.getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Inflates the episode controls into the music_controls stub and hides the stub when inflation
     * returns nothing. It registers play, pause and the button container for the context menu, so
     * a long press on any of them opens it. It then resolves the podcast id, restores trackIndex,
     * loads the banner and applies the theme tint.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast28110_activity_title);
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            this.registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }
        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }
        if (this.podcastId == -1) {
            this.podcastId = ResourceLookup.getId(this, "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28110");
        }
        // A recreated screen keeps its track; onStart later calls loadTrack with this index once
        // the playlist is available.
        if (bundle != null) {
            this.trackIndex = bundle.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                this.loadTrack(this.trackIndex);
            }
        }
        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = this.getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast28110_PlaylistManager.getLoadedPlaylist();
                this.loadTrack(index);
            }
        }
        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        this.setVolumeControlStream(3);
        // -1 takes the theme's toolbar text color until onToolbarSwatchReady supplies a swatch
        // color.
        this.applyTintColor(-1);
    }

    /**
     * Builds the context menu from cache and playback state. Without a cache service or a
     * playlist, only the header is set. A remote track that is not cached gets download, cancel,
     * stream, pause and stop entries but no play entry. Any other track gets play, pause and stop.
     * Rewind and delete are added in both cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        if (contextMenu == null) {
            return;
        }
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        if (this.audioCacheService != null && this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            if (audioItem != null && audioItem.isRemote() && !this.audioCacheService.isCached(this.getCurrentFileUri())) {
                // Download entries require downloadEnabled and a status that allows downloading.
                if (downloadEnabled && this.isDownloadable(this.getCurrentFileUri())) {
                    addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
                }
                // Cancel is offered while the file is queued or downloading.
                if (this.isQueuedOrDownloading(this.getCurrentFileUri())) {
                    addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                }
                String uri = this.getCurrentFileUri();
                CacheItem.CacheState cacheState;
                // Streaming is offered unless the file is already streaming, downloading,
                // downloaded, playing or paused. Example: QUEUED or NONE offer it; PAUSED does
                // not.
                boolean canStream = this.audioCacheService != null
                        && (cacheState = this.audioCacheService.getStatus(uri)) != CacheItem.CacheState.STREAMING
                        && cacheState != CacheItem.CacheState.DOWNLOADING
                        && cacheState != CacheItem.CacheState.DOWNLOADED
                        && cacheState != CacheItem.CacheState.PLAYING
                        && cacheState != CacheItem.CacheState.PAUSED;
                if (canStream) {
                    addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
                }
                if (this.isCurrentlyPlaying() && this.audioService.isPlaying()) {
                    addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                }
                if (this.isCurrentlyPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            } else if (this.audioService == null) {
                // With no service bound, isCurrentlyPlaying is false, so the condition
                // short-circuits before audioService is touched and play is offered.
                if (!this.isCurrentlyPlaying() || !this.audioService.isPlaying()) {
                    addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!this.isCurrentlyPlaying() || !this.audioService.isPlaying()) {
                    addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                }
                if (this.isCurrentlyPlaying() && this.audioService.isPlaying()) {
                    addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                }
                if (this.isCurrentlyPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears only when the seek bar shows a position past 0.
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
            }
            if (this.audioCacheService.isCached(this.getCurrentFileUri())) {
                addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Keeps references to the menu items that updateMenuVisibility and onPrepareOptionsMenu toggle
     * later. The share item is kept only when showShareButton is set and is removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (this.showShareButton) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new launch intent reuses this screen. The playlist is taken from the manager when one is
     * loaded. The requested track is shown only when TRACK_INDEX is present; otherwise the current
     * track stays.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            this.setIntent(intent);
            Playlist loadedPlaylist = Podcast28110_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
                this.playlist = loadedPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                this.loadTrack(index);
            }
        }
    }

    /**
     * Options menu actions. Preferences and share set an intent and break to the startActivity
     * call after the switch; every other case returns directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.cancel_download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentFileUri());
                }
                return true;
            case R.id.delete:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteFile(this.getCurrentFileUri());
                } else {
                    Intent deleteIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", this.getCurrentFileUri());
                    this.startService(deleteIntent);
                }
                return true;
            case R.id.download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.downloadFile(this.getCurrentFileUri(), false);
                } else {
                    Intent downloadIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", this.getCurrentFileUri());
                    downloadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
                    this.startService(downloadIntent);
                }
                return true;
            // Jumps to the playlist's current track, or shows a toast when there is no current
            // index or no playlist.
            case R.id.goto_current_track: {
                int messageRes;
                if (this.playlist != null) {
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        this.loadTrack(currentIndex);
                        return true;
                    }
                    messageRes = R.string.no_current_track;
                } else {
                    messageRes = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // Same behavior as context entry 18: rewinds the service's current track and resets
            // the displayed bar only when that track is shown.
            case R.id.rewind:
                if (this.isPlaylistPlaying()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem audioItem = this.playlist.getCurrentItem();
                        if (audioItem != null) {
                            this.audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null && this.isCurrentlyPlaying()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
                return true;
            // The shared text is the title, a parenthesised detail list and the uri. Examples:
            // artist A, album B and a parseable date give "T (A, B, date) uri"; only an album
            // gives "T (B) uri". When the playlist is missing, the activity title is shared
            // instead.
            case R.id.share: {
                String shareText = "";
                String listening = this.getTitle().toString();
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            String details = title + " (";
                            if (hasArtist) {
                                details = details + artist;
                                if (hasAlbum) {
                                    details = details + ", " + album;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        details = details + ", "
                                                + DateUtils.formatDateTime(this, date.getTime(), 524304);
                                    }
                                }
                            } else if (hasAlbum) {
                                details = details + album;
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        details = details + ", "
                                                + DateUtils.formatDateTime(this, date.getTime(), 524304);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    details = details + DateUtils.formatDateTime(this, date.getTime(), 524304);
                                }
                            }
                            title = details + ")";
                        }
                        shareText = title + " " + audioItem.uri;
                    }
                    listening = shareText;
                }
                // Plain-text SEND intent, started by the startActivity call after the switch.
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, listening));
                break;
            }
            case R.id.stop:
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.STOP", null,
                            this.getApplicationContext(), AudioService.class));
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        this.startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs after each menu invalidation. The goto item needs the service to hold this playlist
     * with a current index set and different from the displayed one. The download items
     * additionally need downloadEnabled, and cancel is also offered while QUEUED; without these
     * conditions all three are hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.gotoCurrentTrackItem != null) {
            if (this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                this.gotoCurrentTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != this.trackIndex);
            } else {
                this.gotoCurrentTrackItem.setVisible(false);
            }
        }
        if (downloadEnabled && this.audioCacheService != null && this.playlist != null) {
            String uri = this.getCurrentFileUri();
            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            boolean downloadable = audioItem != null && audioItem.isRemote() && !this.audioCacheService.isCached(uri);
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(downloadable && this.isDownloadable(uri));
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(downloadable && this.isQueuedOrDownloading(uri));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(audioItem != null && audioItem.isRemote()
                        && this.audioCacheService.isCached(this.getCurrentFileUri()));
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Read back in onCreate under the same "Track" key.
        bundle.putInt("Track", this.trackIndex);
    }

    /**
     * Loads the playlist and track, reads the preferred play mode, binds both services and
     * registers the receivers. Each receiver is registered only when its field is null; onStop
     * nulls the fields, so every start registers exactly once.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (this.playlist == null) {
            this.playlist = Podcast28110_PlaylistManager.getLoadedPlaylist();
        }
        if (this.playlist != null) {
            // An already chosen track wins over the launch intent's TRACK_INDEX.
            if (this.trackIndex != -1) {
                this.loadTrack(this.trackIndex);
            } else {
                Intent intent = this.getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        this.loadTrack(index);
                    }
                }
            }
        }
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceConnected && !this.audioServiceBinding) {
            // The audio service is only bound here, with the START action and player type 2; it is
            // started only when playback begins in startPlaybackService.
            this.audioServiceBinding = true;
            Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.START", null,
                    this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceConnected && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it. When the binding already exists, the cache files are just merged again.
            this.startService(intent);
            this.bindService(intent, this.audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheServiceConnected && this.audioCacheService != null) {
            this.audioCacheService.setCurrentFile("audio_cache.dat");
            this.audioCacheService.loadAndMerge("Podcast28110_cache.dat");
        }
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, intentFilter);
            }
        }
        if (this.audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, intentFilter);
            }
        }
        this.updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache is saved before the services are unbound, while audioCacheService still holds
        // its reference.
        AudioCacheService.startSaveCache(this, this.audioCacheService);
        this.stopBlinking();
        // A completed or pending audio binding is unbound. Resetting the flags lets the next
        // onStart bind again.
        if (this.serviceConnected || this.audioServiceBinding) {
            // The flags are cleared together with the unbind, because unbinding a connection that
            // is not bound would fail.
            this.unbindService(this.audioConnection);
            this.serviceConnected = false;
            this.audioServiceBinding = false;
            this.audioService = null;
        }
        if (this.cacheServiceConnected || this.cacheBindRequested) {
            this.unbindService(this.audioCacheConnection);
            this.cacheServiceConnected = false;
            this.cacheBindRequested = false;
            this.audioCacheService = null;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.fileDownloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        // The cached views are dropped so that the next start looks them up again.
        this.statusText = null;
        this.seekBar = null;
    }

    /**
     * A background of -1 leaves the controls bar and header colors unchanged. A foreground of -1
     * makes applyTintColor fall back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) this.findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyTintColor(foregroundColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
    }

    /**
     * Applies audio service broadcasts to the screen. Playback state changes are applied only when
     * they concern this playlist's current item at the displayed index; any other state change
     * resets the controls to the stopped look. Positions for this file are shown and saved, and
     * track changes make the screen follow the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATE");
                int playerType = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.CURRENT_ITEM");
                // Requires player type 2, a current item in the broadcast, the playlist's current
                // index equal to the displayed track, and the same item. Anything else is treated
                // as another track playing.
                if (playerType == 2 && playlist != null && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must be exactly the name of a PlaybackState constant for
                    // valueOf to accept it.
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        // When playback starts, the goto item is refreshed, since the playlist's
                        // current track may have moved.
                        updateGotoCurrentItem();
                        return;
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
                return;
            }
            // The position is written to the cache as well, so the resume point keeps up with
            // playback.
            if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILE");
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, position);
                    }
                }
                return;
            }
            if (!"com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED".equals(action)) {
                    int index = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", -1);
                    // Loads the new index only when it differs from the displayed track, so the
                    // screen follows the service without reloading the same track.
                    if (index != trackIndex) {
                        loadTrack(index);
                    }
                    return;
                }
                // An error is shown only while the audio service is bound.
                if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR".equals(action) && audioService != null) {
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // Uses the preferred play mode rather than forcing STREAM.
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Applies cache service broadcasts. Every branch except LOADED first checks that the broadcast
     * names the displayed file. DOWNLOADED and ALREADY_IN_CACHE both reach the final block at the
     * end of onReceive.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");
                // Either of the two cache files that this screen loads can change what is cached,
                // so both names trigger a menu refresh.
                if (filename != null
                        && (filename.equals("audio_cache.dat") || filename.equals("Podcast28110_cache.dat"))) {
                    updateMenuVisibility();
                }
                return;
            }
            if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    updateMenuVisibility();
                }
                return;
            }
            if (!"com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED".equals(action)) {
                    String uri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // After 4500 ms the deleted message gives way to the real state:
                            // PLAYING or PAUSED from the service, otherwise the cache status. The
                            // menus are then refreshed, since the delete item no longer applies.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusText(CacheItem.CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                        }
                                    } else if (audioCacheService != null) {
                                        updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                    updateMenuVisibility();
                                }
                            }, 4500L);
                        }
                        Toast.makeText(Podcast28110_Episode.this,
                                context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED".equals(action)) {
                    String uri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                        updateStatusText(CacheItem.CacheState.CANCELLED);
                        updateMenuVisibility();
                    }
                    return;
                }
                if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR".equals(action)) {
                    String uri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                        String errorMessage = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusText(CacheItem.CacheState.ERROR);
                        }
                        updateMenuVisibility();
                    }
                    return;
                }
                if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    String file = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILE");
                    if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                        String status = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATUS");
                        if (status != null) {
                            // The STATUS extra must be the name of a CacheState constant for
                            // valueOf to accept it.
                            CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
                            updateStatusText(cacheState);
                            updateMenuVisibility();
                        }
                    }
                }
                return;
            }
            // Reached for both DOWNLOADED and ALREADY_IN_CACHE about the displayed file.
            String uri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                hideDownloadProgress();
                updateMenuVisibility();
                updateStatusText(CacheItem.CacheState.DOWNLOADED);
                // With the audio service bound and on this track, the current position is saved
                // along with the status; otherwise only the status is saved.
                saveProgress(uri, CacheItem.CacheState.DOWNLOADED);
            }
        }
    }

    /**
     * Applies download progress, cancel and error broadcasts for the displayed file to the status
     * text, the progress bar and the menus.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    long progressBytes = intent.getLongExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TOTAL_BYTES", 0L);
                    // With a known total, the status shows "x of y" and the bar is updated, with
                    // both byte counts passed through toProgressUnits so they share one scale.
                    // With an unknown total (0), only the byte count is shown and the bar is left
                    // unchanged.
                    if (totalBytes > 0L) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        updateDownloadProgress(TimeFormatter.toProgressUnits(progressBytes),
                                TimeFormatter.toProgressUnits(totalBytes));
                    } else {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuVisibility();
                }
                return;
            }
            // A cancelled download hides the bar and shows CANCELLED.
            if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuVisibility();
                }
                return;
            }
            if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
                    // A non-empty error message from the downloader is shown in the error_message
                    // text; otherwise the generic ERROR label is shown. In both cases the bar is
                    // then hidden.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuVisibility();
                }
            }
        }
    }
}
