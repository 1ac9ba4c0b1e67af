/*
 * Shows one podcast episode and lets the user play, pause, seek, stream, download, delete or share
 * it, while audio and caching run in two bound services. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers; onStop saves the cache, unbinds
 * and unregisters, so service calls must tolerate null references. loadTrack fills the views for a
 * playlist index and ends in syncWithService; afterwards the connection callbacks, receivers, seek
 * bar listener and a one-second progress runnable keep buttons, status, seek bar and menus
 * current. Most checks compare the service's playlist and track index with this activity's
 * playlist and trackIndex.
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

import com.welmebex.Anasheed_Mishari_Alafasy.AudioService.PlaybackState;
import com.welmebex.Anasheed_Mishari_Alafasy.CacheItem.CacheState;

import java.util.Date;

/**
 * Detail screen for one playlist entry; the overrides below answer the base activity's questions
 * about layout, toolbar, analytics names and parent navigation, and the rest drives playback for
 * the entry at trackIndex.
 */
public class Podcast28121_Episode extends AndromoActivity {
    /**
     * Static, so one checker instance serves every instance of this screen; isParentReachable
     * passes it the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Static switch that gates every download entry in both the context menu and the options menu;
     * when false, onPrepareOptionsMenu hides download, cancel and delete.
     */
    private static boolean downloadAllowed;
    /**
     * Stays -1 until onCreate resolves it by resource name through ResourceLookup; loadTrack reads
     * it after that.
     */
    int playlistId = -1;
    /**
     * Index of the episode shown on screen; -1 means nothing is loaded yet. It changes only in
     * loadTrack, and only when the playlist has an item at the new index, or when onCreate
     * restores it from the "Track" key.
     */
    private int trackIndex = -1;
    /**
     * The playlist the screen works from; it can be swapped for the service's own instance on
     * connect so that both sides share the current index and playback state.
     */
    private Playlist playlist;
    /**
     * Options menu items captured in onCreateOptionsMenu; they stay null until the menu is built,
     * so every method that toggles their visibility checks for null first.
     */
    private MenuItem gotoTrackItem;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Looked up lazily the first time download progress is shown or hidden.
     */
    private ProgressBar downloadProgress;
    /**
     * False, so onCreateOptionsMenu removes the share item instead of showing it.
     */
    private boolean shareEnabled = false;
    /**
     * Starts as STREAM but is overwritten in onStart from the stored preference; the play button
     * and context item 15 pass it to startPlayback.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Used only to post the delayed status refresh after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Both flags are checked in onStart so the service is not bound twice, and onStop unbinds when
     * either is set and then clears both; a disconnect clears serviceConnected but leaves the
     * request flag set.
     */
    private boolean serviceBindRequested;
    private boolean serviceConnected;
    /**
     * Null whenever the audio service is not connected; every path that dereferences it checks for
     * null first or goes through a helper that does.
     */
    private AudioService audioService;
    /**
     * Starting accent value; applyAccentColor replaces it with the theme or swatch text color
     * before it is applied to views.
     */
    private int accentColor = -536870913;
    private int toolbarColor;
    /**
     * The view fields below are looked up lazily through findViewById; onStop clears statusText
     * and seekBar so they are found again after the next start.
     */
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    private TextView totalTimeText;
    private TextView currentTimeText;
    /**
     * Toggled on every blink tick to alternate the current-time text between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * Kept as single instances so updatePlayButtons can swap the buttons container's click handler
     * between play and pause without allocating.
     */
    private Podcast28121_Episode.PlayClickListener playClickListener = new Podcast28121_Episode.PlayClickListener();
    private Podcast28121_Episode.PauseClickListener pauseClickListener = new Podcast28121_Episode.PauseClickListener();
    /**
     * Runs when the audio service binds or drops. On connect it reconciles the two playlists,
     * either adopting the service's copy or installing this screen's, and when the screen has no
     * playlist it takes over the service's playlist if that playlist was started by this activity
     * class.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service, and get() can yield null, which the
            // next check handles by leaving the screen unconnected.
            Podcast28121_Episode.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (Podcast28121_Episode.this.audioService != null) {
                Podcast28121_Episode.this.serviceConnected = true;
                // Refreshes the seek bar right away so position and buttons are correct even
                // before the playlists are reconciled below.
                Podcast28121_Episode.this.updateSeekBar();
                if (Podcast28121_Episode.this.playlist != null) {
                    Playlist servicePlaylist = Podcast28121_Episode.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Same playlist: use the service's instance so index and state are shared.
                        // Different playlist: replace it only when the service is not Preparing,
                        // Playing or Paused, so another playlist's active playback is never taken
                        // over.
                        if (Podcast28121_Episode.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Podcast28121_Episode.this.playlist = servicePlaylist;
                        } else if (servicePlaylist.playbackState != PlaybackState.Preparing && servicePlaylist.playbackState != PlaybackState.Playing && servicePlaylist.playbackState != PlaybackState.Paused) {
                            Podcast28121_Episode.this.audioService.setPlaylist(Podcast28121_Episode.this.playlist);
                            // The player type value 2 is the same one this screen sends in every
                            // PLAY and START intent and checks in STATE_CHANGED broadcasts.
                            Podcast28121_Episode.this.audioService.playerType = 2;
                        }
                    } else {
                        // An empty or missing service playlist is simply replaced by this screen's
                        // playlist.
                        Podcast28121_Episode.this.audioService.setPlaylist(Podcast28121_Episode.this.playlist);
                        Podcast28121_Episode.this.audioService.playerType = 2;
                    }

                    // Rebuilds the options menu so the go-to-current-track item reflects the
                    // reconciled playlist.
                    Podcast28121_Episode.this.supportInvalidateOptionsMenu();
                    // If the service is paused on the very track shown here, the current-time text
                    // stops blinking so the paused position stays readable.
                    if (Podcast28121_Episode.this.audioService != null && Podcast28121_Episode.this.playlist.getCurrentIndex() == Podcast28121_Episode.this.trackIndex && Podcast28121_Episode.this.audioService.state == PlaybackState.Paused) {
                        AudioItem currentItem = Podcast28121_Episode.this.playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(Podcast28121_Episode.this.audioService.getCurrentItem())) {
                            Podcast28121_Episode.this.stopTimeBlink();
                        }
                    }
                } else {
                    // With no local playlist, the screen adopts the service's playlist when it is
                    // non-empty, uses player type 2, and records this activity's full class name
                    // or a simple name contained in it; it then loads the service's current index.
                    Playlist servicePlaylist = Podcast28121_Episode.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0 && Podcast28121_Episode.this.audioService.getPlayerType() == 2) {
                        String className = Podcast28121_Episode.this.getClass().getName();
                        if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.activitySimpleName)) {
                            Podcast28121_Episode.this.playlist = servicePlaylist;
                            Podcast28121_Episode.this.loadTrack(Podcast28121_Episode.this.playlist.getCurrentIndex());
                        }
                    }
                }

            }
        }

        // Clears only the connected flag and reference; serviceBindRequested stays set, so onStart
        // will not bind again until onStop has unbound and reset it.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Podcast28121_Episode.this.serviceConnected = false;
            Podcast28121_Episode.this.audioService = null;
        }
    };
    private boolean cacheServiceConnected;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    /**
     * Runs when the cache service binds or drops. On connect it loads the cache files, shows the
     * status of the displayed episode, restores its saved position unless the service is already
     * playing it, and updates the download menu items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Podcast28121_Episode.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // Marked connected even if the reference turns out null, which stops onStart from
            // binding again before onStop.
            Podcast28121_Episode.this.cacheServiceConnected = true;
            if (Podcast28121_Episode.this.audioCacheService != null) {
                // Selects the shared cache file and merges in this podcast's own file; onStart
                // repeats the same pair of calls when the service is already connected.
                Podcast28121_Episode.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Podcast28121_Episode.this.audioCacheService.loadAndMerge("Podcast28121_cache.dat");
                if (Podcast28121_Episode.this.playlist != null) {
                    AudioItem item = Podcast28121_Episode.this.playlist.getItem(Podcast28121_Episode.this.trackIndex);
                    if (item != null) {
                        Podcast28121_Episode.this.updateStatus(item.uri);
                        boolean playingThisTrack = false;
                        // When the audio service is on this exact track, updateSeekBar already
                        // shows the live position, so restoring the saved position would overwrite
                        // it with an older value.
                        if (Podcast28121_Episode.this.audioService != null && Podcast28121_Episode.this.playlist.isSamePlaylist(Podcast28121_Episode.this.audioService.getPlaylist()) && Podcast28121_Episode.this.audioService.currentTrackIndex == Podcast28121_Episode.this.trackIndex) {
                            playingThisTrack = true;
                        }

                        if (!playingThisTrack) {
                            Podcast28121_Episode.this.restoreProgress(item.uri);
                        }
                    }

                    Podcast28121_Episode.this.updateMenuItems();
                }

            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Podcast28121_Episode.this.cacheServiceConnected = false;
            Podcast28121_Episode.this.audioCacheService = null;
        }
    };
    /**
     * Blink ticks alternate the current-time text between shown and hidden; startTimeBlink and
     * stopTimeBlink control the timer.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Podcast28121_Episode.this.currentTimeText != null) {
                // Example: with blinkVisible false the text is hidden and the flag flips to true,
                // so the next tick shows it again.
                if (Podcast28121_Episode.this.blinkVisible) {
                    Podcast28121_Episode.this.currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    Podcast28121_Episode.this.currentTimeText.setVisibility(View.INVISIBLE);
                }

                Podcast28121_Episode.this.blinkVisible = !Podcast28121_Episode.this.blinkVisible;
            }

        }
    });
    /**
     * Self-rescheduling refresh started by updateSeekBar; it moves the seek bar to the live
     * position every 1000 ms while the service plays and stops reposting as soon as playback is
     * not playing or the seek bar or service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast28121_Episode.this.seekBar != null && Podcast28121_Episode.this.audioService != null && (Podcast28121_Episode.this.audioService.isPlaying() || Podcast28121_Episode.this.audioService.isPaused())) {
                boolean playingThisTrack = false;
                if (Podcast28121_Episode.this.playlist != null && Podcast28121_Episode.this.playlist.isSamePlaylist(Podcast28121_Episode.this.audioService.getPlaylist()) && Podcast28121_Episode.this.audioService.currentTrackIndex == Podcast28121_Episode.this.trackIndex) {
                    playingThisTrack = true;
                }

                // Only the track that the service is actually playing updates the bar, so viewing
                // a different episode of the same playlist keeps that episode's saved position.
                if (playingThisTrack) {
                    int position = Podcast28121_Episode.this.audioService.getPosition();
                    // Zero or negative positions display as 0:00; for example 65000 ms would
                    // instead be formatted by formatMillis and set as progress 65000.
                    if (position > 0) {
                        Podcast28121_Episode.this.seekBar.setProgress(position);
                        Podcast28121_Episode.this.setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        Podcast28121_Episode.this.seekBar.setProgress(0);
                        Podcast28121_Episode.this.setCurrentTime("0:00");
                    }
                }

                // Paused playback ends the chain after one refresh, leaving the last position on
                // screen.
                if (Podcast28121_Episode.this.audioService.isPlaying()) {
                    Podcast28121_Episode.this.seekBar.postDelayed(Podcast28121_Episode.this.progressUpdater, 1000L);
                }
            }

        }
    };

    /**
     * -1 means no swatch color was found, so the header and controls keep their layout colors; the
     * text accent is still applied, with -1 passed through to mean the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int bodyTextRgb) {
        if (swatchRgb != -1) {
            this.toolbarColor = swatchRgb;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }

            layout = (LinearLayout) this.findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyAccentColor(bodyTextRgb);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast28121_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * Builds the controls, wires the buttons, resolves the playlist id and restores the displayed
     * track index; playlist and services are connected later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers all three receivers with this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast28121_activity_title);
        // The controls are inflated from a stub; an inflated id of -1 lets the inflated layout
        // keep its own id, and a failed inflate hides the stub.
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(-1);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button gets its click listener and is registered for the context menu, so a long
        // press opens the episode actions built in onCreateContextMenu.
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

        // Resolved by resource name only on first creation, since the field starts at -1.
        if (this.playlistId == -1) {
            this.playlistId = ResourceLookup.getId(this, "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28121");
        }

        // Bundle.getInt returns 0 when the "Track" key is absent; the track is loaded only if a
        // playlist is already set, otherwise onStart loads it.
        if (savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                this.loadTrack(this.trackIndex);
            }
        }

        // Only when no track index was restored does the intent's TRACK_INDEX extra choose the
        // episode, with -1 when the extra is missing.
        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = this.getIntent();
            if (intent != null) {
                int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast28121_PlaylistManager.getLoadedPlaylist();
                this.loadTrack(requestedTrack);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Makes the hardware volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.applyAccentColor(-1);
    }

    /**
     * A bodyTextRgb of -1 means use the text color of the toolbar theme; a themeId of 0 means the
     * attribute did not resolve and the previous accent is kept. The accent tints both buttons
     * through SRC_IN, so only the icon shapes take the color, and colors the five text views.
     */
    private void applyAccentColor(int bodyTextRgb) {
        if (bodyTextRgb == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.accentColor = ThemeUtils.getTextColor(this, themeId);
            }
        } else {
            this.accentColor = bodyTextRgb;
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) this.findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) this.findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) this.findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Asks the shared checker whether a parent screen can be reached, using the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the long-press menu from numeric ids 11 to 19, which onContextItemSelected handles.
     * It needs a bound cache service and a playlist; remote uncached episodes get download,
     * cancel, stream, pause and stop entries, other episodes get play, pause and stop, and rewind
     * and delete are added by position and cache state.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (this.audioCacheService != null && this.playlist != null) {
                AudioItem item = this.playlist.getItem(this.trackIndex);
                if (item != null && item.isRemote() && !this.audioCacheService.isCached(this.getCurrentFile())) {
                    // Download entries appear only when downloads are allowed and canDownload says
                    // the file is not queued, downloading, downloaded or playing.
                    if (downloadAllowed && this.canDownload(this.getCurrentFile())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

                    if (this.isQueuedOrDownloading(this.getCurrentFile())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    // Stream is offered only while the file is in none of the streaming,
                    // downloading, downloaded, playing or paused states, so an episode that is
                    // already in progress does not get a second stream entry.
                    String currentFile = this.getCurrentFile();
                    boolean canStream = false;
                    if (this.audioCacheService != null) {
                        CacheState state = this.audioCacheService.getStatus(currentFile);
                        if (state != CacheState.STREAMING && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED) {
                            canStream = true;
                        }
                    }

                    if (canStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    // isPlayingCurrentTrack is false when audioService is null, so the
                    // short-circuit keeps audioService from being dereferenced in these checks.
                    if (this.isPlayingCurrentTrack() && this.audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (this.isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (this.audioService == null) {
                    // Here audioService is null, so isPlayingCurrentTrack is false and the
                    // negation short-circuits to true; Play is the only playback entry added.
                    if (!this.isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    // Cached or non-remote episode with a bound service: Play when this track is
                    // not playing, Pause while it plays, and Stop while it plays or is paused.
                    if (!this.isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (this.isPlayingCurrentTrack() && this.audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (this.isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }

                // Rewind is added only when the seek bar shows a position past zero.
                if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                // Delete is offered whenever the displayed file is in the cache.
                if (this.audioCacheService.isCached(this.getCurrentFile())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }

            }
        }
    }

    /**
     * Dispatches the ids added in onCreateContextMenu. Cache commands use the bound cache service
     * when available and otherwise start it with an intent carrying the same file; playback
     * commands go through startPlayback, pausePlayback or a STOP intent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                    if (audioItem != null) {
                        // Builds a pending intent that replays this playlist at trackIndex, with a
                        // new request code from RequestCodes.next(), and hands it to the download
                        // so playback can start once the file arrives.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast28121.createPlayPendingIntent(this, this.playlist, this.trackIndex, audioItem.title, requestCode);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(this.getCurrentFile(), false, true, playIntent);
                        } else {
                            // Unbound cache service: the same request is sent as a DOWNLOAD intent
                            // with the file, the autoplay flag and the pending intent as extras.
                            intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", this.getCurrentFile());
                            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", true);
                            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY_INTENT", playIntent);
                            this.startService(intent);
                        }

                        this.getActivityTitleForAnalytics();
                    }
                }

                return true;
            case 12:
                if (this.audioCacheService != null) {
                    this.audioCacheService.downloadFile(this.getCurrentFile(), false);
                } else {
                    intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", this.getCurrentFile());
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
                    this.startService(intent);
                }

                return true;
            case 13:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentFile());
                }

                return true;
            case 14:
                // Id 14 always streams, whatever the stored preference; id 15 uses the preferred
                // player type.
                this.startPlayback(PlayerType.STREAM);
                this.getActivityTitleForAnalytics();
                return true;
            case 15:
                this.startPlayback(this.playerType);
                this.getActivityTitleForAnalytics();
                return true;
            case 16:
                if (this.isPlayingCurrentTrack()) {
                    this.pausePlayback();
                }

                return true;
            case 17:
                // Stop is sent only when the service holds this playlist, so another playlist's
                // playback is left alone.
                if (this.isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(stopIntent);
                }

                return true;
            case 18:
                if (this.isPlaylistActive()) {
                    // Rewind seeks to 0, stores 0 as saved progress for the playlist's current
                    // item, and resets the visible bar only when the displayed track is the one
                    // playing.
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (this.getSeekBar() != null && this.isPlayingCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }

                return true;
            case 19:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteFile(this.getCurrentFile());
                } else {
                    intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", this.getCurrentFile());
                    this.startService(intent);
                }

                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Adds an item in group 0 with order 0 unless the id is already present, so a branch that
     * reaches the same id twice does not create a duplicate.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleId);
        }

    }

    /**
     * Inflates the menu and keeps references to the items whose visibility onPrepareOptionsMenu,
     * updateGotoItem and updateMenuItems change later; the share item is removed unless sharing is
     * enabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        MenuItem shareItem;
        if (this.shareEnabled) {
            shareItem = menu.findItem(R.id.share);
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes item visibility each time the menu is prepared. Example for go-to-current-track:
     * service on index 3 of the same playlist while index 5 is shown makes it visible; index 5
     * shown or current index -1 hides it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.gotoTrackItem != null) {
            if (this.playlist != null && this.audioService != null) {
                boolean sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                this.gotoTrackItem.setVisible(sameAsService && currentIndex != -1 && currentIndex != this.trackIndex);
            } else {
                this.gotoTrackItem.setVisible(false);
            }
        }

        // Download shows for remote, uncached files that may still be downloaded, cancel shows
        // while queued or downloading, and delete shows for remote cached files; without
        // permission, cache service or playlist all three are hidden.
        if (downloadAllowed && this.audioCacheService != null && this.playlist != null) {
            boolean downloadable = false;
            String currentFile = this.getCurrentFile();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null && item.isRemote() && !this.audioCacheService.isCached(currentFile)) {
                downloadable = true;
            }

            if (this.downloadItem != null) {
                this.downloadItem.setVisible(downloadable && this.canDownload(currentFile));
            }

            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(downloadable && this.isQueuedOrDownloading(currentFile));
            }

            if (this.deleteItem != null) {
                this.deleteItem.setVisible(item != null && item.isRemote() && this.audioCacheService.isCached(this.getCurrentFile()));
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

    /**
     * Cases that act directly return true at once; preferences and share only build an intent and
     * break to the shared startActivity call at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        String shareSubject;
        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentFile());
                }

                return true;
            case R.id.delete:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteFile(this.getCurrentFile());
                } else {
                    intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", this.getCurrentFile());
                    this.startService(intent);
                }

                return true;
            case R.id.download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.downloadFile(this.getCurrentFile(), false);
                } else {
                    intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", this.getCurrentFile());
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
                    this.startService(intent);
                }

                return true;
            // Jumps to the episode the playlist marks as current, or shows a toast when there is
            // none or no playlist is loaded.
            case R.id.goto_current_track:
                if (this.playlist != null) {
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        this.loadTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.rewind:
                if (this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (this.getSeekBar() != null && this.isPlayingCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }

                return true;
            case R.id.share:
                // Share text is "title (artist, album, date) uri", dropping missing parts.
                // Examples: artist "A", album "B" and a parseable date give "T (A, B, date) uri";
                // only album "B" gives "T (B) uri"; nothing extra gives "T uri".
                String shareText = "";
                shareSubject = this.getTitle().toString();
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                    if (audioItem != null) {
                        String text = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String dateString = audioItem.date;
                        boolean hasDate = false;
                        boolean hasArtist;
                        if (artist != null && artist.length() > 0) {
                            hasArtist = true;
                        } else {
                            hasArtist = false;
                        }

                        boolean hasAlbum;
                        if (album != null && album.length() > 0) {
                            hasAlbum = true;
                        } else {
                            hasAlbum = false;
                        }

                        if (dateString != null && dateString.length() > 0) {
                            hasDate = true;
                        }

                        if (hasArtist || hasAlbum || hasDate) {
                            text = text + " (";
                            if (hasArtist) {
                                text = text + artist;
                                if (hasAlbum) {
                                    text = text + ", " + album;
                                }

                                if (hasDate) {
                                    // A date string that DateParser cannot parse is left out of
                                    // the parentheses instead of being copied raw.
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        text = text + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                                    }
                                }
                            } else if (hasAlbum) {
                                text = text + album;
                                if (hasDate) {
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        text = text + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(dateString);
                                if (date != null) {
                                    text = text + DateUtils.formatDateTime(this, date.getTime(), 524304);
                                }
                            }

                            text = text + ")";
                        }

                        text = text + " ";
                        shareText = text + audioItem.uri;
                    }

                    // The built text replaces the title whenever a playlist is loaded, so the
                    // title is kept only when the playlist is null.
                    shareSubject = shareText;
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                // The subject is inserted into the listening_to string and sent as plain text
                // through the system share chooser.
                intent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, shareSubject));
                break;
            case R.id.stop:
                if (this.isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(stopIntent);
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

        this.startActivity(intent);
        return true;
    }

    /**
     * Stores the new intent so later getIntent calls see it, refreshes the playlist from the
     * manager only when one is loaded, and switches episodes only when the intent names a track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            this.setIntent(intent);
            Playlist loadedPlaylist = Podcast28121_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
                this.playlist = loadedPlaylist;
            }

            int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
            if (requestedTrack != -1) {
                this.loadTrack(requestedTrack);
            }
        }

    }

    /**
     * Resolves the playlist and episode, reads the play-mode preference, binds both services,
     * registers the receivers and refreshes the seek bar; onStop undoes each step. A known
     * trackIndex wins over the intent's TRACK_INDEX extra.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (this.playlist == null) {
            this.playlist = Podcast28121_PlaylistManager.getLoadedPlaylist();
        }

        if (this.playlist != null) {
            int requestedTrack;
            if (this.trackIndex != -1) {
                requestedTrack = this.trackIndex;
                this.loadTrack(requestedTrack);
            } else {
                Intent startIntent = this.getIntent();
                if (startIntent != null) {
                    requestedTrack = startIntent.getIntExtra("TRACK_INDEX", -1);
                    if (requestedTrack != -1) {
                        this.loadTrack(requestedTrack);
                    }
                }
            }
        }

        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        Intent serviceIntent;
        // The bind flag is set before bindService so a second start before the callback does not
        // bind twice; the START intent carries player type 2.
        if (!this.serviceConnected && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            serviceIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
            this.bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheServiceConnected && !this.cacheBindRequested) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it, and BIND_IMPORTANT raises its priority while bound.
            this.cacheBindRequested = true;
            serviceIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(serviceIntent);
            this.bindService(serviceIntent, this.cacheConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
        } else if (this.cacheServiceConnected && this.audioCacheService != null) {
            // Already connected, so no callback will come; the cache files are reloaded here
            // instead.
            this.audioCacheService.setCurrentFile("audio_cache.dat");
            this.audioCacheService.loadAndMerge("Podcast28121_cache.dat");
        }

        IntentFilter filter;
        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the fields after unregistering, giving one registration per start.
        if (this.audioReceiver == null) {
            filter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.downloadReceiver == null) {
            filter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloadReceiver = new FileDownloaderReceiver();
            if (this.downloadReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloadReceiver, filter);
            }
        }

        if (this.cacheReceiver == null) {
            filter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }

        // Runs even before the services connect; with no service it leaves the bar alone, and the
        // connection callback calls it again.
        this.updateSeekBar();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the displayed index under "Track", which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", this.trackIndex);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Asks the cache service to save its state while the reference is still set, then unbinds both
     * services only if a bind was requested, unregisters the receivers and drops the cached status
     * and seek bar views.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.startSaveCache(this, this.audioCacheService);
        if (this.serviceConnected || this.serviceBindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceConnected = false;
            this.serviceBindRequested = false;
            this.audioService = null;
        }

        if (this.cacheServiceConnected || this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceConnected = false;
            this.cacheBindRequested = false;
            this.audioCacheService = null;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.downloadReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloadReceiver);
            this.downloadReceiver = null;
        }

        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        this.statusText = null;
        this.seekBar = null;
    }

    /**
     * True when the service holds this playlist at any index, whereas isPlayingCurrentTrack also
     * requires the service index to equal trackIndex.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean isPlayingCurrentTrack() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
    }

    private void stopTimeBlink() {
        if (this.timeBlinker != null) {
            this.timeBlinker.stop();
        }

    }

    /**
     * Starts blinking only after currentTimeText has been looked up by setCurrentTime, and shows
     * the text first so a cycle never starts hidden.
     */
    private void startTimeBlink() {
        if (this.timeBlinker != null && this.currentTimeText != null) {
            this.timeBlinker.start();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Uses only the playlist's own current index, with no service check, so it can be true while
     * nothing is playing.
     */
    private boolean isCurrentTrack() {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }

    /**
     * Any state other than queued, downloading, downloaded or playing allows a download; for
     * example PAUSED, CANCELLED or NONE return true, while no cache service returns false.
     */
    private boolean canDownload(String uri) {
        if (this.audioCacheService == null) {
            return false;
        } else {
            CacheState state = this.audioCacheService.getStatus(uri);
            return state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
        }
    }

    private boolean isDownloading(String uri) {
        if (this.audioCacheService == null) {
            return false;
        } else {
            CacheState state = this.audioCacheService.getStatus(uri);
            return state == CacheState.DOWNLOADING;
        }
    }

    /**
     * Cancel-eligible states: queued or downloading; without a cache service nothing is
     * cancelable.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (this.audioCacheService == null) {
            return false;
        } else {
            CacheState state = this.audioCacheService.getStatus(uri);
            return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
        }
    }

    /**
     * Requires a valid trackIndex. Bound services first receive this playlist and are activated.
     * Assets and live streams play directly. Remote files play from cache when cached, stream when
     * STREAM is chosen, and otherwise start a download when canDownload allows it; every play
     * intent carries the seek bar position, which is also saved as progress.
     */
    private void startPlayback(PlayerType playerType) {
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setActive(true);
            }

            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                if (item.isAsset() || item.isLiveStream()) {
                    Intent playIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", this.trackIndex);
                    playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
                    // Playback resumes from the position the bar shows; for example a bar at 42000
                    // sends SEEK_TO 42000 and stores 42000 for the file.
                    int seekPosition = this.getSeekPosition();
                    playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekPosition);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(item.uri, seekPosition);
                    }
                    this.updateStatusState(CacheState.PLAYING);
                    this.startAudioService(playIntent);
                } else if (!item.isLocalFile() && item.isRemote()) {
                    if (this.audioCacheService != null) {
                        if (this.audioCacheService.isCached(item.uri)) {
                            Intent playIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", this.trackIndex);
                            playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
                            int seekPosition = this.getSeekPosition();
                            playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekPosition);
                            this.audioCacheService.setProgress(item.uri, seekPosition);
                            // The label says streaming only if the service's current item is this
                            // file and it is streaming; otherwise it says playing.
                            CacheState state = this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
                            this.updateStatusState(state);
                            this.startAudioService(playIntent);
                        } else if (playerType == PlayerType.STREAM) {
                            Intent playIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", this.trackIndex);
                            playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
                            int seekPosition = this.getSeekPosition();
                            playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekPosition);
                            this.audioCacheService.setProgress(item.uri, seekPosition);
                            // For a streamed file the label says playing only when the service
                            // already plays this file from the cache.
                            CacheState state = this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingFromCache() ? CacheState.PLAYING : CacheState.STREAMING;
                            this.updateStatusState(state);
                            this.startAudioService(playIntent);
                        } else if (this.canDownload(item.uri)) {
                            // Downloads need a non-empty URL and writable external storage; the
                            // seek position is saved first so playback can resume there, and a
                            // false return from downloadFile shows an error toast.
                            String fileUrl = item.uri;
                            if (fileUrl != null && fileUrl.length() > 0) {
                                if (StorageUtils.isExternalStorageWritable()) {
                                    this.audioCacheService.setProgress(item.uri, this.getSeekPosition());
                                    if (!this.audioCacheService.downloadFile(fileUrl, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }

        }
    }

    /**
     * Acts only when the service is on this playlist and this track; the cache status is set to
     * PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex) {
            if (this.audioCacheService != null) {
                this.audioCacheService.setStatus(this.getCurrentFile(), CacheState.PAUSED);
            }

            Intent pauseIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
            this.startService(pauseIntent);
        }

    }

    /**
     * Returns 0 when no seek bar view exists, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        return this.getSeekBar() != null ? this.seekBar.getProgress() : 0;
    }

    /**
     * Always starts the service with the intent. If not yet connected it also binds with the same
     * intent, and the connection callback refreshes the screen; if connected it refreshes the seek
     * bar here.
     */
    private void startAudioService(Intent intent) {
        this.startService(intent);
        if (!this.serviceConnected) {
            this.serviceBindRequested = true;
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            this.updateSeekBar();
        }

    }

    /**
     * Brings buttons, blinking and status in line with the service for the displayed track. A
     * different track shows stopped controls. Playing resolves the label from the cache, paused
     * shows PAUSED, stopped resets and restores the saved position, and preparing only shows
     * buffering for uncached remote files.
     */
    private void syncWithService() {
        if (this.audioService != null) {
            if (!this.isPlayingCurrentTrack()) {
                this.updatePlayButtons(false);
                this.startTimeBlink();
                return;
            }
            // Play and pause buttons follow isPlaying, so Preparing shows the play button.
            this.updatePlayButtons(this.audioService.isPlaying());
            PlaybackState playbackState = this.audioService.getPlaybackState();
            CacheState cacheState;
            if (playbackState == PlaybackState.Playing) {
                this.updateSeekBar();
                this.startTimeBlink();
                cacheState = this.resolveCacheState(this.getCurrentFile(), CacheState.PLAYING);
            } else if (playbackState == PlaybackState.Paused) {
                this.stopTimeBlink();
                cacheState = CacheState.PAUSED;
            } else {
                if (playbackState != PlaybackState.Stopped) {
                    if (playbackState == PlaybackState.Preparing) {
                        this.startTimeBlink();
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(this.trackIndex);
                            if (item != null && item.isRemote() && (this.audioCacheService == null || !this.audioCacheService.isCached(item.uri))) {
                                this.setStatusMessage(this.getString(R.string.buffering));
                            }
                        }
                    }

                    return;
                }

                // Reset first and then restore, so a file with no saved progress ends at 0:00
                // instead of keeping a stale position.
                this.resetProgress();
                this.restoreProgress(this.getCurrentFile());
                this.startTimeBlink();
                cacheState = this.resolveCacheState(this.getCurrentFile(), CacheState.STOPPED);
            }

            this.updateStatusState(cacheState);
        }

    }

    /**
     * Null or empty URIs never match; getCurrentFile returns an empty string when no episode is
     * loaded, so an empty broadcast extra cannot match it.
     */
    private boolean isCurrentFile(String fileUri) {
        return fileUri != null && fileUri.length() > 0 && fileUri.equals(this.getCurrentFile());
    }

    /**
     * Gives the URI of the displayed episode, or an empty string when playlist or item is missing,
     * which the length checks in callers then reject.
     */
    private String getCurrentFile() {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                return item.uri;
            }
        }

        return "";
    }

    private void updateStatus(String uri) {
        if (this.audioCacheService != null) {
            CacheState state = this.audioCacheService.getStatus(uri);
            this.updateStatusState(state);
        }

    }

    /**
     * Reports NONE when the cache service is unbound, so callers treat that case like an unknown
     * file.
     */
    private CacheState getCacheState(String uri) {
        return this.audioCacheService != null ? this.audioCacheService.getStatus(uri) : CacheState.NONE;
    }

    /**
     * Prefers the cache's own state and uses the fallback only for NONE; for example NONE while
     * playing yields PLAYING, but DOWNLOADED stays DOWNLOADED.
     */
    private CacheState resolveCacheState(String uri, CacheState fallback) {
        CacheState state = this.audioCacheService != null ? this.audioCacheService.getStatus(uri) : CacheState.NONE;
        return state != CacheState.NONE ? state : fallback;
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its label.
     */
    private void updateStatusState(CacheState state) {
        if (this.statusText == null) {
            this.statusText = (TextView) this.findViewById(R.id.status_text);
        }

        if (this.statusText != null) {
            if (state != CacheState.STOPPED && state != CacheState.READY) {
                this.statusText.setText(state.getLabel(this));
            } else {
                this.statusText.setText("");
            }
        }

    }

    private void setStatusMessage(String message) {
        if (this.statusText == null) {
            this.statusText = (TextView) this.findViewById(R.id.status_text);
        }

        if (this.statusText != null) {
            this.statusText.setText(message);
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
     * Only positive saved progress moves the bar; with nothing saved the bar is left where it was,
     * so callers that need a zero call resetProgress first.
     */
    private void restoreProgress(String uri) {
        if (this.audioCacheService != null) {
            int savedProgress = this.audioCacheService.getProgress(uri);
            if (savedProgress > 0 && this.getSeekBar() != null) {
                this.seekBar.setProgress(savedProgress);
                this.setCurrentTime(TimeFormatter.formatMillis(savedProgress));
            }
        }

    }

    /**
     * Re-looks up the seek bar after onStop has cleared the field.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        return this.seekBar;
    }

    /**
     * Visible only when the service holds this playlist and its current index differs from the
     * shown track; the menu is invalidated only when visibility actually changes, avoiding a
     * rebuild on every broadcast.
     */
    private void updateGotoItem() {
        if (this.gotoTrackItem != null) {
            boolean wasVisible = this.gotoTrackItem.isVisible();
            boolean visible = this.audioService != null && this.trackIndex != -1 && this.isPlaylistActive() && !this.isCurrentTrack();
            if (wasVisible != visible) {
                this.gotoTrackItem.setVisible(visible);
                this.supportInvalidateOptionsMenu();
            }
        }

    }

    /**
     * Like onPrepareOptionsMenu but only flips items whose visibility changed and invalidates the
     * menu once if any did; the cancel item here follows the DOWNLOADING state only. Without cache
     * service or playlist every visible item is hidden.
     */
    private void updateMenuItems() {
        if (this.audioCacheService != null && this.playlist != null) {
            String currentFile = this.getCurrentFile();
            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            boolean downloadable = audioItem != null && audioItem.isRemote() && !this.audioCacheService.isCached(currentFile);
            boolean invalidate = false;
            if (this.downloadItem != null) {
                boolean wasVisible = this.downloadItem.isVisible();
                boolean visible = downloadable && this.canDownload(currentFile);
                if (wasVisible != visible) {
                    this.downloadItem.setVisible(visible);
                    invalidate = true;
                }
            }

            if (this.cancelDownloadItem != null) {
                boolean wasVisible = this.cancelDownloadItem.isVisible();
                boolean visible = downloadable && this.isDownloading(currentFile);
                if (wasVisible != visible) {
                    this.cancelDownloadItem.setVisible(visible);
                    invalidate = true;
                }
            }

            if (this.deleteItem != null) {
                boolean wasVisible = this.deleteItem.isVisible();
                boolean visible = audioItem != null && audioItem.isRemote() && this.audioCacheService.isCached(this.getCurrentFile());
                if (wasVisible != visible) {
                    this.deleteItem.setVisible(visible);
                    invalidate = true;
                }
            }

            if (invalidate) {
                this.supportInvalidateOptionsMenu();
            }
        } else {
            boolean invalidate = false;
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                invalidate = true;
            }

            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                invalidate = true;
            }

            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                invalidate = true;
            }

            if (invalidate) {
                this.supportInvalidateOptionsMenu();
            }
        }

    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
        }

        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }

    }

    /**
     * Exactly one of play and pause is visible, and the container click does what the visible
     * button does; for example playing true shows pause and makes a container tap pause.
     */
    private void updatePlayButtons(boolean playing) {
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
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }

    }

    private void setCurrentTime(String formattedTime) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeText != null) {
            this.currentTimeText.setText(formattedTime);
        }

    }

    private void setTotalTime(String formattedTime) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeText != null) {
            this.totalTimeText.setText(formattedTime);
        }

    }

    /**
     * Always re-finds the seek bar. If the service is prepared on this track, it sets max to the
     * duration, shows live position and total, and starts the one-second updater while playing;
     * otherwise it shows the saved position. It then attaches the drag listener and sets the
     * buttons.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            boolean playingThisTrack = false;
            if (this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex) {
                playingThisTrack = true;
            }

            if (this.audioService.isPrepared() && playingThisTrack) {
                this.seekBar.setMax(this.audioService.getDuration());
                int position = this.audioService.getPosition();
                String currentTime;
                if (position > 0) {
                    this.seekBar.setProgress(position);
                    currentTime = TimeFormatter.formatMillis(position);
                } else {
                    this.seekBar.setProgress(0);
                    currentTime = "0:00";
                }

                this.setCurrentTime(currentTime);
                int duration = this.audioService.getDuration();
                String totalTime;
                if (duration > 0) {
                    totalTime = TimeFormatter.formatMillis(duration);
                } else {
                    totalTime = "0:00";
                }

                this.setTotalTime(totalTime);
                if (this.audioService.isPlaying()) {
                    // Starts the progressUpdater chain, which keeps reposting itself while the
                    // service plays.
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                // Not prepared or another track: the saved progress is shown instead, with 0 when
                // there is no cache service or no item.
                AudioItem item = null;
                if (this.playlist != null) {
                    item = this.playlist.getItem(this.trackIndex);
                }

                if (this.audioCacheService != null && item != null) {
                    int savedProgress = this.audioCacheService.getProgress(item.uri);
                    String currentTime;
                    if (savedProgress > 0) {
                        this.seekBar.setProgress(savedProgress);
                        currentTime = TimeFormatter.formatMillis(savedProgress);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }

                    this.setCurrentTime(currentTime);
                } else {
                    this.seekBar.setProgress(0);
                }
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Reacts only to user drags, so the programmatic setProgress calls elsewhere never
                // seek or overwrite saved progress.
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Podcast28121_Episode.this.audioService != null) {
                        boolean playingThisTrack = false;
                        if (Podcast28121_Episode.this.playlist != null && Podcast28121_Episode.this.playlist.isSamePlaylist(Podcast28121_Episode.this.audioService.getPlaylist()) && Podcast28121_Episode.this.audioService.currentTrackIndex == Podcast28121_Episode.this.trackIndex) {
                            playingThisTrack = true;
                        }

                        // A drag seeks the service only when this track is playing; the new
                        // position is saved for the file either way, so a later play starts there.
                        if (playingThisTrack) {
                            Podcast28121_Episode.this.audioService.seekTo(progress);
                        }

                        Podcast28121_Episode.this.setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (Podcast28121_Episode.this.audioCacheService != null) {
                            Podcast28121_Episode.this.audioCacheService.setProgress(Podcast28121_Episode.this.getCurrentFile(), progress);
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
            boolean playing;
            if (this.audioService.isPlaying() && playingThisTrack) {
                playing = true;
            } else {
                playing = false;
            }

            this.updatePlayButtons(playing);
        }

    }

    /**
     * Mirrors cache service events on screen for the displayed file only. LOADED is matched by
     * cache file name, STATUS_CHANGE by its FILE extra, and all other actions by FROM_URI against
     * getCurrentFile.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileUri;
            if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED".equals(action)) {
                fileUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");
                // Ignores load notices for any file other than the two cache files selected on
                // connect.
                if (fileUri == null || !fileUri.equals("audio_cache.dat") && !fileUri.equals("Podcast28121_cache.dat")) {
                    return;
                }

                Podcast28121_Episode.this.updateMenuItems();
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                fileUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(Podcast28121_Episode.this.getCurrentFile())) {
                    Podcast28121_Episode.this.updateMenuItems();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Downloaded or already cached: hides the byte progress, refreshes the menu and
                // marks the file DOWNLOADED, also storing the live position when this track is the
                // one playing.
                fileUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(Podcast28121_Episode.this.getCurrentFile())) {
                    Podcast28121_Episode.this.hideDownloadProgress();
                    Podcast28121_Episode.this.updateMenuItems();
                    Podcast28121_Episode.this.updateStatusState(CacheState.DOWNLOADED);
                    if (Podcast28121_Episode.this.audioCacheService != null && Podcast28121_Episode.this.playlist != null) {
                        // -1 marks "service not on this track". In that case only the status is
                        // stored, and the saved position is kept.
                        int position = -1;
                        if (Podcast28121_Episode.this.isPlayingCurrentTrack()) {
                            position = Podcast28121_Episode.this.audioService.getPosition();
                        }

                        if (position != -1) {
                            Podcast28121_Episode.this.audioCacheService.setProgressWithStatus(fileUri, position, CacheState.DOWNLOADED);
                        } else {
                            Podcast28121_Episode.this.audioCacheService.setStatus(fileUri, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows a deleted message and a toast at once; 4500 ms later the normal status
                // from the service or cache is restored and the menu refreshed.
                fileUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(Podcast28121_Episode.this.getCurrentFile())) {
                    Podcast28121_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                    if (Podcast28121_Episode.this.handler != null) {
                        // Restore the regular status text after the "deleted" message has been shown
                        Podcast28121_Episode.this.handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (Podcast28121_Episode.this.audioService != null) {
                                    if (Podcast28121_Episode.this.audioService.isPlaying()) {
                                        Podcast28121_Episode.this.updateStatusState(CacheState.PLAYING);
                                    } else if (Podcast28121_Episode.this.audioService.isPaused()) {
                                        Podcast28121_Episode.this.updateStatusState(CacheState.PAUSED);
                                    } else if (Podcast28121_Episode.this.audioCacheService != null) {
                                        Podcast28121_Episode.this.updateStatusState(Podcast28121_Episode.this.audioCacheService.getStatus(Podcast28121_Episode.this.getCurrentFile()));
                                    }
                                } else if (Podcast28121_Episode.this.audioCacheService != null) {
                                    Podcast28121_Episode.this.updateStatusState(Podcast28121_Episode.this.audioCacheService.getStatus(Podcast28121_Episode.this.getCurrentFile()));
                                }

                                Podcast28121_Episode.this.updateMenuItems();
                            }
                        }, 4500L);
                    }

                    Toast.makeText(Podcast28121_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED".equals(action)) {
                fileUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(Podcast28121_Episode.this.getCurrentFile())) {
                    Podcast28121_Episode.this.updateStatusState(CacheState.CANCELLED);
                    Podcast28121_Episode.this.updateMenuItems();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR".equals(action)) {
                fileUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(Podcast28121_Episode.this.getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A non-empty error message is shown in the error_message string;
                        // otherwise the generic ERROR label appears.
                        Podcast28121_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        Podcast28121_Episode.this.updateStatusState(CacheState.ERROR);
                    }

                    Podcast28121_Episode.this.updateMenuItems();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                fileUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILE");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(Podcast28121_Episode.this.getCurrentFile())) {
                    // The STATUS extra must be the exact name of a CacheState constant, as valueOf
                    // requires.
                    String status = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATUS");
                    if (status != null) {
                        CacheState state = CacheState.valueOf(status);
                        Podcast28121_Episode.this.updateStatusState(state);
                        Podcast28121_Episode.this.updateMenuItems();
                    }
                }
            }

        }
    }

    /**
     * Mirrors playback service events. State changes update the controls when the broadcast
     * concerns this screen's track, position changes move the bar and save progress, track changes
     * switch the shown episode, and errors set the error status while the service is bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String extra;
            if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED".equals(action)) {
                extra = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATE");
                int playerType = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.CURRENT_ITEM");
                // Acts fully only for player type 2 when the playlist's current index is the shown
                // track and the broadcast item matches the playlist's current item; any other
                // broadcast resets the display to stopped.
                if (playerType == 2 && Podcast28121_Episode.this.playlist != null && currentItem != null && Podcast28121_Episode.this.playlist.getCurrentIndex() == Podcast28121_Episode.this.trackIndex && currentItem.isSameAs(Podcast28121_Episode.this.playlist.getCurrentItem())) {
                    // The STATE extra must name a PlaybackState constant, as valueOf requires.
                    PlaybackState playbackState = PlaybackState.valueOf(extra);
                    Podcast28121_Episode.this.updatePlayButtons(playbackState == PlaybackState.Playing);
                    CacheState cacheState;
                    if (playbackState == PlaybackState.Playing) {
                        Podcast28121_Episode.this.updateSeekBar();
                        Podcast28121_Episode.this.startTimeBlink();
                        cacheState = Podcast28121_Episode.this.resolveCacheState(Podcast28121_Episode.this.getCurrentFile(), CacheState.PLAYING);
                    } else if (playbackState == PlaybackState.Paused) {
                        Podcast28121_Episode.this.stopTimeBlink();
                        cacheState = CacheState.PAUSED;
                    } else {
                        // Preparing returns early after starting the blink and, for uncached
                        // remote files, showing buffering; unlisted states return without changes.
                        if (playbackState != PlaybackState.Stopped) {
                            if (playbackState == PlaybackState.Preparing) {
                                Podcast28121_Episode.this.startTimeBlink();
                                if (Podcast28121_Episode.this.playlist != null) {
                                    AudioItem item = Podcast28121_Episode.this.playlist.getItem(Podcast28121_Episode.this.trackIndex);
                                    if (item != null && item.isRemote() && (Podcast28121_Episode.this.audioCacheService == null || !Podcast28121_Episode.this.audioCacheService.isCached(item.uri))) {
                                        Podcast28121_Episode.this.setStatusMessage(Podcast28121_Episode.this.getString(R.string.buffering));
                                    }
                                }
                            }

                            return;
                        }

                        // Stopped resets the bar to zero without restoring saved progress, unlike
                        // syncWithService.
                        Podcast28121_Episode.this.resetProgress();
                        Podcast28121_Episode.this.startTimeBlink();
                        cacheState = Podcast28121_Episode.this.resolveCacheState(Podcast28121_Episode.this.getCurrentFile(), CacheState.STOPPED);
                    }

                    Podcast28121_Episode.this.updateStatusState(cacheState);
                    // Only the Playing case refreshes the go-to item before returning.
                    if (PlaybackState.valueOf(extra) == PlaybackState.Playing) {
                        Podcast28121_Episode.this.updateGotoItem();
                        return;
                    }
                } else {
                    Podcast28121_Episode.this.resetProgress();
                    Podcast28121_Episode.this.updatePlayButtons(false);
                    Podcast28121_Episode.this.startTimeBlink();
                    return;
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied only when the FILE extra is the displayed file, and it
                // is also stored as that file's saved progress.
                extra = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILE");
                if (Podcast28121_Episode.this.isCurrentFile(extra)) {
                    int position = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_POSITION", 0);
                    if (Podcast28121_Episode.this.getSeekBar() != null) {
                        Podcast28121_Episode.this.seekBar.setProgress(position);
                        Podcast28121_Episode.this.setCurrentTime(TimeFormatter.formatMillis(position));
                    }

                    if (Podcast28121_Episode.this.audioCacheService != null) {
                        Podcast28121_Episode.this.audioCacheService.setProgress(extra, position);
                    }
                }
            } else {
                // Now-playing text changes are ignored on this screen.
                if (!"com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED".equals(action)) {
                        int newTrack = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", -1);
                        // A different index reloads the screen; loadTrack ignores indexes with no
                        // item, such as -1.
                        if (newTrack != Podcast28121_Episode.this.trackIndex) {
                            Podcast28121_Episode.this.loadTrack(newTrack);
                        }
                    } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR".equals(action) && Podcast28121_Episode.this.audioService != null) {
                        Podcast28121_Episode.this.updateStatusState(CacheState.ERROR);
                    }
                }

            }
        }
    }

    /**
     * Does nothing unless the playlist has an item at the index. It sets trackIndex, fills title,
     * position, date and description, then status, download progress, saved position and duration,
     * and finally the menu items and service state.
     */
    private void loadTrack(int trackIndex) {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;
                String title = item.title;
                String description = item.description;
                String dateText = "";
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        // Dates show relative to now with minute resolution; an unparseable date
                        // is shown as its raw string.
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 60000L, 327680).toString();
                    } else {
                        dateText = item.date;
                    }
                }

                TextView textView = (TextView) this.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                textView = (TextView) this.findViewById(R.id.track_text);
                if (this.trackIndex != -1 && this.playlist != null) {
                    // The position is 1-based; for example index 4 in a playlist of 10 shows the
                    // x_of_y text with 5 and 10.
                    String trackText = this.getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                textView = (TextView) this.findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (textView != null) {
                        textView.setText(dateText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                textView = (TextView) this.findViewById(R.id.description_text);
                if (textView != null) {
                    // A missing description is replaced by the no_description text.
                    if (description == null) {
                        description = this.getString(R.string.no_description);
                    }

                    textView.setText(description);
                }

                TextView artistHeading = (TextView) this.findViewById(R.id.artist_heading);
                View artistLine = this.findViewById(R.id.artist_line);
                textView = (TextView) this.findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(artist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // The byte progress stays visible only while the file is still downloading.
                this.updateStatus(item.uri);
                CacheState state = this.getCacheState(item.uri);
                if (state != CacheState.DOWNLOADING) {
                    this.hideDownloadProgress();
                }

                this.restoreProgress(item.uri);
                // Duration is in seconds while the seek bar works in milliseconds; for example 95
                // shows 1:35 as total and sets max 95000, the same unit the service reports for
                // positions.
                if (item.duration > 0) {
                    this.setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (this.getSeekBar() != null) {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }

                this.updateGotoItem();
                this.updateMenuItems();
                this.syncWithService();
                this.getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ResourceLookup.getName(this, this.playlistId)).append(")");
            }
        }
    }

    /**
     * Shows byte-level download progress, cancellation and errors for the displayed file only,
     * matched by FROM_URI against getCurrentFile.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileUri;
            if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fileUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(Podcast28121_Episode.this.getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TOTAL_BYTES", 0L);
                    String message;
                    // With a known total the status shows x of y and the bar is scaled through
                    // toProgressUnits, then hidden once progress reaches max; with a total of 0
                    // only the downloaded amount is shown.
                    if (totalBytes > 0L) {
                        message = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        Podcast28121_Episode.this.setStatusMessage(message);
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int max = TimeFormatter.toProgressUnits(totalBytes);
                        if (Podcast28121_Episode.this.downloadProgress == null) {
                            Podcast28121_Episode.this.downloadProgress = (ProgressBar) Podcast28121_Episode.this.findViewById(R.id.download_progress);
                        }

                        if (Podcast28121_Episode.this.downloadProgress != null) {
                            Podcast28121_Episode.this.downloadProgress.setMax(max);
                            Podcast28121_Episode.this.downloadProgress.setProgress(progress);
                            Podcast28121_Episode.this.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        message = TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        Podcast28121_Episode.this.setStatusMessage(message);
                    }

                    Podcast28121_Episode.this.updateMenuItems();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download clears the bar, shows CANCELLED and refreshes the menu
                // items.
                fileUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(Podcast28121_Episode.this.getCurrentFile())) {
                    Podcast28121_Episode.this.updateStatusState(CacheState.CANCELLED);
                    Podcast28121_Episode.this.hideDownloadProgress();
                    Podcast28121_Episode.this.updateMenuItems();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.ERROR".equals(action)) {
                fileUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && fileUri.equals(Podcast28121_Episode.this.getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Podcast28121_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        Podcast28121_Episode.this.updateStatusState(CacheState.ERROR);
                    }

                    Podcast28121_Episode.this.hideDownloadProgress();
                    Podcast28121_Episode.this.updateMenuItems();
                }
            }

        }
    }

    /**
     * Pauses only if the service is on this track; pausePlayback checks that itself.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            Podcast28121_Episode.this.pausePlayback();
        }
    }

    /**
     * Plays with the player type read from the stored preference in onStart.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            Podcast28121_Episode.this.startPlayback(Podcast28121_Episode.this.playerType);
            Podcast28121_Episode.this.getActivityTitleForAnalytics();
        }
    }
}
