/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, stream, download or
 * delete it. Playback runs in the bound AudioService and downloads, cache status and saved
 * positions in the bound AudioCacheService. onStart fetches the shared playlist from
 * Podcast28118_PlaylistManager, loads the episode at trackIndex, binds both services and registers
 * three local broadcast receivers. The connection callbacks and receivers then keep the seek bar,
 * status text, play/pause buttons and menus in step with the services. onStop saves the cache,
 * unbinds and unregisters everything, so the service fields are null whenever the activity is not
 * started.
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
 * audioService and cacheService are null until their connection callbacks run, and again after
 * onStop or a disconnect, so nearly every method checks one or both before use. trackIndex and
 * playlist together pick the episode that every status, menu and broadcast filter compares
 * against.
 */
public class Podcast28118_Episode extends AndromoActivity {
    /**
     * Stays -1 until onCreate looks the id up by name; loadTrack passes it to
     * ResourceLookup.getName.
     */
    int sourceId = -1;
    /**
     * Static and shared by every instance; the download entries of both the context menu and the
     * options menu are offered only while it is true.
     */
    private static boolean downloadsEnabled;
    /**
     * Index into playlist of the episode on screen, or -1 when none is loaded yet. It is saved
     * under "Track" in onSaveInstanceState and read back in onCreate.
     */
    private int trackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share entry from the inflated menu.
     */
    private boolean shareEnabled = false;
    private AudioService audioService = null;
    private boolean audioServiceConnected = false;
    /**
     * Set before every bindService call and cleared only in onStop, so onStart and
     * startPlaybackService don't issue a second bind while the first is still pending.
     */
    private boolean audioServiceBinding;
    /**
     * Starts as STREAM but onStart overwrites it with the preference value; the play button and
     * the "Current play mode" context entry pass it to startPlayback.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    /**
     * Either the instance returned by Podcast28118_PlaylistManager or, once connected, the
     * service's own instance when both describe the same playlist, so index and state changes made
     * by the service show up here.
     */
    private Playlist playlist;
    /**
     * Static, so one checker is shared by all instances; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Created with the activity and used only to post the delayed status restore after a cached
     * file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * These four menu references are filled in onCreateOptionsMenu; until the menu is inflated
     * they are null and the visibility updaters skip them.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView statusTextView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Bound cache service; the cacheServiceConnected and cacheServiceBinding flags below play the
     * same roles as their audio service counterparts.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceConnected;
    private boolean cacheServiceBinding;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Flipped on every BlinkTimer tick so the current-time view alternates between visible and
     * invisible.
     */
    private boolean statusBlinkOn;
    private int toolbarColor;
    /**
     * Initial icon and text colour; applyThemeColor replaces it with the toolbar theme's text
     * colour or the toolbar swatch colour.
     */
    private int iconColor = -536870913;
    /**
     * Kept as single instances so updatePlayPauseButtons can swap the buttons container's click
     * action between them without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Found lazily on first use by hideDownloadProgress or the download progress handler.
     */
    private ProgressBar downloadProgressBar;
    /**
     * Reconciles the playlist held here with the one the audio service already holds when the bind
     * completes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The binder carries a reference to the service; if it yields null, nothing below runs
            // and the activity stays unconnected.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();

            if (audioService != null) {
                audioServiceConnected = true;

                // Called first so the seek bar shows the service's live position before any
                // playlist swap.
                setupSeekBar();
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // The service has nothing queued, so this activity's playlist becomes the
                    // service's playlist.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Same playlist: adopt the service's instance so both sides share one
                        // current index and playback state.
                        playlist = servicePlaylist;
                    } else if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
                        (servicePlaylist.playbackState != AudioService.PlaybackState.Playing) &&
                        (servicePlaylist.playbackState != AudioService.PlaybackState.Paused)) {
                        // A different playlist replaces the service's only while that playlist is
                        // not preparing, playing or paused, so another screen's active playback is
                        // not cut off.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // The goto-current-track entry depends on the service, so the options menu is
                    // rebuilt now that it is known.
                    supportInvalidateOptionsMenu();

                    if (audioService != null) {
                        // When the service is paused on exactly this episode, stopStatusBlink
                        // starts the BlinkTimer so the paused time flashes.
                        if ((playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused)) {
                            AudioItem item = playlist.getCurrentItem();
                            if (item != null) {
                                if (item.isSameAs(audioService.getCurrentItem())) {
                                    stopStatusBlink();
                                }
                            }
                        }
                    }
                } else {
                    // No playlist here yet: take the service's playlist and show its current
                    // track, but only when the service's player type is 2 and the playlist records
                    // this activity's class name or simple name.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
                        if (audioService.getPlayerType() == 2) {
                            String thisClassName = getClass().getName();
                            if (thisClassName.equals(servicePlaylist.activityClassName) ||
                                thisClassName.contains(servicePlaylist.activitySimpleName)) {
                                playlist = servicePlaylist;
                                loadTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and reference are cleared; the next onStart binds again because both
            // flags are then false.
            audioServiceConnected = false;
            audioService = null;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // Same binder scheme as the audio service; cacheServiceConnected is set even when the
            // referent turns out to be null.
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheServiceConnected  = true;
            if (cacheService != null) {
                // The shared cache file is selected first and the podcast's own cache file is
                // merged into it, so lookups by episode uri find entries from both. onStart
                // repeats these two calls when the service is already connected.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast28118_cache.dat");

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // Shows the episode's cache status as soon as the cache is available.
                        updateCacheStatus(currentItem.uri);
                        boolean playlistPlaying = false;
                        if (audioService != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            // When the service is playing this same episode, its live position
                            // wins and the stored position is not restored over it.
                            playlistPlaying = (playlist.isSamePlaylist(servicePlaylist) && (audioService.currentTrackIndex == trackIndex));
                        }
                        if (!playlistPlaying) {
                            restoreSeekProgress(currentItem.uri);
                        }
                    }

                    // Download, cancel and delete visibility all need the cache, so they are
                    // recomputed here.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes later cache calls fall back to starting the service
            // with intents or to doing nothing.
            cacheServiceConnected = false;
            cacheService = null;
        }
    };
    /**
     * Runnable driven by the BlinkTimer; each tick toggles currentTimeView, and nothing happens
     * before that view has been looked up.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Uses the old value of statusBlinkOn and then flips it, so successive ticks give
                // visible, invisible, visible and so on.
                currentTimeView.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });
    /**
     * Polls the service once a second while this episode plays and copies its position into the
     * seek bar and time label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((seekBar != null) && (audioService != null)) {
                // Stopped or preparing states end the polling loop without touching the bar.
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean playlistPlaying = false;
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        playlistPlaying = playlist.isSamePlaylist(servicePlaylist);
                    }
                    // The bar belongs to this screen's episode, so the position is copied only
                    // when the service is on this playlist and this track index.
                    boolean currentTrackActive = playlistPlaying && (audioService.currentTrackIndex == trackIndex);
                    if (currentTrackActive) {
                        int position = audioService.getPosition();
                        // Non-positive positions show as zero; for example 65000 ms would appear
                        // as formatted by TimeFormatter.formatMillis, while 0 or -1 shows "0:00".
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatMillis(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        // Reschedules itself only while playing, so a pause produces one final
                        // update and then the loop ends until setupSeekBar posts it again.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Lazy lookup; onStop clears seekBar, so the view is found again after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache's status for the file, or the fallback when the cache has no status or is
     * not bound. For example DOWNLOADED stays DOWNLOADED, while NONE with fallback PLAYING becomes
     * PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String filename, CacheItem.CacheState fallback) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            status = cacheService.getStatus(filename);
        }
        if (status == CacheItem.CacheState.NONE) {
            status = fallback;
        }
        return status;
    }

    /**
     * Applies one colour to the play and pause icons and to the time, status, track and date
     * texts.
     */
    private void applyThemeColor(int iconColor) {
        // -1 asks for the colour to be derived from the theme's toolbar_theme attribute instead of
        // using the value passed in.
        if (iconColor == -1) {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // An unresolved attribute yields 0; the previous this.iconColor is then kept and
            // applied to the views below.
            if (theme != 0) {
                iconColor = ThemeUtils.getTextColor(this, theme);
                this.iconColor = iconColor;
            }
        } else {
            this.iconColor = iconColor;
        }

        // Every view is looked up fresh and skipped when the layout lacks it, so this can run
        // before or after the controls stub is inflated.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.iconColor);
        }
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(this.iconColor);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.iconColor);
        }
        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(this.iconColor);
        }
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(this.iconColor);
        }
    }

    /**
     * Sends a command intent to the audio service and makes sure the activity is bound to it
     * afterwards.
     */
    private void startPlaybackService(Intent serviceIntent) {
        // Starting the service as well as binding keeps it running after onStop unbinds.
        startService(serviceIntent);
        if (!audioServiceConnected) {
            audioServiceBinding = true;
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Already connected, so onServiceConnected will not fire again; the seek bar is
            // refreshed directly instead.
            setupSeekBar();
        }
    }

    /**
     * Adds the entry only if its id is not in the menu yet, so repeated calls for one id give one
     * entry.
     */
    private static void addMenuItem(ContextMenu menu, int menuItemId, int titleId) {
        if (menu.findItem(menuItemId) == null) {
            menu.add(Menu.NONE, menuItemId, Menu.NONE, titleId);
        }
    }

    /**
     * STOPPED and READY blank the status line; every other state shows its label from
     * CacheState.getLabel.
     */
    private void updateStatusText(CacheItem.CacheState status) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if ((status == CacheItem.CacheState.STOPPED) || (status == CacheItem.CacheState.READY)) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Chooses how to play the episode at trackIndex: directly for local files and assets, from the
     * cache when it holds the file, by streaming when playerType is STREAM, or otherwise by
     * starting a download.
     */
    private void startPlayback(PlayerType playerType) {
        // Nothing happens without a playlist or with an index outside it.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The service is given this playlist before the PLAY intent arrives, so the
                // TRACK_INDEX extra refers to these items.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and bundled assets need no cache or network, so they play at once.
                if (item.isLocalFile() || item.isAsset()) {
                    Intent playIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
                    // SEEK_TO comes from the seek bar, which restoreSeekProgress and the seek
                    // listener keep equal to the saved position, so playback resumes where the bar
                    // shows; the same position is stored back in the cache.
                    int pos = getSeekProgress();
                    playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", pos);
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, pos);
                    }

                    updateStatusText(CacheItem.CacheState.PLAYING);
                    startPlaybackService(playIntent);
                } else if (!item.isLiveStream()) {
                    if (item.isRemote()) {
                        if (cacheService != null) {
                            // A cached remote file plays from the cache; the status says PLAYING
                            // unless the service is already streaming this same item.
                            if (cacheService.isCached(item.uri)) {
                                Intent playIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
                                int pos = getSeekProgress();
                                playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", pos);
                                cacheService.setProgress(item.uri, pos);

                                CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                                if (audioService != null) {
                                    if (isCurrentItem(audioService.getCurrentItem().uri)) {
                                        if (audioService.isStreaming()) {
                                            status = CacheItem.CacheState.STREAMING;
                                        }
                                    }
                                }
                                updateStatusText(status);
                                startPlaybackService(playIntent);
                            } else if (playerType == PlayerType.STREAM) {
                                Intent playIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
                                int pos = getSeekProgress();
                                playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", pos);
                                cacheService.setProgress(item.uri, pos);

                                CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
                                if (audioService != null) {
                                    if (isCurrentItem(audioService.getCurrentItem().uri)) {
                                        if (audioService.isPlayingFromCache()) {
                                            status = CacheItem.CacheState.PLAYING;
                                        }
                                    }
                                }
                                updateStatusText(status);
                                startPlaybackService(playIntent);
                            } else if (isDownloadable(item.uri)) {
                                String url = item.uri;
                                if ((url != null) && (url.length() > 0)) {
                                    if (StorageUtils.isExternalStorageWritable()) {
                                        cacheService.setProgress(item.uri, getSeekProgress());
                                        // A false result means the cache service did not start the
                                        // download; the user gets a long toast.
                                        boolean success = cacheService.downloadFile(url, true);
                                        if (!success) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            // Remote episodes need the cache service for every path, so an unbound
                            // cache ends with an error toast.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Exactly one of play or pause is visible, and tapping the surrounding buttons container does
     * what the visible button does.
     */
    private void updatePlayPauseButtons(boolean playingCurrentTrack) {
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
            buttonsView.setOnClickListener(playingCurrentTrack ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playingCurrentTrack ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playingCurrentTrack ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for a bound cache whose status is anything but QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING; NONE, CANCELLED or ERROR therefore allow a new download. An unbound cache gives
     * false.
     */
    private boolean isDownloadable(String filename) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState cacheStatus = cacheService.getStatus(filename);
        return ((cacheStatus != CacheItem.CacheState.QUEUED) &&
                (cacheStatus != CacheItem.CacheState.DOWNLOADING) &&
                (cacheStatus != CacheItem.CacheState.DOWNLOADED) &&
                (cacheStatus != CacheItem.CacheState.PLAYING));
    }

    /**
     * Fills the screen for the given index and makes it the current trackIndex; an index with no
     * item leaves trackIndex and the views unchanged.
     */
    private void loadTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Set track index
                this.trackIndex = trackIndex;

                // Get values
                String title = item.title;
                // The description is shown as plain text; a null description shows the
                // no_description string.
                String html = item.description;
                String artist = "";
                String dateStr = "";
                // A date that DateParser can read is shown relative to now at minute resolution
                // with abbreviated units and months; one it can't read is shown as the raw string.
                if ((item.date != null) && (item.date.length() > 0)) {
                    String ds = item.date;
                    Date date = DateParser.parse(ds);
                    Date today = new Date();
                    if (date != null) {
                        dateStr = DateUtils.getRelativeTimeSpanString(date.getTime(),
                                today.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateStr = ds;
                    }
                }

                // Set values
                TextView tv = (TextView) findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(title);
                }

                // Track number
                tv = (TextView) findViewById(R.id.track_text);
                if ((trackIndex != -1) && (playlist != null)) {
                    // x_of_y gets the 1-based number and the playlist size, so index 0 of a
                    // 12-item playlist fills in 1 and 12.
                    String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (tv != null) {
                        tv.setText(trackString);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Date
                tv = (TextView) findViewById(R.id.date_text);
                // An empty date string hides the date row instead of leaving an empty line.
                if ((dateStr != null) && (dateStr.length() > 0)) {
                    if (tv != null) {
                        tv.setText(dateStr);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Description
                tv = (TextView) findViewById(R.id.description_text);
                if (tv != null) {
                    tv.setText((html != null) ? html : getString(R.string.no_description));
                }

                // Artist
                tv = (TextView) findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                TextView tv2 = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (tv != null) {
                        tv.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv2 != null) {
                        tv2.setText(artist);
                        tv2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                }

                // Update cache status
                updateCacheStatus(item.uri);

                // Hide Progress view
                if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    // The download bar is left as it is for an episode that is still downloading,
                    // so progress broadcasts can keep moving it.
                    hideDownloadProgress();
                }

                // Update progress
                restoreSeekProgress(item.uri);

                // Display Total time
                if (item.duration > 0) {
                    // duration is in seconds, while the bar and service positions are in
                    // milliseconds; for example 90 s shows as formatSeconds(90) and sets the bar
                    // maximum to 90000.
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Update menu items
                updateGotoTrackItem();
                // Both menu updaters compare against the newly loaded track.
                updateMenuItems();

                // Show play/pause
                syncPlaybackState();

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (")
                    .append(ResourceLookup.getName(this, sourceId))
                    .append(")");
            }
        }
    }

    /**
     * True when the service holds the same playlist, whatever track it is on.
     */
    private boolean isPlaylistPlaying() {
        return ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Only DOWNLOADING counts; a QUEUED file gives false here, unlike isQueuedOrDownloading.
     */
    private boolean isDownloading(String filename) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState cacheStatus = cacheService.getStatus(filename);
        return (cacheStatus == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Compares the playlist's own current index with the episode on screen; it does not ask the
     * service.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isQueuedOrDownloading(String filename) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState cacheStatus = cacheService.getStatus(filename);
        return ((cacheStatus == CacheItem.CacheState.QUEUED) ||
                (cacheStatus == CacheItem.CacheState.DOWNLOADING));
    }

    /**
     * Stricter than isPlaylistPlaying: the service must also be on this very track index.
     */
    private boolean isCurrentTrackActive() {
        return ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                (audioService.currentTrackIndex == trackIndex));
    }

    /**
     * An empty or null filename never matches, even when getCurrentItemUri also returns "" because
     * no episode is loaded.
     */
    private boolean isCurrentItem(String filename) {
        return ((filename != null) && (filename.length() > 0) && filename.equals(getCurrentItemUri()));
    }

    /**
     * Returns NONE when the cache service is not bound, as resolveCacheState does.
     */
    private CacheItem.CacheState getCacheStatus(String filename) {
        if (cacheService != null) {
            return cacheService.getStatus(filename);
        } else {
            return CacheItem.CacheState.NONE;
        }
    }

    /**
     * Pauses only when the service is playing this screen's episode; a tap on another episode's
     * pause does nothing.
     */
    private void pausePlayback() {
        boolean activePlaylistPlaying = (audioService != null) &&
            (playlist != null) &&
            (playlist.isSamePlaylist(audioService.getPlaylist())) &&
            (audioService.currentTrackIndex == trackIndex);

        if (activePlaylistPlaying) {
            if (cacheService != null) {
                // The cache status is set to PAUSED before the PAUSE intent is sent, so status
                // readers see it before the service's state broadcast arrives.
                cacheService.setStatus(getCurrentItemUri(), CacheItem.CacheState.PAUSED);
            }
            Intent pauseIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Returns 0 when the seek bar is missing, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        int pos = 0;
        if (getSeekBar() != null) {
            pos = seekBar.getProgress();
        }
        return pos;
    }

    /**
     * Writes free text, such as progress or error messages, straight into the status line,
     * bypassing the state labels.
     */
    private void setStatusMessage(String message) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(message);
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex; callers use this value to
     * filter broadcasts and key cache entries.
     */
    private String getCurrentItemUri() {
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
     * Does nothing while the cache is unbound, so the previous status text stays.
     */
    private void updateCacheStatus(String filename) {
        if (cacheService != null) {
            CacheItem.CacheState cacheStatus = cacheService.getStatus(filename);
            updateStatusText(cacheStatus);
        }
    }

    /**
     * Uses the same lazy lookup as the progress handler.
     */
    private void hideDownloadProgress() {
        // Hide downloading progress
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive stored position is applied; 0 leaves the bar as it is, so callers that need
     * a reset call resetProgress first.
     */
    private void restoreSeekProgress(String filename) {
        if (cacheService != null) {
            int pos = cacheService.getProgress(filename);
            if ((pos > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.formatMillis(pos));
            }
        }
    }

    /**
     * The goto item is shown when the service plays this playlist but the playlist's current index
     * is not the episode on screen, letting the user jump to it.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean currentItemVisible = gotoCurrentTrackItem.isVisible();
            boolean shouldGotoVisible = (audioService != null) &&
                (trackIndex != -1) &&
                isPlaylistPlaying() &&
                !isCurrentTrack();
            // The menu is invalidated only when visibility actually changes, avoiding needless
            // rebuilds.
            if (currentItemVisible != shouldGotoVisible) {
                gotoCurrentTrackItem.setVisible(shouldGotoVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Lazy view lookup; nothing is shown before the layout supplies the view.
     */
    private void setTotalTime(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * Download shows for remote, uncached files that may be downloaded; cancel shows while one is
     * downloading; delete shows for cached remote files. Without cache or playlist all three are
     * hidden.
     */
    private void updateMenuItems() {
        boolean invalidateOptions = false;
        if ((cacheService != null) && (playlist != null)) {
            String filename = getCurrentItemUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = (item != null) && item.isRemote() && !cacheService.isCached(filename);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean shouldBeVisible = downloadable && isDownloadable(filename);
                if (visible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    invalidateOptions = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = downloadable && isDownloading(filename);
                if (visible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    invalidateOptions = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean shouldBeVisible = (item != null) && item.isRemote() && cacheService.isCached(getCurrentItemUri());
                if (visible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    invalidateOptions = true;
                }
            }
        } else {
            if ((downloadItem != null) && (downloadItem.isVisible())) {
                downloadItem.setVisible(false);
                invalidateOptions = true;
            }
            if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
                cancelDownloadItem.setVisible(false);
                invalidateOptions = true;
            }
            if ((deleteItem != null) && (deleteItem.isVisible())) {
                deleteItem.setVisible(false);
                invalidateOptions = true;
            }
        }

        // onPrepareOptionsMenu recomputes the same items when the menu is rebuilt, and it runs
        // only when something changed.
        if (invalidateOptions) {
            // Update toolbar menu
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Lazy view lookup; the blinker toggles this same view.
     */
    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * Brings buttons, blinker and status in line with the service's current state when an episode
     * is loaded.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            // Sync play/pause buttons
            if (!isCurrentTrackActive()) {
                updatePlayPauseButtons(false);
                startStatusBlink();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());

            // Update status
            AudioService.PlaybackState state = audioService.getPlaybackState();
            CacheItem.CacheState status = CacheItem.CacheState.NONE;

            // Each state picks a status: Playing and Stopped prefer the cache's stored status,
            // Paused always shows PAUSED, and Preparing only writes a buffering message for remote
            // files that are not cached.
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                startStatusBlink();
                status = resolveCacheState(getCurrentItemUri(), CacheItem.CacheState.PLAYING);

            } else if (state == AudioService.PlaybackState.Paused) {
                stopStatusBlink();
                status = CacheItem.CacheState.PAUSED;

            } else if (state == AudioService.PlaybackState.Stopped) {
                // The bar is cleared first and the stored position reapplied, because
                // restoreSeekProgress ignores a zero position.
                resetProgress();
                restoreSeekProgress(getCurrentItemUri());

                startStatusBlink();
                status = resolveCacheState(getCurrentItemUri(), CacheItem.CacheState.STOPPED);

            } else if (state == AudioService.PlaybackState.Preparing) {
                startStatusBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote()) {
                            if ((cacheService == null) || !cacheService.isCached(item.uri)) {
                                setStatusMessage(getString(R.string.buffering));
                                return;
                            }
                        }
                    }
                }
                // Preparing and unknown states return here without calling updateStatusText.
                return;
            } else {
                return;
            }

            updateStatusText(status);
        }
    }

    /**
     * Zeroes the bar and shows "0:00"; the stored cache position is not touched.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always looks the bar up again instead of relying on the cached field, then fills it from the
     * service when it plays this episode, or from the cache otherwise.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean playlistPlaying = false;
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                playlistPlaying = playlist.isSamePlaylist(servicePlaylist);
            }
            boolean currentTrackActive = playlistPlaying && (audioService.currentTrackIndex == trackIndex);

            // The duration and position come from the service only once its player is prepared;
            // before that the saved cache position is shown.
            if (audioService.isPrepared() && currentTrackActive) {
                this.seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTime((duration > 0) ? TimeFormatter.formatMillis(duration) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts the one-second progressUpdater loop; it stops by itself when playback
                    // stops.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // Display current playlist item without service
                AudioItem currentItem = null;
                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                }
                // Without a bound cache the bar is zeroed but the time label keeps its text.
                if ((cacheService != null) && (currentItem != null)) {
                    int position = cacheService.getProgress(currentItem.uri);
                    if (position > 0) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
            }

            // A new listener is set on every call; drags by the user are the only changes it acts
            // on, because programmatic updates pass fromUser false.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            boolean playlistPlaying = false;
                            if (playlist != null) {
                                Playlist servicePlaylist = audioService.getPlaylist();
                                playlistPlaying = playlist.isSamePlaylist(servicePlaylist);
                            }
                            boolean currentTrackActive = playlistPlaying && (audioService.currentTrackIndex == trackIndex);
                            // Seeks the service only when it plays this episode; otherwise the
                            // drag just moves the saved start position.
                            if (currentTrackActive) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatMillis(progress));
                            if (cacheService != null) {
                                // Stores the dragged position so startPlayback's SEEK_TO later
                                // starts from it.
                                cacheService.setProgress(getCurrentItemUri(), progress);
                            }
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

            // Sync Playing / Pause button
            updatePlayPauseButtons((audioService.isPlaying() && currentTrackActive));
        }
    }

    /**
     * Starts the BlinkTimer, so the current-time view begins alternating; syncPlaybackState and
     * the state receiver call it for the Paused state.
     */
    private void stopStatusBlink() {
        if (statusBlinker != null) {
            statusBlinker.start();
        }
    }

    /**
     * Stops the timer and forces the time view visible so it is not left hidden mid-blink; it does
     * nothing until currentTimeView has been looked up.
     */
    private void startStatusBlink() {
        if ((statusBlinker != null) && (currentTimeView != null)) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28118_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Delegates to the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        // finish() runs before the default back handling.
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handles entries built by onCreateContextMenu; their ids 11 to 19 match the addMenuItem
        // calls there.
        switch (item.getItemId()) {
            case 11:    // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Create play pending intent
                        int intentId = RequestCodes.next();
                        // RequestCodes.next supplies a new request code for each pending intent,
                        // so intents for different episodes are not treated as the same
                        // PendingIntent.
                        PendingIntent playPendingIntent = Podcast28118.createPlayPendingIntent(Podcast28118_Episode.this, playlist, trackIndex, audioItem.title, intentId);

                        // Either download this file or place in autoplay property
                        if (cacheService != null) {
                            // With the cache bound the download is started directly; otherwise the
                            // cache service is started with a DOWNLOAD intent carrying the same
                            // uri, autoplay flag and pending intent.
                            cacheService.startDownload(getCurrentItemUri(), false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentItemUri());
                            downloadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:    // Download
                if (cacheService != null) {
                    // Same bound or intent fallback as above, without autoplay.
                    cacheService.downloadFile(getCurrentItemUri(), false);
                } else {
                    Intent downloadIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentItemUri());
                    downloadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case 13:    // Cancel download
                if (cacheService != null) {
                    // Cancelling needs the bound cache; without it nothing happens.
                    cacheService.cancelDownload(getCurrentItemUri());
                }
                return true;
            case 14:    // Stream
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15:    // Current play mode
                // Uses the preferred mode loaded in onStart, as the play button does.
                startPlayback(playerType);
                getActivityTitleForAnalytics();
                return true;
            case 16:    // Pause
                // Same guard as pausePlayback applies, so this check is repeated there.
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case 17:    // Stop
                // Stops only when the service holds this playlist, whatever track it is on.
                if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case 18:    // Rewind
                if (isPlaylistPlaying()) {
                    // The service seeks to 0 whenever it holds this playlist; the stored zero goes
                    // to the playlist's current item, which may differ from the episode on screen.
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                cacheService.setProgress(currentItem.uri, 0);
                            }
                        }
                    }

                    // Update controls
                    if (getSeekBar() != null) {
                        // The bar moves only when the rewound track is the one displayed.
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case 19:    // Delete
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentItemUri());
                } else {
                    Intent deleteIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentItemUri());
                    startService(deleteIntent);
                }
                return true;
        }

        // Ids not listed above go to the default handling.
        return super.onContextItemSelected(item);

    }

    @Override
    public void onCreate(Bundle savedState) {
        // The base class sets up the layout and toolbar first, so the view lookups below work.
        super.onCreate(savedState);

        // Get local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Podcast28118_activity_title);

        // Link up controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub is inflated with the episode_controls layout; -1 as inflated id keeps
        // the layout's own root id, and the stub is hidden if inflation yields nothing.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the play, pause and container views lets a long press open
            // onCreateContextMenu.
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

        // Ensure source ID is setup
        if (sourceId == -1) {
            // The source id is found by the podcast activity's class name.
            sourceId = ResourceLookup.getId(this, "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28118");
        }

        if(savedState != null) {
            // The "Track" key is written by onSaveInstanceState; loadTrack is only possible once a
            // playlist is held.
            trackIndex = savedState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    loadTrack(trackIndex);
                }
            }
        }

        // Handles the TRACK_INDEX extra of the launching intent when no saved index was restored.
        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast28118_PlaylistManager.getPlaylist();
                    loadTrack(intentTrackIndex);
                }
            }
        }

        // Load ad
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyThemeColor for the theme's toolbar text colour.
        applyThemeColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is filled per long press from the current cache and playback state, so its
        // entries always reflect the state at that moment.
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // With no cache or no playlist only the header title is shown.
        if ((cacheService != null) && (playlist != null)) {
            AudioItem item = playlist.getItem(trackIndex);
            if ((item != null) && item.isRemote() && !cacheService.isCached(getCurrentItemUri())) {
                // Remote, uncached episodes get download entries, when downloads are enabled and
                // the file is not already in progress or done.
                if (downloadsEnabled) {
                    if (isDownloadable(getCurrentItemUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                }
                // Cancel is offered for queued as well as active downloads.
                if (isQueuedOrDownloading(getCurrentItemUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // Offer streaming
                CacheItem.CacheState cacheStatus = CacheItem.CacheState.NONE;
                boolean showStream = false;
                if (cacheService != null) {
                    cacheStatus = cacheService.getStatus(getCurrentItemUri());
                    // Stream is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused.
                    showStream = (cacheStatus != CacheItem.CacheState.STREAMING)
                        && (cacheStatus != CacheItem.CacheState.DOWNLOADING)
                        && (cacheStatus != CacheItem.CacheState.DOWNLOADED)
                        && (cacheStatus != CacheItem.CacheState.PLAYING)
                        && (cacheStatus != CacheItem.CacheState.PAUSED);
                }
                if (showStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
            } else {
                // Local, asset or cached episodes get Play unless this very track is already
                // playing.
                if ((audioService == null) || !(isCurrentTrackActive() && audioService.isPlaying())) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            if (isCurrentTrackActive() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            // Stop is offered while this track is playing or paused.
            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
            // Rewind needs a position past zero on the bar.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete shows for any cached file, local or remote.
            if (cacheService.isCached(getCurrentItemUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        /* Inflate menu */
        MenuInflater inflater = getMenuInflater();
        // Inflated fresh each time the menu is created, so the item references below are refreshed
        // too.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Record useful menu items
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the share item is always shown as a toolbar action with the share icon.
        if (shareEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Sharing disabled
            menu.removeItem(R.id.share);
        }

        // The base class's three-argument overload finishes setting up the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad banner is reloaded into the same container used in onCreate.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Stores the new intent so later getIntent calls see it, then refreshes the playlist
            // from the manager.
            setIntent(intent);
            Playlist intentPlaylist = Podcast28118_PlaylistManager.getPlaylist();
            if (intentPlaylist != null) {
                playlist = intentPlaylist;
            }
            // Without a TRACK_INDEX extra the current episode stays on screen.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            // Options items repeat the matching context menu actions with the same bound or intent
            // fallback rules.
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentItemUri());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentItemUri());
                } else {
                    Intent deleteIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentItemUri());
                    startService(deleteIntent);
                }
                return true;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentItemUri(), false);
                } else {
                    Intent downloadIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentItemUri());
                    downloadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.goto_current_track:
                // 0 means no error; the toast is shown only when a string id was set.
                int errorResourceId = 0;
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        loadTrack(currentTrackIndex);
                    } else {
                        errorResourceId = R.string.no_current_track;
                    }
                } else {
                    errorResourceId = R.string.error_no_playlist;
                }
                if (errorResourceId != 0) {
                    Toast.makeText(Podcast28118_Episode.this, errorResourceId, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                // Opens the podcast preferences; onStart reads the play mode from them again when
                // this screen returns.
                i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                return true;
            case R.id.rewind:
                // Same rewind logic as the context menu entry: service to 0, stored position of
                // the playlist's current item to 0, and the bar only if this track is active.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                cacheService.setProgress(currentItem.uri, 0);
                            }
                        }
                    }

                    // Update controls
                    if (getSeekBar() != null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case R.id.share:
                // The window title is the fallback subject when no playlist is held.
                String shareSubject = getTitle().toString();
                String shareText = "";
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        String title = playlistItem.title;
                        String artist = playlistItem.artist;
                        String singer = playlistItem.album;
                        String dateString = playlistItem.date;

                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasSinger = (singer != null) && (singer.length() > 0);
                        boolean hasDate = (dateString != null) && (dateString.length() > 0);
                        // Artist, album and date are joined inside one pair of parentheses. For
                        // example title "Ep" with artist "A" and album "B" but no date gives "Ep
                        // (A, B)", and then a space and the uri are appended.
                        if (hasArtist || hasSinger || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasSinger) {
                                    title += ", " + singer;
                                }
                                if (hasDate) {
                                    Date titleDate = DateParser.parse(dateString);
                                    if (titleDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, titleDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasSinger) {
                                title += singer;
                                if (hasDate) {
                                    Date titleDate = DateParser.parse(dateString);
                                    if (titleDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, titleDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date titleDate = DateParser.parse(dateString);
                                if (titleDate != null) {
                                    // When the date is the only extra, it follows the opening
                                    // parenthesis with no leading comma.
                                    title += DateUtils.formatDateTime(this, titleDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += playlistItem.uri;
                        shareText = title;
                    }
                    // With a playlist but no item at trackIndex, shareText is still "" and the
                    // subject becomes empty.
                    shareSubject = shareText;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The listening_to string wraps the subject, and ACTION_SEND lets the system
                // choose the target app.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareSubject));
                startActivity(shareIntent);
                return true;
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update goto track item
        if (gotoCurrentTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                // The service must hold this playlist, its current index must be set, and that
                // index must differ from the episode shown.
                boolean currentTrackActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(currentTrackActive && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex));
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Update download, cancel, delete items
        if (downloadsEnabled && (cacheService != null) && (playlist != null)) {
            // Same rules as updateMenuItems, but downloads must also be enabled and cancel also
            // shows for queued files; the values are set every time rather than only on change.
            String filename = getCurrentItemUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = (item != null) && item.isRemote() && !cacheService.isCached(filename);
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(filename));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(filename));
            }
            if (deleteItem != null) {
                deleteItem.setVisible((item != null) && item.isRemote() && cacheService.isCached(getCurrentItemUri()));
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The index is restored in onCreate under the same "Track" key.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The playlist is fetched once per start if none is held; an existing one, possibly the
        // service's instance, is kept.
        if (playlist == null) {
            playlist = Podcast28118_PlaylistManager.getPlaylist();
        }
        // An already chosen trackIndex is reloaded; otherwise the intent's TRACK_INDEX extra is
        // used when it names one.
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                // Process intent before load
                Intent intent = getIntent();
                if (intent != null) {
                    int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (intentTrackIndex != -1) {
                        loadTrack(intentTrackIndex);
                    }
                }
            }
        }

        // Get default player type from prefs
        playerType = PodcastPreferences.getDefaultPlayMode(Podcast28118_Episode.this);

        // The audio service is only bound here, not started; startPlaybackService starts it when
        // playback is first requested.
        if (!audioServiceConnected && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent serviceIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, and BIND_ADJUST_WITH_ACTIVITY ties its
        // priority to this activity. If it is already connected, the cache files are just
        // reloaded.
        if (!cacheServiceConnected && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent cacheIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        } else if (cacheServiceConnected && (cacheService != null)) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast28118_cache.dat");
        }

        // Register for audio service messages
        if (audioReceiver == null) {
            // All five audio actions go to one receiver; the local broadcast manager delivers only
            // broadcasts sent inside this app.
            IntentFilter receiverFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, receiverFilter);
            }
        }

        // Register downloader
        if (downloaderReceiver == null) {
            // Download progress, completion, cancel and error broadcasts from the file downloader.
            IntentFilter downloaderReceiverFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.DOWNLOADED");
            downloaderReceiverFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.PROGRESS");
            downloaderReceiverFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.CANCELLED");
            downloaderReceiverFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.ERROR");
            downloaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderReceiverFilter);
            }
        }

        // Register for audio cache messages
        if (cacheReceiver == null) {
            // Cache service broadcasts; each receiver is registered only when its field is null,
            // and onStop nulls them, so each start registers exactly once.
            IntentFilter cacheReceiverFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED");
            cacheReceiverFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE");
            cacheReceiverFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED");
            cacheReceiverFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADING");
            cacheReceiverFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheReceiverFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED");
            cacheReceiverFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED");
            cacheReceiverFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR");
            cacheReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheReceiverFilter);
            }
        }

        // If the audio service is not connected yet, this does nothing; onServiceConnected calls
        // it again.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        // The cache is saved while cacheService still points at the bound instance; it is cleared
        // further down.
        super.onStop();

        // Save current cache
        AudioCacheService.startSaveCache(this, cacheService);

        // Leaves the time label visible and stops the blinker while the screen is hidden.
        startStatusBlink();

        // Unbinding also covers a bind that was still pending; after this both flags are false, so
        // the next onStart binds again.
        if (audioServiceConnected || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioServiceBinding = false;
            audioService = null;
        }
        if (cacheServiceConnected || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceConnected = false;
            cacheServiceBinding = false;
            cacheService = null;
        }

        // Receivers are unregistered and nulled so the next onStart registers new ones.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These lazily found views are dropped and looked up again on the next use.
        statusTextView = null;
        seekBar = null;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected void onToolbarSwatchReady(int toolbarColor, int swatchTextColor) {
        // -1 means there is no swatch colour; the control and header backgrounds then keep their
        // existing colour.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        // The swatch text colour becomes the icon colour; -1 makes applyThemeColor fall back to
        // the theme.
        applyThemeColor(swatchTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Shared pause action for the pause button and for the buttons container while this episode
     * plays.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Plays in the preferred mode set in onStart.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            startPlayback(playerType);

            getActivityTitleForAnalytics();
        }
    }

    /**
     * Reacts to cache service broadcasts, each filtered to the episode on screen except LOADED,
     * which is filtered by cache file name.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the two cache files selected in the connection callback trigger a menu refresh.
            if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED".equals(action)) {
                // Check if filename is cache file
                String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");
                if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast28118_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // A download starting for this episode changes which download entries apply.
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentItemUri())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Check if this is the downloaded file
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                // Completion and already-cached both hide the progress bar and mark the episode
                // DOWNLOADED.
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentItemUri())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        updateStatusText(CacheItem.CacheState.DOWNLOADED);

                        // Store progress and status
                        if ((cacheService != null) && (playlist != null)) {
                            // -1 marks that the audio service is not on this track. In that case
                            // only the status is stored and any saved position is kept.
                            int progress = -1;
                            if (isCurrentTrackActive()) {
                                progress = audioService.getPosition();
                            }
                            if (progress != -1) {
                                cacheService.setProgressWithStatus(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED".equals(action)) {
                // Extract deleted filename
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                // The deleted message shows first and is replaced after a delay by the current
                // playback or cache status.
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentItemUri())) {
                        setStatusMessage(context.getString(R.string.status_deleted));

                        if (handler != null) {
                            // 1500 * 3 gives a 4500 ms delay before the status and menus are
                            // refreshed.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusText(CacheItem.CacheState.PAUSED);
                                        } else if (cacheService != null) {
                                            updateStatusText(cacheService.getStatus(getCurrentItemUri()));
                                        }
                                    } else {
                                        if (cacheService != null) {
                                            updateStatusText(cacheService.getStatus(getCurrentItemUri()));
                                        }
                                    }
                                    updateMenuItems();
                                }
                            }, 1500 * 3);
                        }

                        // The toast fires right away, independent of the delayed status refresh.
                        Toast.makeText(Podcast28118_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cancelled download shows CANCELLED and returns the download entries.
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentItemUri())) {
                        updateStatusText(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR".equals(action)) {
                // Check if this is the current file
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                // A non-empty error message is shown through the error_message format; otherwise
                // the generic ERROR label is used.
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentItemUri())) {
                        String errorMessage = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusText(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Check if this is the current file
                String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILE");
                // STATUS_CHANGE uses the FILE extra rather than FROM_URI for the file name.
                if ((filename != null) && (filename.length() > 0)) {
                    if (filename.equals(getCurrentItemUri())) {
                        String status = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATUS");
                        if (status != null) {
                            // The STATUS extra must be a CacheState constant name; valueOf throws
                            // IllegalArgumentException for any other string.
                            CacheItem.CacheState cacheStatus = CacheItem.CacheState.valueOf(status);
                            updateStatusText(cacheStatus);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to file downloader broadcasts for the episode on screen: progress, cancel and error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Check if this is the current file
                String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if ((filename != null) && (filename.length() > 0)) {
                    if (filename.equals(getCurrentItemUri())) {
                        long progress = intent.getLongExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TOTAL_BYTES", 0);
                        // With a known total the text shows bytes of total and the bar is sized in
                        // units from TimeFormatter.toProgressUnits; an unknown total of 0 shows
                        // only the byte count.
                        if (total > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

                            int prog = TimeFormatter.toProgressUnits(progress);
                            int max = TimeFormatter.toProgressUnits(total);

                            // Update progress bar
                            if (downloadProgressBar == null) {
                                downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgressBar != null) {
                                downloadProgressBar.setMax(max);
                                downloadProgressBar.setProgress(prog);
                                // The bar hides itself once progress reaches the maximum; for
                                // example prog equal to max gives GONE.
                                downloadProgressBar.setVisibility((prog < max) ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Cancel hides the bar, which the cache's own cancel broadcast does not do.
                String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if ((filename != null) && (filename.length() > 0)) {
                    if (filename.equals(getCurrentItemUri())) {
                        updateStatusText(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.ERROR".equals(action)) {
                // Check if this is the current file
                String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                // Same message rule as the cache error, and the progress bar is hidden too.
                if ((filename != null) && (filename.length() > 0)) {
                    if (filename.equals(getCurrentItemUri())) {
                        String errorMessage = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusText(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to audio service broadcasts: playback state, seek position, track change and error.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED".equals(action)) {
                // Get extras (may not exist)
                String stateName = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATE");
                int playerType = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.CURRENT_ITEM");
                // The state applies to this screen only for player type 2, a held playlist whose
                // current index is this track, and a broadcast item matching that playlist item.
                boolean stateChanged = (playerType == 2) &&
                    (playlist != null) &&
                    (currentItem != null) &&
                    (playlist.getCurrentIndex() == trackIndex) &&
                    (currentItem.isSameAs(playlist.getCurrentItem()));

                if (stateChanged) {
                    // The STATE extra must name a PlaybackState constant; valueOf throws on null
                    // or on any other name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    boolean currentTrackPlaying = state == AudioService.PlaybackState.Playing;
                    updatePlayPauseButtons(currentTrackPlaying);
                    CacheItem.CacheState status = CacheItem.CacheState.NONE;
                    if (state == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        startStatusBlink();
                        status = resolveCacheState(getCurrentItemUri(), CacheItem.CacheState.PLAYING);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopStatusBlink();
                        status = CacheItem.CacheState.PAUSED;
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // Unlike syncPlaybackState, a stop here clears the bar without restoring
                        // the stored position.
                        resetProgress();

                        startStatusBlink();
                        status = resolveCacheState(getCurrentItemUri(), CacheItem.CacheState.STOPPED);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        // As in syncPlaybackState, preparing shows buffering only for remote,
                        // uncached files and otherwise leaves the status text as it is.
                        startStatusBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isRemote()) {
                                    if ((cacheService == null) || !cacheService.isCached(item.uri)) {
                                        setStatusMessage(getString(R.string.buffering));
                                        return;
                                    }
                                }
                            }
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                    updateStatusText(status);
                    // Playing changes whether the goto-current-track item applies.
                    if (state == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }

                } else {
                    // Make play visible
                    resetProgress();
                    // A state change for any other track or playlist resets this screen to show
                    // play with a zero position.
                    updatePlayPauseButtons(false);

                    startStatusBlink();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only for the file on screen, and they are also stored so a
                // later play resumes there.
                String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILE");
                if (isCurrentItem(filename)) {
                    int seekPosition = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(filename, seekPosition);
                    }
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track; loadTrack ignores indexes that have no
                // item.
                int trackIndex = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast28118_Episode.this.trackIndex) {
                    loadTrack(trackIndex);
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR".equals(action)) {
                // Playback errors are shown only while the audio service is bound.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }
}
