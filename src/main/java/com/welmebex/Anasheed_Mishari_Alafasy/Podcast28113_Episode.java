/*
 * Shows one podcast episode taken from a shared playlist and lets the user play, pause, seek,
 * download, cancel and delete it, using two bound services: AudioService for playback and
 * AudioCacheService for offline copies and saved positions. onStart loads the playlist, shows the
 * track at trackIndex, binds both services and registers three local broadcast receivers; onStop
 * saves the cache, unbinds, unregisters and drops the cached views. showTrack fills the views and
 * then calls the sync helpers, while the service connections and receivers keep the play/pause
 * buttons, seek bar, status text and menu items in step with service state. User actions reach the
 * services either by direct calls on a bound service or by intents sent through startService when
 * the cache service is not bound.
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
import android.media.AudioManager;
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

public class Podcast28113_Episode extends AndromoActivity {

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent link
     * named "material" can be reached.
     */
    private static AndromoActivity.ParentChecker parentLinkChecker = new AndromoActivity.ParentChecker();

    /**
     * Ids for the entries that onCreateContextMenu adds through addMenuItemIfAbsent;
     * onContextItemSelected switches on these same values, so an id changed here must change in
     * both places.
     */
    private static final int CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_ITEM_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_ITEM_STREAM = 14;
    private static final int CONTEXT_MENU_ITEM_PLAY = 15;
    private static final int CONTEXT_MENU_ITEM_PAUSE = 16;
    private static final int CONTEXT_MENU_ITEM_STOP = 17;
    private static final int CONTEXT_MENU_ITEM_REWIND = 18;
    private static final int CONTEXT_MENU_ITEM_DELETE = 19;

    /**
     * While false, onCreateOptionsMenu removes the share item, so the R.id.share branch of
     * onOptionsItemSelected is only reachable when this is true.
     */
    private boolean shareEnabled = false;
    /**
     * Static, so its value is shared by all instances. It gates the download and download-and-play
     * context entries, and when false onPrepareOptionsMenu hides the download, cancel and delete
     * options items.
     */
    private static boolean offlineEnabled;

    /**
     * -1 means the resource id has not been looked up yet; onCreate resolves it only in that case.
     */
    int sourceId = - 1;
    /**
     * -1 means no episode is shown. showTrack assigns it only when the playlist has an item at the
     * index, and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = - 1;

    private Playlist playlist;
    /**
     * Play mode used by the play button and the PLAY context entry; onStart replaces this default
     * with the user's preference each time the screen starts.
     */
    private PlayerType playMode = PlayerType.STREAM;
    private TextView timeCurrent, timeTotal, statusText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Flipped on every blinker tick so the current-time view alternates between visible and
     * invisible.
     */
    private boolean textBlinkVisible;
    private final Handler handler = new Handler();
    /**
     * Replaced by applyColorScheme; the initial value stays in use only when applyColorScheme(-1)
     * cannot resolve the toolbar theme attribute.
     */
    private int accentColor = -536870913;
    private int toolbarColor;
    private AudioService audioService;
    /**
     * Set just before bindService is called, before any connection exists; onStart checks it to
     * avoid binding twice, and onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested;
    /**
     * True only after onServiceConnected obtains a non-null service; cleared on disconnect and in
     * onStop.
     */
    private boolean serviceBound;
    private AudioServiceReceiver audioServiceReceiver;

    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Same pair of flags as for the audio service, for the cache service connection.
     */
    private boolean cacheServiceBound, cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, which is why every helper
     * that touches them checks for null first.
     */
    private MenuItem gotoTrackItem, downloadItem, cancelDownloadItem, deleteItem;

    private ImageButton playButton, pauseButton;
    private View buttonsView;

    /**
     * Starts the shown track in the preferred mode; attached to the play button and, while paused
     * or idle, to the whole buttons container.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View v) {
            playCurrentTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Attached to the pause button and, while playing, to the buttons container; pausePlayback
     * ignores the click unless the service is on this track.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Reconciles this screen's playlist with the one the audio service already holds when the
     * binding completes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference that may already be cleared; if it yields null the
            // callback returns and serviceBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            if (audioService == null) {
                return;
            }

            serviceBound = true;

            // Called before the playlist check so the seek bar reflects the service's live
            // position as soon as the binding exists.
            updateSeekBar();

            // Four cases: the service has no playlist or an empty one, so ours is handed over; it
            // holds the same playlist, so its object is adopted to share current index and state;
            // it holds another playlist that is not preparing, playing or paused, so ours replaces
            // it; otherwise the running playlist is left untouched.
            if (playlist != null) {
                Playlist svcPlaylist = audioService.getPlaylist();

                if (svcPlaylist == null || (svcPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // 2 is the same player type this screen puts in every PLAY intent and the one
                    // AudioServiceReceiver and the no-playlist branch below require.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(svcPlaylist)) {
                    playlist = svcPlaylist;
                } else if (svcPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                        svcPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                        svcPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The goto-track and download items depend on the playlist just chosen, so the
                // options menu is rebuilt.
                supportInvalidateOptionsMenu();

                // When the service is paused on the shown track, the blinking stops so the paused
                // position stays steadily visible.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)) {
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if ((currentItem != null) && currentItem.isSameAs(audioService.getCurrentItem())) {
                            stopTimeBlink();
                        }
                    }
                }
            } else {
                // No local playlist yet: the service's playlist is adopted only when this same
                // activity class started it with player type 2, and its current track is shown.
                Playlist svcPlaylist = audioService.getPlaylist();

                if (svcPlaylist != null && svcPlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String activityClassName = Podcast28113_Episode.this.getClass().getName();

                        // Matches either the full class name or one containing the stored simple
                        // name.
                        if (activityClassName.equals(svcPlaylist.activityClassName) ||
                                activityClassName.contains(svcPlaylist.activitySimpleName)) {
                            playlist = svcPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Once the cache service is bound, loads this podcast's cache data and restores the shown
     * track's status, position and menus from it.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // The current file must be set and the podcast cache merged before any getStatus
                // or getProgress call below, or those would read unmerged data.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast28113_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshStatus(item.uri);

                        // The stored position is restored only when the audio service is not on
                        // this track; otherwise the live position from the service would be
                        // overwritten with an older saved one.
                        boolean serviceStreaming = false;

                        if (audioService != null) {
                            Playlist audioServicePlaylist = audioService.getPlaylist();
                            serviceStreaming = (playlist.isSamePlaylist(audioServicePlaylist) &&
                                    (audioService.currentTrackIndex == trackIndex));
                        }

                        if (!serviceStreaming) {
                            restoreSeekProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Lazy lookup; onStop clears seekBar, so after a restart the view is found again here.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Returns the cache service's status for the uri unless it is NONE or the service is unbound,
     * in which case the fallback is used; for example an unbound service gives NONE, so a fallback
     * of PLAYING is returned.
     */
    private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState fallback) {
        CacheItem.CacheState status = (audioCacheService != null) ? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
        return (status != CacheItem.CacheState.NONE) ? status : fallback;
    }

    /**
     * -1 means take the text colour from the toolbar theme attribute; any other value is used as
     * the accent directly. The accent is then applied as a tint to the play and pause icons and as
     * text colour to the time, status, track and date views.
     */
    private void applyColorScheme(int color) {
        if (color == -1) {
            int resID = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            // A resource id of 0 means the attribute did not resolve, and accentColor then keeps
            // its previous value.
            if (resID != 0) {
                Context appThemeContext = this;
                color = ThemeUtils.getTextColor(appThemeContext, resID);
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(accentColor);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(accentColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(accentColor);
        }
    }

    /**
     * Polls the service once a second while playing and mirrors its position onto the seek bar and
     * current-time text for the shown track.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Does nothing once the seek bar has been cleared by onStop or the service is gone,
            // which ends the polling loop.
            if (seekBar != null && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
                boolean serviceStreaming = false;

                if (playlist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    serviceStreaming = (playlist.isSamePlaylist(audioServicePlaylist) &&
                            (audioService.currentTrackIndex == trackIndex));
                }

                // The position is only shown when the service is playing this playlist and this
                // track, so another track's progress never appears here.
                if (serviceStreaming) {
                    int position = audioService.getPosition();

                    // Zero or negative positions are shown as the start, "0:00".
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Reposts itself only while playing, so pausing or stopping ends the loop;
                // updateSeekBar starts it again when playback resumes.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Starts the service so it keeps running on its own, then binds if not yet bound; if already
     * bound only the seek bar needs refreshing, since onServiceConnected will not run again.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (! serviceBound) {
            bindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Several branches of onCreateContextMenu may ask for the same id, such as PLAY or PAUSE; this
     * keeps a single entry for each id.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleResId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleResId);
        }
    }

    /**
     * STOPPED and READY clear the status line rather than show a label, so an idle track shows no
     * status; the view is looked up lazily and may be absent from the layout.
     */
    private void setStatusText(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if ((status == CacheItem.CacheState.STOPPED) || (status == CacheItem.CacheState.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * The bar hides itself once value reaches maxValue; for example 40 of 100 is visible, 100 of
     * 100 is hidden.
     */
    private void setDownloadProgress(int value, int maxValue) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setMax(maxValue);
            downloadProgress.setProgress(value);
            downloadProgress.setVisibility((value < maxValue) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps a playback state from a broadcast onto the buttons, blink, seek bar and status text.
     * Playing refreshes the seek bar and reports the cache status or PLAYING; Paused stops the
     * blink and reports PAUSED; Stopped rewinds the bar and reports the cache status or STOPPED;
     * Preparing shows "buffering" only for remote items not yet cached.
     */
    private void applyPlaybackState(AudioService.PlaybackState state) {
        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

        CacheItem.CacheState cacheStatus = null;

        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startTimeBlink();

            String uri = getCurrentFileUri();
            cacheStatus = resolveCacheStatus(uri, CacheItem.CacheState.PLAYING);
        } else if (state == AudioService.PlaybackState.Paused) {
            stopTimeBlink();
            cacheStatus = CacheItem.CacheState.PAUSED;
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startTimeBlink();

            String uri = getCurrentFileUri();
            cacheStatus = resolveCacheStatus(uri, CacheItem.CacheState.STOPPED);
        } else if (state == AudioService.PlaybackState.Preparing) {
            startTimeBlink();

            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.isRemote()) {
                        boolean isCached = (audioCacheService != null) && audioCacheService.isCached(item.uri);

                        if (! isCached) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }

        // Preparing leaves cacheStatus null, so the buffering message set above is not
        // overwritten.
        if (cacheStatus != null) {
            setStatusText(cacheStatus);
        }
    }

    /**
     * Handles playback broadcasts from the audio service while the screen is started; onStart
     * registers it and onStop unregisters it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATE");
                int playerType = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem) intent.getParcelableExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.CURRENT_ITEM");

                // The state is applied only when the broadcast comes from player type 2, the
                // playlist's current index is the shown track and the broadcast item matches it;
                // any other state change shows idle controls.
                if ((playerType == 2) && (playlist != null) && (item != null) &&
                        (playlist.getCurrentIndex() == trackIndex) &&
                        item.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must hold an exact PlaybackState constant name, since
                    // Enum.valueOf throws for any other string, including null.
                    applyPlaybackState(AudioService.PlaybackState.valueOf(stateValue));

                    if (AudioService.PlaybackState.valueOf(stateValue) == AudioService.PlaybackState.Playing) {
                        updateGotoMenuItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for other files are ignored, so only the shown track moves the
                // seek bar.
                String forFile = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILE");

                if (isCurrentFile(forFile)) {
                    int position = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }

                    // The broadcast position is also saved in the cache, so reopening the episode
                    // resumes from it.
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(forFile, position);
                    }
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // the now-playing text is not shown on this screen
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED".equals(action)) {
                // This local shadows the field; the comparison against the outer field avoids
                // redrawing the track already shown.
                int trackIndex = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", -1);

                if (trackIndex != Podcast28113_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles cache-service broadcasts; every branch except LOADED acts only when the broadcast's
     * uri is the shown track's uri.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");

                // Only the two cache files this screen loads trigger a menu refresh; LOADED for
                // any other file is ignored.
                if ((filename != null) && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast28113_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                    updateMenuItems();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
                // Both a finished download and a file found already cached are treated alike: the
                // progress bar goes, menus refresh and DOWNLOADED is shown and stored.
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);

                    // Stores DOWNLOADED, together with the live position when this track is
                    // playing.
                    updateCacheStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                    // Shows the deleted message for 4500 ms, then replaces it with the current
                    // playback state, or the cache status when nothing is playing, and refreshes
                    // the menus.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The runnable re-reads both service references when it runs,
                                // since either may have been cleared during the delay.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                }

                                updateMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast28113_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                    // A non-empty error text is shown inside the error template; otherwise only
                    // the ERROR label is shown.
                    String errorMessage = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILE");

                if ((file != null) && (file.length() > 0) && file.equals(getCurrentFileUri())) {
                    String statusValue = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATUS");

                    // A missing STATUS extra leaves the screen unchanged; a present one must be an
                    // exact CacheState constant name, or valueOf throws.
                    if (statusValue != null) {
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusValue);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * The goto item is shown when the service is bound, a track is shown, the service holds this
     * playlist and the playlist's current track is a different one; the menu is only rebuilt when
     * visibility actually changes.
     */
    private void updateGotoMenuItem() {
        if (gotoTrackItem != null) {
            boolean currentVisible = gotoTrackItem.isVisible();
            boolean newVisible = (audioService != null) && (trackIndex != -1) && isPlaylistActive() && !isCurrentTrack();

            if (currentVisible != newVisible) {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Handles byte-level progress, cancel and error broadcasts from the downloader for the shown
     * track's uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                    long progressBytes = intent.getLongExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TOTAL_BYTES", 0L);

                    // With a known total the text reads "x of y" and the bar advances; a total of
                    // 0 means unknown size, so only the downloaded amount is shown and the bar is
                    // left as is.
                    if (totalBytes > 0L) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both values go through the same toProgressUnits scaling, so the bar's ratio
                        // matches the byte ratio.
                        setDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
                    } else {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Menus are refreshed on every progress broadcast so the cancel item appears
                    // once the download is running.
                    updateMenuItems();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Stores a new status for the uri; nothing happens unless the uri, the cache service and the
     * playlist are all present.
     */
    private void updateCacheStatus(final String uri, CacheItem.CacheState status) {
        if ((uri != null) && (audioCacheService != null) && (playlist != null)) {
            // -1 stands for "service not on this track". Then only the status is stored and
            // the saved position is kept; with it, the current position is stored together with
            // the status.
            int progress = isCurrentTrackPlaying() ? audioService.getPosition() : -1;

            if (progress != -1) {
                audioCacheService.setProgressWithStatus(uri, progress, status);
            } else {
                audioCacheService.setStatus(uri, status);
            }
        }
    }

    /**
     * Starts the shown track, choosing a path by item kind: local files and assets play directly,
     * and remote items play directly when cached or when streaming was asked for. Otherwise the
     * item is downloaded first with the flag set to true. Live streams and invalid indexes fall
     * through with no action.
     */
    private void playCurrentTrack(PlayerType playerType) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            // Hands this playlist to the service and marks it active before the PLAY intent, so
            // the TRACK_INDEX extra refers to this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local and asset items need no cache service, so this path works before the cache
                // binding completes.
                if (item.isLocalFile() || item.isAsset()) {
                    Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);

                    // The start position is taken from the seek bar, so playback resumes wherever
                    // the bar was dragged or restored to; it is saved to the cache too.
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekPosition);
                    }
                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                } else if (! item.isLiveStream()) {
                    if (item.isRemote()) {
                        if (audioCacheService != null) {
                            if (audioCacheService.isCached(item.uri)) {
                                Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);

                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(item.uri, seekPosition);
                                // STREAMING is shown only when the service is already streaming
                                // this same file; a cached file otherwise shows PLAYING.
                                setStatusText(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                startAudioService(intent);
                            } else if (playerType == PlayerType.STREAM) {
                                Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);

                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(item.uri, seekPosition);
                                // Here the reverse applies: PLAYING is shown only when the service
                                // is already playing this file from the cache.
                                setStatusText(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                                startAudioService(intent);
                            } else if (canDownload(item.uri)) {
                                String uri = item.uri;

                                if ((uri != null) && (uri.length() > 0)) {
                                    // The download needs writable external storage; otherwise a
                                    // toast reports that and nothing starts.
                                    if (StorageUtils.isExternalStorageWritable()) {
                                        int seekPosition = getSeekPosition();
                                        audioCacheService.setProgress(item.uri, seekPosition);

                                        // A false result means the cache service could not start
                                        // the download, which is reported with a toast.
                                        boolean startDownloader = audioCacheService.downloadFile(uri, true);
                                        if (!startDownloader) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            // Remote items cannot be played or downloaded from this screen until
                            // the cache service is bound.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Each tick shows or hides the current-time text by the flag and then flips it, so the time
     * blinks while the runnable repeats.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                textBlinkVisible = ! textBlinkVisible;
            }
        }
    });

    /**
     * Exactly one of play and pause is visible, and the buttons container gets the matching click
     * listener, so a tap on the container toggles playback.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when the cache service is unbound or the file is queued, downloading, downloaded or
     * playing; any other status, such as NONE or CANCELLED, allows a download.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(uri);
        return (status != CacheItem.CacheState.QUEUED) && (status != CacheItem.CacheState.DOWNLOADING) &&
                (status != CacheItem.CacheState.DOWNLOADED) && (status != CacheItem.CacheState.PLAYING);
    }

    /**
     * Shows the item at index: does nothing if there is none, otherwise sets trackIndex first,
     * since every helper called below reads the shown track through it. It then fills the title,
     * description, position and date texts, restores status and progress, sets the duration and
     * syncs menus and controls with the service.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String dateText = "";

                // Dates that parse are shown as a relative time span at minute resolution; text
                // that does not parse is shown as given, and an empty or missing date hides the
                // view.
                if ((item.date != null) && (item.date.length() > 0)) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();

                    if (date != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = item.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);

                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A missing description is replaced by the no_description text.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descriptionText.setText(description);
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);

                //noinspection ConstantConditions
                if (("".length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText("");
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                if (index != -1 && playlist != null) {
                    // Positions are shown 1-based; index 2 of a 10-item playlist reads as 3 of 10
                    // in the x_of_y text.
                    String trackText = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    TextView trackTextView = (TextView) findViewById(R.id.track_text);

                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    TextView trackTextView = (TextView) findViewById(R.id.track_text);
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                if ((dateText != null) && (dateText.length() > 0)) {
                    TextView dateTextView = (TextView) findViewById(R.id.date_text);
                    if (dateTextView != null) {
                        dateTextView.setText(dateText);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    TextView dateTextView = (TextView) findViewById(R.id.date_text);
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                refreshStatus(item.uri);
                // A running download keeps its progress bar visible; any other status hides it.
                if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreSeekProgress(item.uri);

                // item.duration is in seconds while the bar works in milliseconds, so the maximum
                // is multiplied by 1000; 245 seconds gives a maximum of 245000.
                if (item.duration > 0) {
                    final String totalTime = TimeFormatter.formatSeconds(item.duration);
                    setTotalTime(totalTime);

                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateGotoMenuItem();
                updateMenuItems();

                // Called after the seek bar is restored so a service that is already on this track
                // can overwrite the saved position with the live one.
                syncWithService();

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ResourceLookup.getName(this, sourceId)).append(")");
            }
        }
    }

    /**
     * Only positive saved positions are applied; 0 leaves the bar as it was.
     */
    private void restoreSeekProgress(String uri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);

            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }

    /**
     * True when both references exist and the service holds the same playlist, whichever track it
     * is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares against the playlist's own current index, not the service's; it needs no bound
     * service.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Used for the cancel entries: a download can be cancelled while queued as well as while
     * running.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(uri);
        return (status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * True when the service holds this playlist and is on the shown track, whether playing, paused
     * or stopped.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    private CacheItem.CacheState getCacheStatus(String uri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(uri);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Recomputes visibility for download, cancel and delete from the cache state of the shown
     * track and rebuilds the menu once if any changed. Without the cache service or playlist all
     * three are hidden. The rebuild runs onPrepareOptionsMenu, which sets the final visibility
     * again.
     */
    private void updateMenuItems() {
        boolean invalidate = false;

        if ((audioCacheService != null) && (playlist != null)) {
            String uri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            // A track can be downloaded only when it is remote and not yet cached; local files
            // never show download or cancel.
            boolean isDownloadable = (item != null) && item.isRemote() &&
                    !audioCacheService.isCached(uri);

            if (downloadItem != null) {
                boolean currentVisible = downloadItem.isVisible();
                boolean newVisible = isDownloadable &&
                        canDownload(uri);

                if (currentVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean currentVisible = cancelDownloadItem.isVisible();
                boolean newVisible = isDownloadable &&
                        isDownloading(uri);

                if (currentVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean currentVisible = deleteItem.isVisible();
                // Delete is offered only for remote items that have a cached copy.
                boolean newVisible = (item != null) && item.isRemote() && audioCacheService.isCached(getCurrentFileUri());

                if (currentVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    invalidate = true;
                }
            }

            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    invalidate = true;
                }
            }
        }

        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Returns an empty string when there is no playlist or item; isCurrentFile and the receivers
     * reject empty uris, so broadcasts never match a track that is not shown.
     */
    private String getCurrentFileUri() {
        String uri = "";

        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                uri = item.uri;
            }
        }

        return uri;
    }

    /**
     * Does nothing while the cache service is unbound, leaving the previous status text.
     */
    private void refreshStatus(String uri) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getStatus(uri));
        }
    }

    /**
     * Sets free text rather than a state label, such as buffering or download progress; later
     * setStatusText calls replace it.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Returns 0 when the seek bar is missing from the layout, so playback then starts at the
     * beginning.
     */
    private int getSeekPosition() {
        int position = 0;

        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }

        return position;
    }

    private void setTotalTime(String totalTime) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(totalTime);
        }
    }

    private void stopTimeBlink() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Only starts when the current-time view has been found; the view is made visible at once so a
     * blink cycle never begins hidden.
     */
    private void startTimeBlink() {
        if (blinker != null) {
            if (timeCurrent != null) {
                blinker.start();
                timeCurrent.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(currentTime);
        }
    }

    /**
     * Null or empty uris never match, even when the shown track itself has an empty uri.
     */
    private boolean isCurrentFile(String uri) {
        return (uri != null) && (uri.length() > 0) && uri.equals(getCurrentFileUri());
    }

    /**
     * Mirrors the service's current state onto the controls when showTrack runs. If the service is
     * not on this track, the controls show idle. Otherwise the states are handled as in
     * applyPlaybackState, except that Stopped also restores the saved position after rewinding the
     * bar.
     */
    private void syncWithService() {
        if (audioService != null) {
            if (!isCurrentTrackPlaying()) {
                updatePlayPauseButtons(false);
                startTimeBlink();
                return;
            }
            // Pause is shown only while actually playing; paused and stopped show the play button.
            updatePlayPauseButtons((audioService.isPlaying()));

            CacheItem.CacheState cacheStatus = null;
            AudioService.PlaybackState state = audioService.getPlaybackState();

            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();

                startTimeBlink();

                String uri = getCurrentFileUri();
                cacheStatus = resolveCacheStatus(uri, CacheItem.CacheState.PLAYING);
            } else if (state == AudioService.PlaybackState.Paused) {
                stopTimeBlink();
                cacheStatus = CacheItem.CacheState.PAUSED;
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                restoreSeekProgress(getCurrentFileUri());
                startTimeBlink();

                String uri = getCurrentFileUri();
                cacheStatus = resolveCacheStatus(uri, CacheItem.CacheState.STOPPED);
            } else if (state == AudioService.PlaybackState.Preparing) {
                startTimeBlink();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote()) {
                            boolean isCached = (audioCacheService != null) && audioCacheService.isCached(item.uri);

                            if (! isCached) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }

            if (cacheStatus != null) {
                setStatusText(cacheStatus);
            }
        }
    }

    /**
     * Acts only when the service is on this playlist and the shown track; PAUSED is stored in the
     * cache before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if ((audioService != null) && (playlist != null)) {
            boolean serviceStreaming = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    (audioService.currentTrackIndex == trackIndex);

            if (serviceStreaming) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
                }
                Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Resets text too, even when the seek bar view is missing.
     */
    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up again, then fills it from the service when it is prepared and on this
     * track, starting the one-second poll while playing; otherwise it uses the saved position. It
     * also installs the drag listener and sets the play/pause buttons. Before the audio service
     * binds this does nothing, and onServiceConnected calls it again.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean serviceStreaming = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    (audioService.currentTrackIndex == trackIndex);

            if (audioService.isPrepared() && serviceStreaming) {
                // Maximum and total time come from the service here, in milliseconds, replacing
                // the item duration set in showTrack.
                seekBar.setMax(audioService.getDuration());
                int p = audioService.getPosition();

                if (p > 0) {
                    seekBar.setProgress(p);
                    setCurrentTime(TimeFormatter.formatMillis(p));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                // A non-positive duration is shown as "0:00".
                setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;

                if ((audioCacheService != null) && (item != null)) {
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // User drags seek the service only when it is on this track, but always update the
            // time text and saved position, so a later play starts from the dragged point through
            // getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        boolean serviceStreaming = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                (audioService.currentTrackIndex == trackIndex);
                        if (serviceStreaming) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileUri(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Pause is shown only when the service is playing this track; playback of another
            // track leaves the play button visible.
            updatePlayPauseButtons(audioService.isPlaying() &&
                    serviceStreaming);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the "material" key.
        return Podcast28113_Episode.parentLinkChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28113_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // finish is called before the base handling of the back key.
        finish();
        super.onBackPressed();
    }

    /**
     * Sets up the static parts of the screen: inflates the episode controls into the stub, wires
     * play and pause and registers them and the container for the context menu. It also resolves
     * sourceId and reads the saved track index, then loads the banner, routes volume keys and
     * applies theme colours. Playlist loading, service binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28113_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated layout keeps the id from its own root view.
            stub.setInflatedId(View.NO_ID);
            // If inflation returns null the stub is hidden so no empty space remains.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);

            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);

            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (sourceId == -1) {
            sourceId = ResourceLookup.getId(this, "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28113");
        }

        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is missing. The restored index stays in
            // trackIndex so onStart, which loads the playlist, can show it.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();

            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast28113_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 takes the accent from the toolbar theme; onToolbarSwatchReady may later replace it
        // with a swatch colour.
        applyColorScheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Builds the long-press menu from the current state. Local or cached tracks get play, pause
     * and stop; remote uncached tracks get download, cancel, stream, pause and stop. Both get
     * rewind when the bar is past 0 and delete when a cached copy exists. Without the cache
     * service or playlist only the header is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((audioCacheService != null) && (playlist != null)) {
            AudioItem item = playlist.getItem(trackIndex);

            // A missing item is treated like a playable local item.
            if ((item == null) || !item.isRemote() || audioCacheService.isCached(getCurrentFileUri())) {
                if (audioService == null) {
                    // With the service unbound isCurrentTrackPlaying is false, so PLAY is always
                    // added and isPlaying is never reached.
                    if (! isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, CONTEXT_MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (! isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, CONTEXT_MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, CONTEXT_MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                    }
                    // Stop is offered for this track whether it is playing or paused.
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, CONTEXT_MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                if (offlineEnabled && canDownload(getCurrentFileUri())) {
                    addMenuItemIfAbsent(menu, CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, CONTEXT_MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItemIfAbsent(menu, CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                String uri = getCurrentFileUri();

                CacheItem.CacheState status = (audioCacheService != null) ? audioCacheService.getStatus(uri) : null;
                // Streaming is offered only when the track is not already streaming, downloading,
                // downloaded, playing or paused.
                boolean canStream = (audioCacheService != null) && (status != CacheItem.CacheState.STREAMING) &&
                        (status != CacheItem.CacheState.DOWNLOADING) && (status != CacheItem.CacheState.DOWNLOADED) &&
                        (status != CacheItem.CacheState.PLAYING) && (status != CacheItem.CacheState.PAUSED);

                if (canStream) {
                    addMenuItemIfAbsent(menu, CONTEXT_MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
                }

                // isCurrentTrackPlaying being true implies the audio service is bound, so
                // isPlaying is safe to call here.
                if (isCurrentTrackPlaying() && (audioService.isPlaying())) {
                    addMenuItemIfAbsent(menu, CONTEXT_MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, CONTEXT_MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                }
            }

            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItemIfAbsent(menu, CONTEXT_MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
            }

            if (audioCacheService.isCached(getCurrentFileUri())) {
                addMenuItemIfAbsent(menu, CONTEXT_MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Dispatches the context-menu ids. PLAY uses the preferred mode and STREAM forces streaming.
     * Those cases, and download-and-play when an item exists, break to the shared ending; every
     * other handled case returns true directly and unknown ids go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        switch (itemId) {
            case CONTEXT_MENU_ITEM_PLAY:
                playCurrentTrack(playMode);
                break;

            case CONTEXT_MENU_ITEM_STREAM:
                playCurrentTrack(PlayerType.STREAM);
                break;

            case CONTEXT_MENU_ITEM_PAUSE:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;

            case CONTEXT_MENU_ITEM_STOP:
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Rewinds the service's current item and its saved position; the bar is reset only
            // when the shown track is the one playing.
            case CONTEXT_MENU_ITEM_REWIND:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                audioCacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        // A fresh request code keeps this PendingIntent from being matched with an
                        // earlier one built for the same intent.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast28113.buildPendingPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                        if (audioCacheService != null) {
                            // Download-and-play hands the play intent to the cache service so
                            // playback starts once the file is stored; without a binding the same
                            // request goes through an intent.
                            audioCacheService.startDownload(getCurrentFileUri(), false, true, playIntent);
                        } else {
                            Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", true);
                            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        // Breaks only when the item exists; with no playlist or item the case
                        // falls to return true.
                        break;
                    }
                }
                return true;

            case CONTEXT_MENU_ITEM_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFileUri(), false);
                } else {
                    Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            case CONTEXT_MENU_ITEM_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileUri());
                } else {
                    Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Inflates the options menu and keeps the four items the update helpers need; the share item
     * is removed unless sharing is enabled, and pinned to the toolbar with an icon when it is.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (! shareEnabled) {
            menu.removeItem(R.id.share);
        } else {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Download, cancel, delete, goto, rewind and stop handle themselves and return; share and
     * preferences build an intent and break to the shared startActivity call below.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        Intent intent;

        switch (id) {
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileUri());
                } else {
                    intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;

            // Jumps to the playlist's current track; a toast is shown when there is no current
            // track or no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                audioCacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.share:
                // The shared text becomes the episode title with author, album and date in
                // parentheses, followed by the uri. For example title "T", author "A", no album or
                // date gives "T (A) uri". Without a playlist the activity title is used instead.
                String shareText = "";
                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        String audioTitle = audioItem.title;
                        String author = audioItem.author;
                        String album = audioItem.album;
                        String date = audioItem.date;

                        boolean hasAuthor = (author != null) && (author.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasDate = (date != null) && (date.length() > 0);

                        if (hasAuthor || hasAlbum || hasDate) {
                            audioTitle += " (";

                            if (hasAuthor) {
                                audioTitle += author;
                                if (hasAlbum) {
                                    audioTitle += ", " + album;
                                }
                                if (hasDate) {
                                    Date audioDate = DateParser.parse(date);
                                    if (audioDate != null) {
                                        // Dates that do not parse are left out of the text; the
                                        // parentheses stay.
                                        audioTitle += ", " + DateUtils.formatDateTime(this, audioDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                audioTitle += album;
                                if (hasDate) {
                                    Date audioDate = DateParser.parse(date);
                                    if (audioDate != null) {
                                        audioTitle += ", " + DateUtils.formatDateTime(this, audioDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date audioDate = DateParser.parse(date);
                                if (audioDate != null) {
                                    // When only the date is present it follows the opening
                                    // parenthesis without a comma.
                                    audioTitle += DateUtils.formatDateTime(this, audioDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            audioTitle += ")";
                        }
                        audioTitle += " ";
                        audioTitle += audioItem.uri;
                        shareText = audioTitle;
                    }
                    // Runs whenever a playlist exists, so with no item at trackIndex the shared
                    // title becomes the empty string.
                    title = shareText;
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

                intent = shareIntent;
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);

        return true;
    }

    /**
     * Runs each time the menu is prepared and recomputes every dynamic item. Goto is shown when
     * the service holds this playlist and its current index is set and differs from the shown
     * track. Download, cancel and delete follow the cache state of the shown track, but only when
     * offline use is enabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if ((playlist != null) && audioService != null) {
                boolean servicePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistPosition = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(servicePlaying && playlistPosition != -1 &&
                        playlistPosition != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (offlineEnabled && (audioCacheService != null) && (playlist != null)) {
            String uri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = (item != null) && item.isRemote() &&
                    !audioCacheService.isCached(uri);

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable &&
                        canDownload(uri));
            }

            if (cancelDownloadItem != null) {
                // Unlike updateMenuItems, which uses isDownloading, cancel here is also shown
                // while the download is only queued.
                cancelDownloadItem.setVisible(isDownloadable &&
                        isQueuedOrDownloading(uri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible((item != null) && item.isRemote() && audioCacheService.isCached(getCurrentFileUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Retries the banner after the base class's delayed-ad handling.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate through the "Track" key.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Replaces the intent so later getIntent calls see the new one, takes the manager's current
     * playlist when it has one and shows the requested track; -1 keeps the track already shown.
     */
    @Override
    public void onNewIntent(Intent paramIntent) {
        if (paramIntent != null) {
            setIntent(paramIntent);

            Playlist newPlaylist = Podcast28113_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            // This local shadows the trackIndex field; showTrack sets the field itself.
            int trackIndex = paramIntent.getIntExtra("TRACK_INDEX", -1);

            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int colorAccent) {
        // -1 means no primary colour is available; the backgrounds are then left as they are, and
        // only the accent step below runs.
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }

            LinearLayout headerView = (LinearLayout) findViewById(R.id.episode_header);

            if (headerView != null) {
                headerView.setBackgroundColor(toolbarColor);
            }
        }

        // A colorAccent of -1 makes applyColorScheme fall back to the theme's toolbar text colour.
        applyColorScheme(colorAccent);
    }

    /**
     * Loads the playlist and shows the saved or requested track, reads the play mode and binds
     * both services unless bound or pending. It registers the three receivers once per start and
     * ends with updateSeekBar, which only acts once the audio service is bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            // The playlist is only taken from the manager when none is held, so a playlist adopted
            // from the service survives a restart.
            playlist = Podcast28113_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A restored trackIndex wins over the intent's TRACK_INDEX extra.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();

                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (! serviceBound) {
            if (! bindRequested) {
                bindRequested = true;

                // The audio service is only bound here, not started; startAudioService starts it
                // once playback is requested.
                Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.START", null, getApplicationContext(), AudioService.class);

                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (! cacheServiceBound) {
            if (! cacheBindRequested) {
                cacheBindRequested = true;

                // The cache service is started as well as bound, so it keeps running after onStop
                // unbinds; BIND_IMPORTANT raises its priority while bound.
                Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

                startService(intent);
                bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            }
        } else {
            // Already bound means onServiceConnected will not run again, so the cache files are
            // reloaded here.
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast28113_cache.dat");
            }
        }

        // Each receiver is created only when null; onStop nulls them after unregistering, so every
        // start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED");

            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED");

            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED");

            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Before the audio binding completes this does nothing beyond finding the seek bar;
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves cache data while audioCacheService still holds its reference; it is cleared
        // further down.
        AudioCacheService.startSaveCache(this, audioCacheService);

        // Unbinds when a bind was only requested as well, and resets both flags so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheBindRequested) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Unregistering here stops broadcasts from reaching the screen while it is not visible;
        // the references are nulled so onStart registers fresh receivers.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Dropping these cached views makes the lazy getters look them up again, and makes the
        // progressUpdater loop stop once seekBar is null.
        statusText = null;
        seekBar = null;
    }

}
