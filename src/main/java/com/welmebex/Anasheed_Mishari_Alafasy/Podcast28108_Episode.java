/*
 * Shows one podcast episode and drives its playback and offline download through two bound
 * services, an audio player service and an audio cache service. Each onStart binds both services
 * and registers three local broadcast receivers. Each onStop saves the cache, unbinds and
 * unregisters them, so the service and receiver fields are null until the next connection
 * callback. showTrack fills the header, times and status for the track at trackIndex in the shared
 * playlist, then matches the play/pause buttons, seek bar and blinking time label to what the
 * player service is doing. Buttons and menus become service calls or intents, and the services
 * answer by broadcast. Each receiver drops events whose URI or track is not the one on screen.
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

/**
 * A detail screen for a single playlist entry. The small overrides that follow only answer the
 * base activity's questions about toolbar, parent navigation, title and analytics type. All
 * playback logic lives in the private helpers and the inner receivers further down.
 */
public class Podcast28108_Episode extends AndromoActivity {

    // ResourceLookup ID for tracking on Analytics
    int analyticsId = -1;

    // Audio context menu constants
    private static final int MENU_AUDIO_PLAY_REMOTE = 14;
    /**
     * These values, together with MENU_AUDIO_PLAY_REMOTE above, are the item ids that
     * onCreateContextMenu adds and onContextItemSelected switches on. They must stay distinct from
     * each other, because addMenuItem skips any id that is already in the menu.
     */
    private static final int MENU_AUDIO_PLAY_DEFAULT = 15;
    private static final int MENU_AUDIO_DOWNLOAD_THEN_PLAY = 11;
    private static final int MENU_AUDIO_DOWNLOAD = 12;
    private static final int MENU_AUDIO_CANCEL_DOWNLOAD = 13;
    private static final int MENU_AUDIO_PAUSE = 16;
    private static final int MENU_AUDIO_STOP = 17;
    private static final int MENU_AUDIO_REWIND = 18;
    private static final int MENU_AUDIO_DELETE = 19;

    // Track variables
    private Playlist playlist;
    /**
     * -1 means no track is shown yet. Only showTrack assigns a real index, and only after the
     * playlist returns an item for it. onSaveInstanceState stores the value under "Track".
     */
    private int trackIndex = -1;

    // Menu items
    private MenuItem gotoTrackItem;
    /**
     * All four menu references are captured in onCreateOptionsMenu and stay null until the menu
     * exists, which is why every visibility helper checks for null first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * The handler is built on the thread that constructs the activity. Its only use here is the
     * delayed status restore that follows a DELETED cache event.
     */
    private final Handler handler = new Handler();

    /**
     * While false, onCreateOptionsMenu removes the share item, so the share case in
     * onOptionsItemSelected cannot be reached from the options menu.
     */
    private boolean shareEnabled = false;
    /**
     * Static, so every instance of this screen shares it. It gates the download and cancel items
     * in onPrepareOptionsMenu and the two download entries in the context menu.
     */
    private static boolean downloadsEnabled;

    /**
     * A non-null value means the receiver is registered. onStart creates and registers it, and
     * onStop unregisters it and sets it back to null.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * The default for the play button and the default-play context item. onStart overwrites it
     * with the user preference each time, so STREAM only applies before the first onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;


    /**
     * One checker is shared by every instance. isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();


    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }


    @Override
    protected boolean isDetailActivity() {
        return true;
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28108_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }


    // Service vars
    private AudioService audioService;
    /**
     * Assigned in onCreate, so it is ready before onStart registers the receivers and before
     * onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound becomes true only after onServiceConnected receives a non-null service.
     * autoStarted is set as soon as a bind is requested, so onStart and startAudioService do not
     * bind again while the callback is still pending. onStop clears both flags.
     */
    private boolean serviceBound;
    private boolean autoStarted;
    private AudioServiceReceiver audioServiceReceiver;

    // Command vars
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Both listeners are created once and reused. updatePlayPauseButtons gives the buttons
     * container whichever one matches the current play state, while the individual buttons keep
     * the listeners set in onCreate.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();


    private TextView timeCurrent;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private View buttonsView;

    /**
     * Reconciles this screen's playlist with the one the player service holds. If the service is
     * empty, or idle on a different list, it takes ours. If both describe the same list, we adopt
     * the service's instance so its current index and state are shared. If the service is busy
     * with another list, that list is left in place.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // get() may yield null. In that case the method returns without marking anything
            // bound, so serviceBound stays false and later code treats the service as absent.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) {
                return;
            }
            // successfully bound - store for later use
            serviceBound = true;

            // Runs before the playlist reconciliation below. It therefore compares against
            // whatever playlist this screen held when the connection arrived.
            updateSeekBar();

            // if we have a current playlist, make sure it gets set in AudioService
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // if the service doesn't already have a playlist or it's empty, set the current one
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // The same player-type value 2 that this screen puts in its PLAYER_TYPE extras
                    // and checks for in STATE_CHANGED broadcasts. Every path that hands the
                    // service our playlist sets it.
                    audioService.playerType = 2;
                }
                // otherwise, check if the current playlist is the same one
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // if the playlists are equal, set the current one
                    playlist = servicePlaylist;
                }
                // if the playlists are different, check if the service is playing, and if so leave its playlist set
                else if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                        servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                        servicePlaylist.playbackState != AudioService.PlaybackState.Paused)) {

                    // neither playing nor paused, so set the current playlist and continue
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // refresh menu items
                supportInvalidateOptionsMenu();

                // do we need to stop blinking?
                if (audioService != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused
                        ) {
                    // When the service is paused on the track shown here, the time label should
                    // hold still. This stops the blink timer that earlier state changes may have
                    // started.
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            } else {
                // no current playlist, so check if the service is playing something in this activity
                Playlist servicePlaylist = audioService.getPlaylist();
                // With no playlist of our own, we take the service's list only if it is non-empty,
                // uses player type 2, and was created by this activity class. The class check
                // compares the full class name exactly, or tests whether the name contains the
                // recorded simple name.
                if (servicePlaylist != null &&
                        servicePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2
                        ) {
                    String className2 = getClass().getName();
                    if (className2.equals(servicePlaylist.activityClassName) ||
                            className2.contains(servicePlaylist.activitySimpleName)) {
                        // the audio service is playing something in this activity, so use it
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
            audioService = null;
        }
    };


    /**
     * Every tick of the timer flips timeCurrent between VISIBLE and INVISIBLE, which produces the
     * blinking elapsed-time label.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                if (blinkVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it has been applied, so consecutive ticks alternate.
                // For example, true shows the label and leaves false, so the next tick hides it.
                blinkVisible = !blinkVisible;
            }
        }
    });
    private int toolbarColor;
    private boolean blinkVisible;


    /**
     * The label is made visible at once, so every blink cycle starts from a shown state. Nothing
     * happens until timeCurrent has been looked up by setCurrentTime.
     */
    private void startBlink() {
        if (blinker != null && timeCurrent != null) {
            blinker.start();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }


    /**
     * This only halts the timer. The label keeps whatever visibility the last tick left it with.
     */
    private void stopBlink() {
        if (blinker != null) {
            blinker.stop();
        }
    }


    /**
     * A self-rescheduling task that refreshes the seek bar and elapsed time once a second. It
     * writes to the views only while the service plays or pauses this screen's playlist at
     * trackIndex.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {

                // make sure that the audio service is playing this activity's playlist and track
                boolean isCurrentPlaylist = playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = isCurrentPlaylist &&
                        audioService.currentTrackIndex == trackIndex;

                if (isCurrentTrack) {
                    int position = audioService.getPosition();
                    // A zero or negative position is shown as the start, "0:00", instead of being
                    // formatted.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // The task reposts itself only while audio is playing, so a pause or stop ends the
                // loop. A later Playing state goes through updateSeekBar, which posts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    /**
     * Looks up the seek bar again on every call and sets its range, position and time labels. If
     * the service is prepared on this exact track, the live duration and position are used.
     * Otherwise the per-URI position stored in the cache service is used. Finally it attaches the
     * drag listener and sets the play/pause buttons.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {

            // make sure that the audio service is playing this activity's playlist and track
            boolean isCurrentPlaylist = playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isCurrentPlaylist &&
                    audioService.currentTrackIndex == trackIndex;

            // The max is set from getDuration, which this class formats with formatMillis, so the
            // bar works in milliseconds. A 90 s track gives a max of 90000.
            if (audioService.isPrepared() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ?
                        TimeFormatter.formatMillis(duration) :
                        "0:00");
                // if playing, start progress updater
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // check if we have a cached position
                AudioItem item = playlist != null ?
                        playlist.getItem(trackIndex) :
                        null;
                if (audioCacheService != null && item != null) {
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
            // set up seek bar change listener
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user act here. Programmatic setProgress calls from the
                    // updater and from broadcasts also fire this callback, but fromUser is false
                    // for them.
                    if (fromUser && audioService != null) {
                        // make sure that the audio service is playing this activity's playlist and track
                        boolean isCurrentPlaylist = playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        // save current position on the cache itself
                        if (audioCacheService != null) {
                            // Saving the dragged position means a track that is not playing keeps
                            // it. playTrack later reads getSeekPosition and sends it as SEEK_TO,
                            // so playback resumes where the user dropped the thumb.
                            audioCacheService.setProgress(getCurrentUrl(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // update play/pause buttons
            updatePlayPauseButtons(audioService.isPlaying() &&
                    isCurrentTrack);
        }
    }

    /**
     * Returns the URI of the item at trackIndex. It returns an empty string when there is no
     * playlist or no item at that index. isCurrentFile and the receivers reject empty strings, so
     * no broadcast matches that state.
     */
    private String getCurrentUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }


    /**
     * The view is found lazily and cached. If the layout lacks it, the call does nothing.
     */
    private void setCurrentTime(String timeText) {
        if (timeCurrent == null) {
            timeCurrent = findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(timeText);
        }
    }


    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }


    /**
     * Returns 0 when no seek bar exists. playTrack sends this value as the SEEK_TO start position
     * and also stores it in the cache.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }


    /**
     * Exactly one of the play and pause buttons is visible at a time. For example, playing=true
     * hides play, shows pause, and makes a tap on the container pause playback.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ?
                    pauseClickListener :
                    playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ?
                    View.GONE :
                    View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ?
                    View.VISIBLE :
                    View.GONE);
        }
    }

    /**
     * Alpha 0xDF over white. This is the colour used when applyColorTheme receives the sentinel
     * and the theme lookup yields no theme.
     */
    private int textColor = 0xDFFFFFFF;

    /**
     * Sets the tint of the play and pause icons and the colour of the five text views from a
     * single colour. It also remembers that colour in the textColor field.
     */
    private void applyColorTheme(int textColor) {

        // 0xFFFFFFFF acts as a sentinel meaning "take the colour from the toolbar theme". If the
        // theme attribute resolves to 0, the field keeps its previous value, 0xDFFFFFFF on first
        // use.
        if (textColor == 0xFFFFFFFF) {
            // get default color
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(this, themeId);
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
    }


    /**
     * The toolbar palette is copied onto the controls strip and the episode header. The foreground
     * colour then goes to applyColorTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // As an int, -1 is the same value as 0xFFFFFFFF. An opaque white background is therefore
        // treated as "no colour" and leaves the layouts untouched, and a white foreground makes
        // applyColorTheme fall back to the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(foregroundColor);
    }


    private TextView timeTotal;


    private void setTotalTime(String timeText) {
        if (timeTotal == null) {
            timeTotal = findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(timeText);
        }
    }


    /**
     * Recomputes the download, cancel and delete items for the current URI. It calls
     * supportInvalidateOptionsMenu only if at least one visibility actually changed, so it does
     * not trigger a rebuild on every progress broadcast. Without a cache service or playlist, all
     * three items are hidden.
     */
    private void refreshCacheMenuItems() {
        boolean invalidate = false;

        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUrl();

            AudioItem track = playlist.getItem(trackIndex);
            // "Remote" here means a network item that is not cached yet. Download and cancel are
            // offered only for such items, and delete only for remote items that are cached.
            boolean isRemote = (track != null && track.isRemote() &&
                    !audioCacheService.isCached(uri));

            if (downloadItem != null) {
                boolean enabled = downloadItem.isVisible();
                boolean shouldEnable = (isRemote && canDownload(uri));
                // A cancel item visible during QUEUED is hidden here, because this method tests
                // isDownloading, which accepts DOWNLOADING only. onPrepareOptionsMenu also accepts
                // QUEUED.
                if (enabled != shouldEnable) {
                    downloadItem.setVisible(shouldEnable);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean enabled = cancelDownloadItem.isVisible();
                boolean shouldEnable = (isRemote && isDownloading(uri));
                if (enabled != shouldEnable) {
                    cancelDownloadItem.setVisible(shouldEnable);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean enabled = deleteItem.isVisible();
                boolean shouldEnable = (track != null && track.isRemote() && audioCacheService.isCached(uri));
                if (enabled != shouldEnable) {
                    deleteItem.setVisible(shouldEnable);
                    invalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }

        // refresh the menu
        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }


    /**
     * Shows the "go to current track" item only when the service is on this playlist and its
     * current index differs from the track shown here. The menu is refreshed only if the
     * visibility changes.
     */
    private void updateGotoItem() {
        if (gotoTrackItem != null) {
            boolean enabled = gotoTrackItem.isVisible();
            boolean shouldEnable = (audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistActive() && !isCurrentTrack());
            if (enabled != shouldEnable) {
                gotoTrackItem.setVisible(shouldEnable);

                // refresh toolbar
                supportInvalidateOptionsMenu();
            }
        }
    }


    /**
     * Compares the playlist's own current index with the shown index. It does not check that the
     * service holds this playlist; isServicePlayingCurrentTrack does that.
     */
    private boolean isCurrentTrack() {
        return playlist != null &&
                playlist.getCurrentIndex() == trackIndex;
    }


    /**
     * True when the player service is bound and holds a playlist that isSamePlaylist considers
     * equal to ours.
     */
    private boolean isPlaylistActive() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }


    /**
     * A download is allowed unless the cache already has the URI queued, downloading, downloaded
     * or playing. For example, NONE, PAUSED or ERROR return true. Without a bound cache service it
     * returns false.
     */
    private boolean canDownload(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
        return (status != CacheItem.CacheState.QUEUED &&
                status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED &&
                status != CacheItem.CacheState.PLAYING);
    }


    /**
     * Null or empty names never match, so a broadcast without a file extra is ignored even when no
     * track is shown.
     */
    private boolean isCurrentFile(String filename) {
        return (filename != null && filename.length() > 0 && filename.equals(getCurrentUrl()));
    }


    /**
     * Covers both a waiting and an active download. The context menu and onPrepareOptionsMenu use
     * it to offer Cancel.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
        return (status == CacheItem.CacheState.QUEUED ||
                status == CacheItem.CacheState.DOWNLOADING);
    }


    private boolean isDownloading(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
        return (status == CacheItem.CacheState.DOWNLOADING);
    }


    /**
     * Falls back to NONE when the cache service is not bound. showTrack uses this to decide
     * whether to hide the download spinner.
     */
    private CacheItem.CacheState getCacheStatus(String fromUri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(fromUri);
        }
        return CacheItem.CacheState.NONE;
    }


    private void refreshCacheStatus(String uri) {
        if (audioCacheService != null) {
            showCacheStatus(audioCacheService.getStatus(uri));
        }
    }


    /**
     * Writes the state's label into the status line. STOPPED and READY clear the line instead, so
     * an idle track shows no status text.
     */
    private void showCacheStatus(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }


    private void showStatusText(String text) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }


    /**
     * Moves the seek bar and elapsed time to the position stored for the URI, but only when that
     * position is above 0. A stored 0 leaves whatever the bar already shows.
     */
    private void restoreDownloadProgress(String uri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }


    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }


    /**
     * The spinner is visible only while value is below max. For example, 40 of 100 stays visible,
     * and 100 of 100 hides it, just as hideDownloadProgress would.
     */
    private void setDownloadProgress(int value, int max) {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(value);
            downloadProgress.setVisibility(value < max ?
                    ProgressBar.VISIBLE :
                    ProgressBar.GONE);
        }
    }


    /**
     * Does something only when the service holds our playlist at trackIndex. The cache entry is
     * marked PAUSED before the PAUSE intent is sent, so the status agrees once the service reports
     * the change.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
            if (isCurrentTrack) {
                // mark the cache item as paused
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
                }
                // pause playback
                Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }


    /**
     * Chooses how to play the track at trackIndex. Local files and assets play directly. Remote
     * items play from the cache if a copy is cached, stream if type is STREAM, and otherwise start
     * a download. Each play path sends a PLAY intent carrying the track index, player type 2 and
     * the seek bar position as SEEK_TO.
     */
    private void playTrack(PlayerType type) {
        if (playlist != null) {
            // An invalid index, such as -1 before any track is shown, makes the whole call do
            // nothing.
            if (playlist.isValidIndex(trackIndex)) {
                // update audio service playlist
                if (audioService != null) {
                    // When the service is already bound, it receives our playlist before the PLAY
                    // intent, so the TRACK_INDEX extra refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                AudioItem audioItem = playlist.getItem(trackIndex);

                // check if we have a cache item
                if (audioItem != null) {
                    // check if the item is a local file or stream
                    if (audioItem.isLocalFile() || audioItem.isAsset()) {
                        // play directly from file or resource
                        Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        // For a seek bar at 45000 with trackIndex 3, this sends TRACK_INDEX 3,
                        // PLAYER_TYPE 2 and SEEK_TO 45000, and stores 45000 as the cached progress
                        // for the URI.
                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
                        int position = getSeekPosition();
                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", position);

                        // also update cache with new position on recently played
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(audioItem.uri, position);
                        }
                        // PLAYING is shown right away, before the service confirms. Later
                        // STATE_CHANGED broadcasts replace it through onPlaybackStateChanged.
                        showCacheStatus(CacheItem.CacheState.PLAYING);

                        startAudioService(intent);
                    }

                    // check if track is remote
                    else if (!audioItem.isLocalFile() && audioItem.isRemote()) {

                        // is the cache enabled?
                        if (audioCacheService != null) {

                            // check if the cache file exists
                            if (audioCacheService.isCached(audioItem.uri)) {

                                // play from the cache
                                Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", position);

                                // also update cache with new position on recently played
                                audioCacheService.setProgress(audioItem.uri, position);
                                // For a cached copy, STREAMING is shown only if the service is
                                // already streaming this same URI. In every other case it shows
                                // PLAYING.
                                showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING);

                                startAudioService(intent);

                            } else {

                                // is this a stream request?
                                if (type == PlayerType.STREAM) {
                                    // stream the file
                                    Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null,
                                            getApplicationContext(), AudioService.class);
                                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
                                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
                                    int position = getSeekPosition();
                                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", position);

                                    // also update cache with new position on recently played
                                    audioCacheService.setProgress(audioItem.uri, position);
                                    // This is the mirror image of the cached branch. It shows
                                    // PLAYING only if the service is already on this URI and
                                    // reading from cache; otherwise it shows STREAMING.
                                    showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ?
                                            CacheItem.CacheState.PLAYING :
                                            CacheItem.CacheState.STREAMING);

                                    startAudioService(intent);
                                }
                                // default to downloading the file
                                else if (canDownload(audioItem.uri)) {
                                    // download the file using the cache service
                                    String uri = audioItem.uri;
                                    // The download path runs only when type is not STREAM and
                                    // canDownload allows it. A missing or empty URI is skipped
                                    // without any message.
                                    if (uri != null && uri.length() > 0) {

                                        // make sure external storage is available
                                        if (StorageUtils.isExternalStorageWritable()) {
                                            // update the cache with the current position
                                            audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                                            // This passes true as the second argument, where the
                                            // options and context menu plain downloads pass false.
                                            // If the cache service refuses to start, a toast
                                            // reports it.
                                            if (!audioCacheService.downloadFile(uri, true)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            // external storage not available
                                            Toast.makeText(this, R.string.error_external_storage_not_available,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        } else {
                            // no audio cache service
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }


    /**
     * startService keeps the player running when this screen unbinds in onStop. Binding happens
     * only if no bind is active. When one is, the seek bar is refreshed directly instead.
     */
    private void startAudioService(Intent intent) {
        // use startService() to keep service alive
        startService(intent);
        // bind
        if (!serviceBound) {
            // Set before bindService so that an onStart arriving before the connection callback
            // does not request a second bind.
            autoStarted = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }


    /**
     * Saves the status with the live position when the audio service is on this track. -1 marks any
     * other case, and then only the status is saved.
     */
    private void updateCacheStatus(String uri, CacheItem.CacheState status) {
        if (uri != null && audioCacheService != null && playlist != null) {
            // get current progress
            int progress = isServicePlayingCurrentTrack() ?
                    audioService.getPosition() :
                    -1;
            if (progress != -1) {
                audioCacheService.setProgressWithStatus(uri, progress, status);
            } else {
                audioCacheService.setStatus(uri, status);
            }
        }
    }


    /**
     * Builds the view: inflates the controls stub, wires the buttons and their context menus,
     * restores the saved track index, loads the banner, routes the volume keys to the music
     * stream, and applies the default colours. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28108_activity_title);

        // The controls are inflated into the music_controls stub from the episode_controls layout.
        // If the stub is absent, the buttons below are simply not found.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the id declared by the inflated layout's root, instead of giving the
            // root the stub's id.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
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

        // Resolved once per instance. -1 means the lookup has not run yet.
        if (analyticsId == -1) {
            analyticsId = ResourceLookup.getId(this,
                    "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28108");
        }

        // restore our instance, if one was saved
        if (savedInstanceState != null) {
            // check if we have a saved track index
            trackIndex = savedInstanceState.getInt("Track");
            // The saved index is restored even when no playlist exists yet. In that case it is
            // shown later, by onStart, once the playlist has been fetched.
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // check if we can get the track index from the intent (if not previously saved)
        if (playlist != null && trackIndex == -1) {
            // This intent branch needs an existing playlist and no saved index. It then replaces
            // the playlist with the manager's current one and shows the index from the intent
            // extra; -1 makes showTrack find no item.
            Intent intent = getIntent();
            if (intent != null) {
                int newIndex = intent.getIntExtra(Podcast28108_Episode.EXTRA_TRACK_INDEX, -1);
                playlist = Podcast28108_PlaylistManager.getCurrentPlaylist();
                showTrack(newIndex);
            }
        }

        // onDelayedAdLoad repeats the same call into the same contentAdLayout container.
        AdLoader.loadBanner(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

        // make sure we get the right volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The sentinel makes applyColorTheme take the text colour from the toolbar theme.
        // onToolbarSwatchReady may override it later.
        applyColorTheme(0xFFFFFFFF);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }


    /**
     * Lets an already running screen switch to another episode. The manager's current playlist
     * replaces ours only when it is not null, and the track changes only when the intent carries
     * an index other than -1.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast28108_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int newIndex = intent.getIntExtra(Podcast28108_Episode.EXTRA_TRACK_INDEX, -1);
            if (newIndex != -1) {
                showTrack(newIndex);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Only the track index is saved. The playlist comes back from the playlist manager in onStart.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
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


    /**
     * finish() runs before the default back handling, so the screen closes even when the base
     * class would otherwise navigate elsewhere.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Found lazily by the status helpers and cleared in onStop, which forces a fresh findViewById
     * after a restart.
     */
    private TextView statusText;

    // Audio service view vars
    private SeekBar seekBar;
    /**
     * The download spinner, found lazily by setDownloadProgress and hideDownloadProgress.
     */
    private ProgressBar downloadProgress;

    // Audio cache vars
    private AudioCacheService audioCacheService;
    /**
     * cacheBound is true once the cache connection callback has run. cacheStarted marks a pending
     * start and bind, for the same reason autoStarted does for the player service.
     */
    private boolean cacheBound;
    private AudioCacheServiceReceiver audioCacheReceiver;

    private boolean cacheStarted;

    /**
     * The intent extra key for the track index, read in onCreate, onNewIntent and onStart.
     */
    private final static String EXTRA_TRACK_INDEX =
            "TRACK_INDEX";

    /**
     * Shows the saved or requested track, reads the play-mode preference, binds the player and
     * cache services, and registers the three receivers. Each step is skipped when it is already
     * done, so a repeated onStart adds no second bind or receiver.
     */
    @Override
    public void onStart() {
        super.onStart();

        // if we don't have an active playlist, re-check if there is a current audio playlist
        if (playlist == null) {
            playlist = Podcast28108_PlaylistManager.getCurrentPlaylist();
        }
        // A saved trackIndex (a resume) takes priority over the intent extra (a fresh start). An
        // intent index of -1 shows nothing.
        if (playlist != null) {
            // if we do have a current playlist, check if we are in a background start or a resume
            int newTrack;

            // check if we have a current track saved (i.e., a resume)
            if (trackIndex != -1) {
                newTrack = trackIndex;
                showTrack(newTrack);
            }
            // check if we have an intent (i.e., a detail activity (re)start
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    newTrack = intent.getIntExtra(Podcast28108_Episode.EXTRA_TRACK_INDEX, -1);
                    if (newTrack != -1) {
                        showTrack(newTrack);
                    }
                }
            }
        }

        // get user's preference of whether to play streaming (remote) files or download first
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // bind to the music service
        if (!serviceBound && !autoStarted) {
            // The player service is only bound here, with auto-create, and not started. It is
            // started only when playTrack sends a PLAY intent through startAudioService.
            autoStarted = true;
            Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.START",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            // The START intent is passed to bindService and carries the same player type 2 that
            // this screen uses everywhere else.
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // bind to the cache service (for AudioCacheService)
        if (!cacheBound && !cacheStarted) {
            // Unlike the player, the cache service is both started and bound. BIND_IMPORTANT
            // raises its priority while this screen is bound.
            cacheStarted = true;
            Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheBound && audioCacheService != null) {
            // When the cache is already bound, the shared and podcast-specific cache files are
            // reloaded here. This is the same pair of calls the connection callback makes on a
            // fresh bind.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast28108_cache.dat");
        }

        // register receiver for playback state change events
        if (audioServiceReceiver == null) {
            // Playback broadcasts arrive through the local broadcast manager only. onStop
            // unregisters this receiver, so it stops receiving them after onStop.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // register receiver for file downloading callbacks
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        // register receiver for cache service events
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        // The player service is usually not connected yet at this point, so this call often only
        // looks up the seek bar. The connection callback calls updateSeekBar again once the
        // service arrives.
        updateSeekBar();
    }


    /**
     * The menu items are captured for the visibility helpers. Share is either pinned to the
     * toolbar or removed, depending on shareEnabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    /**
     * Computes every item from scratch each time the menu is prepared. Go-to is shown when the
     * service holds our playlist, its current index is set, and that index differs from the shown
     * track. The download items need downloadsEnabled, a bound cache and a playlist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean activeList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // For example, with the service on track 5 and this screen showing track 2, go-to
                // is visible. With both on track 2, or with a current index of -1, it is hidden.
                gotoTrackItem.setVisible(activeList && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // check cache status
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentUrl();

            AudioItem track = playlist.getItem(trackIndex);
            boolean isRemote = (track != null && track.isRemote() &&
                    !audioCacheService.isCached(uri));

            if (downloadItem != null) {
                downloadItem.setVisible(isRemote && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                // Cancel here covers QUEUED as well as DOWNLOADING, so a waiting download can be
                // cancelled from this menu.
                cancelDownloadItem.setVisible(isRemote && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(track != null && track.isRemote() && audioCacheService.isCached(uri));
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


    /**
     * Cache actions go to the bound cache service when it is available. Otherwise delete and
     * download fall back to an intent for the cache service. Preferences and share fall through to
     * a single startActivity; every other case returns directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            // The fallback intent carries the current URI as FROM_URI. If getCurrentUrl is empty,
            // the service receives an empty string.
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUrl());
                } else {
                    Intent deleteIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentUrl());
                    startService(deleteIntent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUrl(), false);
                } else {
                    Intent downloadIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            // Jumps the view to the playlist's current index. A toast explains the failure when
            // there is no playlist or no current track.
            case R.id.goto_current_track: {
                int messageId;
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                        return true;
                    }
                    messageId = R.string.no_current_track;
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // Seeks the service to 0 and clears the stored progress of the playlist's current
            // item, which can differ from the shown track. The seek bar is reset only when the
            // service is on the shown track.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isServicePlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.share: {
                String what = "";
                String shareText = getTitle().toString();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        String title = track.title;
                        String artist = track.artist;
                        String album = track.album;
                        String pubDate = track.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;
                        // For example, a title T with artist A, no album and a parseable date D
                        // becomes "T (A, D)". The track URI is appended after a space. An
                        // unparseable date is omitted, leaving "T (A)".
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
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                details = details + album;
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    details = details + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = details + ")";
                        }
                        what = title + " " + track.uri;
                    }
                    // With a playlist but no item at trackIndex, "what" stays empty, so the shared
                    // text carries an empty subject instead of the activity title.
                    shareText = what;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                break;
            }
            // The STOP intent is sent only when the service holds our playlist, even if it is on
            // another track of that playlist.
            case R.id.stop:
                if (isPlaylistActive()) {
                    startService(new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class));
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Reached only from the preferences and share cases, which set intent before breaking.
        startActivity(intent);
        return true;
    }


    /**
     * Builds the long-press menu for the play and pause buttons and their container. It needs a
     * bound cache service and a playlist, and adds nothing otherwise.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // check cached status of current URI
        if (audioCacheService != null && playlist != null) {
            // A remote track that is not cached gets the download, cancel, stream, pause and stop
            // items. A local or cached track gets play, pause and stop. Rewind and delete are
            // considered in both cases.
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null && track.isRemote() &&
                    !audioCacheService.isCached(getCurrentUrl())) {

                // are downloads enabled and can it be downloaded?
                if (Podcast28108_Episode.downloadsEnabled && canDownload(getCurrentUrl())) {
                    // show download menu items
                    addMenuItem(menu, MENU_AUDIO_DOWNLOAD_THEN_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_AUDIO_DOWNLOAD, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUrl())) {
                    // show cancel download menu item
                    addMenuItem(menu, MENU_AUDIO_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered only when the URI is not already streaming, downloading,
                // downloaded, playing or paused in the cache. NONE, QUEUED, STOPPED and ERROR all
                // allow it.
                CacheItem.CacheState status = getCacheStatus(getCurrentUrl());
                if (status != CacheItem.CacheState.STREAMING &&
                        status != CacheItem.CacheState.DOWNLOADING &&
                        status != CacheItem.CacheState.DOWNLOADED &&
                        status != CacheItem.CacheState.PLAYING &&
                        status != CacheItem.CacheState.PAUSED) {
                    // show stream menu item
                    addMenuItem(menu, MENU_AUDIO_PLAY_REMOTE, R.string.audio_context_menu_stream);
                }

                // are we playing on this track?
                if (isServicePlayingCurrentTrack() && audioService.isPlaying()) {
                    // show pause menu item
                    addMenuItem(menu, MENU_AUDIO_PAUSE, R.string.audio_context_menu_pause);
                }

                // are we playing or paused on this track?
                if (isServicePlayingCurrentTrack() &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    // show stop menu item
                    addMenuItem(menu, MENU_AUDIO_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                // do we have an instance of audio service?
                if (audioService == null) {
                    // With no service, isServicePlayingCurrentTrack is false, so the first test
                    // short-circuits and Play is always added.
                    if (!isServicePlayingCurrentTrack() || !audioService.isPlaying()) {
                        // show play menu item
                        addMenuItem(menu, MENU_AUDIO_PLAY_DEFAULT, R.string.audio_context_menu_play);
                    }
                }
                // if so, show play menu item
                else {
                    if (!isServicePlayingCurrentTrack() || !audioService.isPlaying()) {
                        // show play menu item
                        addMenuItem(menu, MENU_AUDIO_PLAY_DEFAULT, R.string.audio_context_menu_play);
                    }

                    // are we playing on this track?
                    if (isServicePlayingCurrentTrack() && audioService.isPlaying()) {
                        // show pause menu item
                        addMenuItem(menu, MENU_AUDIO_PAUSE, R.string.audio_context_menu_pause);
                    }

                    // are we playing or paused on this track?
                    if (isServicePlayingCurrentTrack() &&
                            (audioService.isPlaying() || audioService.isPaused())) {
                        // show stop menu item
                        addMenuItem(menu, MENU_AUDIO_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }

            // check if we can rewind
            if (seekBar != null && seekBar.getProgress() > 0) {
                // Rewind is offered whenever the bar shows a position above 0, including a stored
                // position restored from the cache.
                addMenuItem(menu, MENU_AUDIO_REWIND, R.string.audio_context_menu_rewind);
            }
            // Delete depends only on whether the current URI is cached, whether the track is
            // remote or local.
            if (audioCacheService.isCached(getCurrentUrl())) {
                addMenuItem(menu, MENU_AUDIO_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }


    /**
     * Play and download-then-play cases break out of the switch and end in the shared return at
     * the bottom. Every other case returns immediately.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        PlayerType type;
        switch (item.getItemId()) {
            case MENU_AUDIO_DOWNLOAD_THEN_PLAY:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // A fresh request code gives each download-then-play its own
                        // PendingIntent. Equal request codes with matching intents would otherwise
                        // share one PendingIntent.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast28108.buildPlayPendingIntent(this, playlist, trackIndex, track.title, requestCode);
                        if (audioCacheService != null) {
                            // The PendingIntent is handed to the cache service, which can use it
                            // to start playback of this playlist and index once the file is
                            // downloaded.
                            audioCacheService.startDownload(getCurrentUrl(), false, true, playIntent);
                            break;
                        }
                        Intent downloadIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentUrl());
                        downloadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY_INTENT", playIntent);
                        startService(downloadIntent);
                        break;
                    }
                }
                return true;
            case MENU_AUDIO_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUrl(), false);
                    return true;
                }
                intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentUrl());
                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            case MENU_AUDIO_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case MENU_AUDIO_PLAY_REMOTE:
                // Forces streaming regardless of the saved preference. MENU_AUDIO_PLAY_DEFAULT
                // below uses playerMode instead.
                type = PlayerType.STREAM;
                playTrack(type);
                break;
            case MENU_AUDIO_PLAY_DEFAULT:
                type = playerMode;
                playTrack(type);
                break;
            case MENU_AUDIO_PAUSE:
                // pausePlayback runs the same playlist-and-track check again, so this outer test
                // only skips a call that would have done nothing.
                if (isServicePlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case MENU_AUDIO_STOP:
                if (isPlaylistActive()) {
                    intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                    return true;
                }
                return true;
            case MENU_AUDIO_REWIND:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isServicePlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        return true;
                    }
                }
                return true;
            case MENU_AUDIO_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUrl());
                    return true;
                }
                intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentUrl());
                startService(intent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * True only when the service holds our playlist and its currentTrackIndex equals the shown
     * index. Any null service or playlist gives false.
     */
    private boolean isServicePlayingCurrentTrack() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Menu items are unique by id. Adding one that is already present is skipped, so each action
     * appears at most once.
     */
    private static void addMenuItem(ContextMenu menu, int id, int labelId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, labelId);
        }
    }


    // Click handlers for the play and pause buttons
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Plays with the preferred mode. playTrack does nothing without a playlist or with an
            // invalid index.
            playTrack(playerMode);

            getActivityTitleForAnalytics();
        }
    }


    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }


    // Handles events from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Playback events are applied to the view only when they concern the track shown.
            // Position updates are matched by URI, and track changes are followed only while our
            // playlist is active.
            final String action = intent.getAction();

            // playback state change
            if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATE");
                final int playerType =
                        intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 0);
                final AudioItem item =
                        (AudioItem) intent.getParcelableExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.CURRENT_ITEM");
                // check if changed state applies to this track
                if (playerType == 2 &&
                        playlist != null && item != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        item.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must name a PlaybackState constant exactly, or valueOf
                    // throws. Playing also refreshes the go-to item, because the service's current
                    // track may now differ from the shown one.
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));
                    // refresh the goto current track menu item
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    // A state change for another track or player leaves this screen idle. The bar
                    // goes to 0, the play button is shown, and the time label blinks.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            }
            // position changed
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED".equals(action)) {
                // filter on filename (we only care about the current file)
                final String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILE");
                // A position of 12000 for the shown URI moves the bar to 12000 and updates the
                // elapsed time. It is also stored in the cache as that URI's progress.
                if (isCurrentFile(filename)) {
                    int position = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    // also update cache with new position on recently played
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filename, position);
                    }
                }
            }
            // now playing text changed: nothing to do
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            // current track changed
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED".equals(action)) {
                int newIndex = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", -1);
                // The screen follows the service to its new track only while the service holds our
                // playlist. A change on another list is ignored.
                if (newIndex != trackIndex && isPlaylistActive()) {
                    showTrack(newIndex);
                }
            }
            // error
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the service is bound. The status line then shows the
                // ERROR label, whichever track failed.
                if (audioService != null) {
                    // switch to the error status
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }


    @Override
    public void onStop() {
        // The cache is saved before unbinding, while audioCacheService still refers to the bound
        // instance. The unbinds below reset every flag, so the next onStart binds afresh.
        super.onStop();

        // force cache save
        AudioCacheService.startSaveCache(this, audioCacheService);

        // detach the service
        if (serviceBound || autoStarted) {
            unbindService(audioConnection);
            serviceBound = false;
            autoStarted = false;
            audioService = null;
        }

        // detach the cache service
        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        // unregister the receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // reset text views
        statusText = null;
        // The cached views are cleared so that the next lookups go through findViewById again.
        seekBar = null;
    }


    /**
     * Resets the bar and elapsed time to the start without touching the max or the total time.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }


    /**
     * Brings the controls in line with the service's current state for the shown track. If the
     * service is on another track, the screen is shown idle and blinking. Unlike
     * onPlaybackStateChanged, Stopped here also restores the position stored in the cache.
     */
    private void syncWithAudioService() {
        if (audioService != null) {

            // sync the playback controls
            if (!isServicePlayingCurrentTrack()) {
                updatePlayPauseButtons(false);
                startBlink();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());

            // get the current status of the audio service
            AudioService.PlaybackState status = audioService.getPlaybackState();
            CacheItem.CacheState newState;
            if (status == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlink();
                newState = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING);
            } else if (status == AudioService.PlaybackState.Paused) {
                stopBlink();
                newState = CacheItem.CacheState.PAUSED;
            } else if (status == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                // Runs after resetSeekBar, so a stopped track with a stored position such as 60000
                // shows that position instead of 0.
                restoreDownloadProgress(getCurrentUrl());
                startBlink();
                newState = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED);
            } else if (status == AudioService.PlaybackState.Preparing) {
                startBlink();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isRemote() && (audioCacheService == null || !audioCacheService.isCached(track.uri))) {
                        // display buffering
                        showStatusText(getString(R.string.buffering));
                    }
                }
                return;
            } else {
                // unsupported state
                return;
            }
            showCacheStatus(newState);
        }
    }


    /**
     * The cache's own status for the URI wins, and activeState is used only when the cache reports
     * NONE. For example, a cached download that is playing shows DOWNLOADED, while an uncached one
     * shows PLAYING.
     */
    private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState activeState) {
        CacheItem.CacheState status = (audioCacheService != null ?
                audioCacheService.getStatus(uri) :
                CacheItem.CacheState.NONE);
        return (status != CacheItem.CacheState.NONE ?
                status :
                activeState);
    }


    /**
     * Switches the screen to the playlist item at newTrack. It fills the title, position counter,
     * date, description and times, then refreshes the cache status, menus and playback controls.
     * An index with no item leaves everything unchanged, including trackIndex.
     */
    private void showTrack(int newTrack) {

        if (playlist != null) {
            // update the track text
            AudioItem item = playlist.getItem(newTrack);
            if (item != null) {
                // save updated track values
                trackIndex = newTrack;

                // A null title is passed to setText as is. A null description is replaced by the
                // no_description string below.
                String trackName = item.title;
                String description = item.description;

                String date = "";

                // date field
                if (item.date != null &&
                        item.date.length() > 0) {
                    // A parseable date shows as a relative span measured in minutes. An
                    // unparseable date shows the raw text, and an empty date hides the view.
                    Date pubDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (pubDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.date;
                    }
                }

                // set title
                TextView textView = findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackName);
                }

                // set track X of Y
                textView = findViewById(R.id.track_text);

                // The counter is 1-based. Index 2 in a list of 10 passes 3 and 10 to the x_of_y
                // string.
                if (trackIndex != -1 && playlist != null) {
                    // update the track indicator
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // hide the track indicator
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // set date
                textView = findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // set description
                textView = findViewById(R.id.description_text);
                if (textView != null) {
                    textView.setText(description != null ? description : getString(R.string.no_description));
                }

                // set artist ("supporting line")
                String artist = "";
                // artist is the empty string here, so the heading, divider line and artist text
                // are all set to GONE.
                TextView artist_heading = findViewById(R.id.artist_heading);
                View artist_line = findViewById(R.id.artist_line);
                TextView artist_text = findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.VISIBLE);
                    }
                    if (artist_line != null) {
                        artist_line.setVisibility(View.VISIBLE);
                    }
                    if (artist_text != null) {
                        artist_text.setText(artist);
                        artist_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.GONE);
                    }
                    if (artist_line != null) {
                        artist_line.setVisibility(View.GONE);
                    }
                    if (artist_text != null) {
                        artist_text.setVisibility(View.GONE);
                    }
                }

                // update cache status - is it cached?
                refreshCacheStatus(item.uri);

                // hide the download progress spinner if the status isn't downloading
                if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    // A track that is not being downloaded never shows the spinner, even if a
                    // previous track left it visible.
                    hideDownloadProgress();
                }

                // restore the saved progress from the cache if available
                restoreDownloadProgress(item.uri);

                // item.duration is in seconds and the bar works in milliseconds, so 125 gives a
                // max of 125000. A duration of 0 keeps the previous max and total time.
                if (item.duration > 0) {
                    // update the total time
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    // also update the seek bar maximum
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Menu and control state depend on the new trackIndex, so these calls must come
                // after it is assigned.
                updateGotoItem();

                // update context menus
                refreshCacheMenuItems();

                // check if we should update based on the current status
                syncWithAudioService();

                // Send the name of the activity to Analytics when going to that screen.
                String title = getActivityTitleForAnalytics();
                // Or use the combination of human-friendly name and ID from the Podcast metadata:
                String trackingName = "Podcast (" + ResourceLookup.getName(this, analyticsId) + ")";
            }
        }
    }


    /**
     * Applies a confirmed service state for the shown track. Playing restarts the updater and the
     * blink, paused freezes the label, and stopped rewinds the bar. Preparing only shows
     * "buffering" for remote tracks that are not cached, and leaves the status line otherwise.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState status) {
        updatePlayPauseButtons(status == AudioService.PlaybackState.Playing);
        CacheItem.CacheState newState;

        if (status == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlink();
            newState = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING);
        } else if (status == AudioService.PlaybackState.Paused) {
            stopBlink();
            newState = CacheItem.CacheState.PAUSED;
        } else if (status == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startBlink();
            newState = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED);
        } else if (status == AudioService.PlaybackState.Preparing) {
            startBlink();
            if (playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null && track.isRemote() && (audioCacheService == null || !audioCacheService.isCached(track.uri))) {
                    // display buffering
                    showStatusText(getString(R.string.buffering));
                }
            }
            return;
        } else {
            // unsupported state
            return;
        }
        // display updated status
        showCacheStatus(newState);
    }


    /**
     * Receives download progress, cancellation and error events, and acts only on those whose
     * FROM_URI equals the URI shown.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // update progress
            if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // filter on the fromUri extra (we only care about the active stream)
                String fromStream = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                // An empty or missing FROM_URI never matches, so it cannot pass for the empty URI
                // returned while no track is shown.
                if (fromStream != null && fromStream.length() > 0 &&
                        fromStream.equals(getCurrentUrl())) {
                    // get progress
                    long bytesRead = intent.getLongExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PROGRESS_BYTES", 0);
                    // With a known size, the status reads bytes of total and the spinner shows the
                    // fraction. A total of 0 shows only the bytes read and leaves the spinner as
                    // it was.
                    long totalBytes = intent.getLongExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TOTAL_BYTES", 0);
                    // update visible UI elements
                    if (totalBytes > 0) {
                        // show progress
                        showStatusText(TimeFormatter.formatProgress(context,
                                bytesRead, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        // show download progress spinner
                        setDownloadProgress(TimeFormatter.toProgressUnits(bytesRead), TimeFormatter.toProgressUnits(totalBytes));
                    } else {
                        // show progress with no download size
                        showStatusText(TimeFormatter.formatProgress(context, bytesRead,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    // refresh the menu
                    refreshCacheMenuItems();
                }
            }
            // download cancelled callback
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromStream = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                // A cancelled download hides the spinner and refreshes the menu, so Download is
                // offered again.
                if (fromStream != null && fromStream.length() > 0 &&
                        fromStream.equals(getCurrentUrl())) {
                    // show cancelled status and hide the download spinner
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    refreshCacheMenuItems();
                }
            }
            // download error callback
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromStream = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if (fromStream != null && fromStream.length() > 0 &&
                        fromStream.equals(getCurrentUrl())) {
                    String message = intent
                            .getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE is shown inside the error_message string. Without
                    // one, the generic ERROR label is shown.
                    if (message != null && message.length() > 0) {
                        showStatusText(context
                                .getString(R.string.error_message, message));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    // hide the download spinner
                    hideDownloadProgress();
                    refreshCacheMenuItems();
                }
            }
        }
    }


    /**
     * Receives the cache service, loads its data files, and then shows the status of the current
     * track and refreshes the cache menu items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // associate the database with the file
            if (audioCacheService != null) {
                // The shared cache file is set as current, then the podcast-specific file is
                // merged into it. onStart repeats this pair when it is already bound.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast28108_cache.dat");

                // update the UI
                if (playlist != null) {

                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // set initial status of track
                        refreshCacheStatus(item.uri);
                        // if not playing this track, restore its saved progress
                        if (audioService == null ||
                                (!playlist.isSamePlaylist(audioService.getPlaylist()) ||
                                        audioService.currentTrackIndex != trackIndex))
                        {
                            // The stored position is restored only when the player is not on this
                            // track, because a live position from the service takes priority.
                            restoreDownloadProgress(item.uri);
                        }
                    }

                    // re-update the cache menu
                    refreshCacheMenuItems();
                }
            }
        }


        @Override
        public void onServiceDisconnected(ComponentName aName) {
            cacheBound = false;
            audioCacheService = null;
        }
    };


    /**
     * Receives cache events and acts only on those for the URI shown, except LOADED, which is
     * filtered by the two cache file names this screen loads.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // reloaded event
            if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED".equals(action)) {

                String dbName = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");
                // Only the two files loaded in onStart and the connection callback refresh the
                // menu. Loads of other podcasts' files are ignored.
                if (dbName != null && (dbName.equals("audio_cache.dat") ||
                        dbName.equals("Podcast28108_cache.dat"))) {
                    refreshCacheMenuItems();
                }
            }
            // download starting event
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // check the current track
                final String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    // refresh the menu
                    refreshCacheMenuItems();
                }
            }
            // downloaded/already cached event
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // check the current track
                final String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the spinner is hidden, the
                // menu swaps download for delete, and the status is written to the cache.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    // update the cache status
                    hideDownloadProgress();
                    refreshCacheMenuItems();
                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                    // Through updateCacheStatus, the live playback position is saved together with
                    // the status if the service is on this track. Otherwise only the status is
                    // saved.
                    updateCacheStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                }
            }
            // deleted event
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED".equals(action)) {
                // is it the currently active file?
                final String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    // show deleted status
                    showStatusText(context.getString(R.string.status_deleted));
                    // restore current status in a few seconds
                    if (handler != null) {
                        // After 4500 ms the "deleted" text is replaced. PLAYING or PAUSED is shown
                        // if the service is busy; otherwise the cache status is shown.
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService
                                                .getStatus(getCurrentUrl()));
                                    }
                                } else if (audioCacheService != null) {
                                    showCacheStatus(audioCacheService
                                            .getStatus(getCurrentUrl()));
                                }
                                refreshCacheMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast is shown immediately, while the status line still reads "deleted"
                    // until the delayed task runs.
                    Toast.makeText(Podcast28108_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            }
            // cancelled event
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED".equals(action)) {
                // check the current track
                final String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    refreshCacheMenuItems();
                }
            }
            // error event
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    // update the status
                    String message = intent
                            .getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, message));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    refreshCacheMenuItems();
                }
            }
            // status change event
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // check if it applies to the current track
                String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUrl())) {
                    // get new status
                    String statusName = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATUS");
                    if (statusName != null) {
                        // The STATUS extra must name a CacheState constant exactly, or valueOf
                        // throws. A null extra is skipped.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                        showCacheStatus(status);
                        // refresh the cache menu
                        refreshCacheMenuItems();
                    }
                }
            }
        }
    }

} /* class Podcast28108_Episode */
