/*
 * An Android screen that shows one podcast episode from a playlist and lets the user play, pause,
 * seek, download, cancel or delete it. In onStart it binds to AudioService for playback and
 * AudioCacheService for downloads and saved positions, and registers three local broadcast
 * receivers; onStop undoes all of it. Service callbacks and broadcasts call the same view helpers:
 * status text, seek bar, time labels, play/pause buttons and menu items. showTrack loads a track
 * index into the views and then calls syncWithService. Play, pause and stop requests go to
 * AudioService as intents, while per-URI seek positions are stored through the cache service so
 * they survive track changes.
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

public class Podcast28109_Episode extends AndromoActivity {
    // Context menu item ids
    private static final int AUDIO_DOWNLOAD_AND_PLAY = 11;
    /**
     * These ids are added to the context menu by addMenuItem and matched in onContextItemSelected;
     * they only need to differ from each other and from the base class's own ids.
     */
    private static final int AUDIO_DOWNLOAD = 12;
    private static final int AUDIO_CANCEL_DOWNLOAD = 13;
    private static final int AUDIO_PLAY_STREAM = 14;
    private static final int AUDIO_PLAY = 15;
    private static final int AUDIO_PAUSE = 16;
    private static final int AUDIO_STOP = 17;
    private static final int AUDIO_REWIND = 18;
    private static final int AUDIO_DELETE = 19;

    /**
     * These are looked up in onCreateOptionsMenu and stay null until the options menu exists, so
     * updateMenuItems and onPrepareOptionsMenu null-check them before toggling visibility.
     */
    private MenuItem downloadMenuItem, cancelDownloadMenuItem, deleteMenuItem;
    private ProgressBar downloadProgress;
    private TextView statusText;
    private SeekBar seekBar;
    private TextView timeCurrentText, timeTotalText;
    private View buttonsView;
    private ImageButton playButton, pauseButton;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable
     * delegates to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Gates the download entries: when false, onPrepareOptionsMenu hides the download, cancel and
     * delete items and onCreateContextMenu skips the two download entries.
     */
    private static boolean downloadEnabled;
    /**
     * -1 means not yet resolved; onCreate looks it up by name through ResourceLookup, and
     * showTrack uses it only to build the analytics label.
     */
    int playlistId = -1;

    private Playlist playlist;
    /**
     * The index of the track on screen, -1 when none is shown; it can differ from
     * playlist.getCurrentIndex(), which is the playlist's own current track, and that difference
     * drives the goto menu item.
     */
    private int currentTrackIndex = -1;
    /**
     * Set in the onServiceConnected callbacks, cleared in onServiceDisconnected and in onStop;
     * onStop uses them, together with the pending flags, to decide whether to unbind.
     */
    private boolean audioBound, cacheBound;
    /**
     * Null whenever the service is not bound, which is why most helpers check it before reading
     * playback state.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private MenuItem gotoTrackMenuItem;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private int toolbarColor;
    private boolean shareEnabled = false;
    /**
     * STREAM until onStart replaces it with the stored preference; play() passes this field, while
     * the stream context entry passes STREAM explicitly.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind a second time and onStop still unbinds a binding that never connected.
     */
    private boolean audioBindPending;
    private boolean cacheBindPending;

    /**
     * Created on the thread that builds the activity, so the delayed status restore posted after a
     * delete runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Only an initial value; applyToolbarColor replaces it from the swatch or the toolbar theme
     * before tinting the controls.
     */
    private int accentColor = 0xDF_FF_FF_FF;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Each BlinkTimer tick flips the current-time label between visible and invisible, so the
     * elapsed time flashes while the timer runs; it does nothing until the label has been looked
     * up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
                timeTextVisible = !timeTextVisible;
            }
        }
    });
    /**
     * Holds the visibility to apply on the next tick and is inverted after each one.
     */
    private boolean timeTextVisible;

    /**
     * Starting the service as well as binding it keeps playback going after onStop unbinds. If the
     * activity is already bound no new onServiceConnected will come, so the seek bar is refreshed
     * here instead; otherwise the pending flag makes onStop unbind even if the connection never
     * arrives.
     */
    private void startAndBindService(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBindPending = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Skips ids already in the menu, so adding an entry twice while building the context menu
     * leaves a single item; all entries go in group 0 with order 0.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, title);
        }
    }

    /**
     * The cache's state for the file takes precedence, and defaultState is used only when the
     * cache is unbound or reports NONE. For example, while playing a file the cache marks
     * DOWNLOADED, the result is DOWNLOADED rather than PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState defaultState) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(file);
        }
        if (status == CacheItem.CacheState.NONE) {
            status = defaultState;
        }
        return status;
    }

    /**
     * STOPPED and READY blank the label instead of showing a word; every other state shows the
     * label CacheItem provides. The view is looked up on first use because onStop clears this
     * reference.
     */
    private void setStatusText(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Shows free text such as byte progress, buffering or error messages, unlike setStatusText,
     * which maps a cache state to its label.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Like the other view setters, this finds the view lazily and does nothing if the layout lacks
     * it.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalText == null) {
            timeTotalText = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(text);
        }
    }

    /**
     * Receives the playback service and decides whether this screen hands its playlist to the
     * service or adopts the service's playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to ServiceBinder and its reference dereferenced; if that yields
            // null, the method returns before marking the service bound.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;
            updateSeekBar();

            // With a local playlist, the service gets it when it holds nothing, or when it holds
            // another playlist that is not preparing, playing or paused. An equal playlist is
            // replaced by the service's own instance so the current index and playback state read
            // here match the service.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // A different playlist that is busy is left alone, so opening this screen
                    // never interrupts audio started elsewhere.
                    if (!playlist.isSamePlaylist(servicePlaylist)) {
                        // Only take over the service when it is not busy with another playlist
                        if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
                                && servicePlaylist.playbackState != AudioService.PlaybackState.Playing
                                && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    } else {
                        playlist = servicePlaylist;
                    }
                }
                // Refreshes the options menu so onPrepareOptionsMenu recomputes the goto item now
                // that the service is bound.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // When the shown track is the playlist's current one, the service is paused
                    // and the item matches the service's item, the blink timer is started so the
                    // paused time flashes.
                    if (playlist.getCurrentIndex() == currentTrackIndex) {
                        if (audioService.state == AudioService.PlaybackState.Paused) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                                stopBlink();
                            }
                        }
                    }
                }
            } else {
                // With no local playlist, the service's playlist is adopted only when its player
                // type is 2 and its recorded activity class name equals this class or contains the
                // recorded simple name; the screen then shows the service's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String className = getClass().getName();
                        if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.activitySimpleName)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Receives the cache service, reloads its data and, if a track is shown, refreshes
            // that track's status, saved position and menu items.
            audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            cacheBound = true;

            if (audioCacheService != null) {
                // Points the cache at audio_cache.dat and then merges Podcast28109_cache.dat;
                // onStart repeats this pair when already bound, and the LOADED broadcast for
                // either name triggers updateMenuItems.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast28109_cache.dat");

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentTrackIndex);
                    if (currentItem != null) {
                        updateStatus(currentItem.uri);
                        // The saved position is restored only when the service is not on this
                        // exact track; when it is, updateSeekBar shows the live position instead.
                        if (audioService == null ||
                                (!playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != currentTrackIndex)) {
                            restoreSeekPosition(currentItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * True when the service holds the same playlist and its track index equals the shown index;
     * the playback state itself is not checked.
     */
    private boolean isCurrentPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex;
    }

    /**
     * Like isCurrentPlaying, but true for any track of this playlist.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Looked up lazily because onStop clears the field and the view may not exist in the layout.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns 0 when there is no seek bar; play() sends this value as the seek-to position and
     * saves it as the file's progress.
     */
    private int getSeekProgress() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * An unknown index leaves currentTrackIndex and the views unchanged. currentTrackIndex is set
     * before anything else because the later helpers find the file through getCurrentFile, which
     * reads it.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        currentTrackIndex = trackIndex;

        final String title = item.title;
        final String description = item.description;

        // An empty date hides the date view. A parsable date becomes a relative span with
        // one-minute resolution and abbreviated units and months, so an item published two hours
        // ago shows as a relative time rather than a calendar date; an unparsable string is shown
        // as written.
        String dateDisplay = "";
        if (item.date != null && item.date.length() > 0) {
            Date date = DateParser.parse(item.date);
            Date now = new Date();
            if (date != null) {
                dateDisplay = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 60 * 1000, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateDisplay = item.date;
            }
        }

        TextView textView = (TextView)findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(title);
        }

        textView = (TextView)findViewById(R.id.track_text);
        if (currentTrackIndex != -1 && playlist != null) {
            // The index is zero-based, so index 0 in a 12-track playlist formats as 1 of 12.
            String trackDisplay = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
            if (textView != null) {
                textView.setText(trackDisplay);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        textView = (TextView)findViewById(R.id.date_text);
        if (dateDisplay != null && dateDisplay.length() > 0) {
            if (textView != null) {
                textView.setText(dateDisplay);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        // A null description falls back to the no_description string rather than leaving the view
        // empty.
        textView = (TextView)findViewById(R.id.description_text);
        if (textView != null) {
            textView.setText(description != null ? description : getString(R.string.no_description));
        }

        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);

        String artistDisplay = "";
        // The artist heading, divider and text are shown or hidden together, only when
        // artistDisplay is non-empty.
        if (artistDisplay.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artistDisplay);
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

        // The progress bar is hidden unless this file is downloading, so a bar left over from the
        // previous track does not remain on screen.
        updateStatus(item.uri);
        if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        restoreSeekPosition(item.uri);
        // Item durations are in seconds and the seek bar works in milliseconds, so 90 seconds
        // gives a maximum of 90000 and a total of formatSeconds(90). When the service is prepared
        // on this track, updateSeekBar replaces the maximum with the service's duration.
        if (item.duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(item.duration));

            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // These run after currentTrackIndex changes because the menu visibility and play-button
        // state depend on whether the shown track is the one in the service.
        updateGotoMenuItem();
        updateMenuItems();
        syncWithService();

        String title_ga = getActivityTitleForAnalytics();
        StringBuilder title_ga_custom = new StringBuilder();
        title_ga_custom.append("Podcast (").append(ResourceLookup.getName(this, playlistId)).append(")");
    }

    /**
     * Returns an empty string when no track is resolved; isCurrentFile rejects empty names, so
     * broadcasts never match in that case.
     */
    private String getCurrentFile() {
        String file = "";
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(currentTrackIndex);
            if (currentItem != null) {
                file = currentItem.uri;
            }
        }
        return file;
    }

    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
    }

    /**
     * False while the cache is unbound. Any state other than queued, downloading, downloaded or
     * playing permits a download, including NONE.
     */
    private boolean canDownload(String file) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(file);
        return status != CacheItem.CacheState.QUEUED
                && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED
                && status != CacheItem.CacheState.PLAYING;
    }

    /**
     * Used for the cancel entries in onPrepareOptionsMenu and the context menu; updateMenuItems
     * checks only the downloading state.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(file);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isDownloading(String file) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(file);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * NONE stands in for an unbound cache, so showTrack then hides the progress bar.
     */
    private CacheItem.CacheState getCacheState(String file) {
        return audioCacheService != null ? audioCacheService.getStatus(file) : CacheItem.CacheState.NONE;
    }

    /**
     * Only a saved position above zero is applied; zero leaves the bar and label as they are,
     * which is why showTrack calls this after the status update rather than resetting first.
     */
    private void restoreSeekPosition(String file) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(file);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatMillis(progress));
            }
        }
    }

    private void updateStatus(String file) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(file);
            setStatusText(status);
        }
    }

    /**
     * Looked up lazily and hidden with GONE so it takes no space.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Each item's desired visibility is compared with its current one and the menu is invalidated
     * only when something changed, so frequent progress broadcasts do not rebuild it every time.
     * For a remote, uncached item whose state is NONE, download shows, while cancel and delete
     * stay hidden.
     */
    private void updateMenuItems() {
        boolean invalidate = false;

        if (audioCacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(currentTrackIndex);
            // This local flag shadows the canDownload method, which is called by name below as the
            // second condition.
            boolean canDownload = item != null && item.isRemote() && !audioCacheService.isCached(file);

            if (downloadMenuItem != null) {
                boolean visible = downloadMenuItem.isVisible();
                boolean shouldBeVisible = canDownload && canDownload(file);
                if (visible != shouldBeVisible) {
                    downloadMenuItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }

            if (cancelDownloadMenuItem != null) {
                boolean visible = cancelDownloadMenuItem.isVisible();
                boolean shouldBeVisible = canDownload && isDownloading(file);
                if (visible != shouldBeVisible) {
                    cancelDownloadMenuItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }

            if (deleteMenuItem != null) {
                boolean visible = deleteMenuItem.isVisible();
                boolean shouldBeVisible = item != null && item.isRemote() && audioCacheService.isCached(getCurrentFile());
                if (visible != shouldBeVisible) {
                    deleteMenuItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }
        } else {
            if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
                downloadMenuItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
                cancelDownloadMenuItem.setVisible(false);
                invalidate = true;
            }
            if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
                deleteMenuItem.setVisible(false);
                invalidate = true;
            }
        }

        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Visible only while the service holds this playlist and the shown track is not the playlist's
     * current one, giving a way back to the playing track; the menu is invalidated only on change.
     */
    private void updateGotoMenuItem() {
        if (gotoTrackMenuItem != null) {
            boolean visibleBefore = gotoTrackMenuItem.isVisible();
            boolean visibleAfter = audioService != null && currentTrackIndex != -1 && isServicePlayingPlaylist() && !isCurrentTrack();

            if (visibleBefore != visibleAfter) {
                gotoTrackMenuItem.setVisible(visibleAfter);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Compares against the playlist's own current index, not the service's track index.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
    }

    /**
     * When the service is on another track the screen shows the play button and a steady time
     * label. Otherwise the playback state selects seek bar, blink and status changes; Preparing
     * shows buffering text only for remote, uncached items and returns early, and unknown states
     * return without touching the status.
     */
    private void syncWithService() {
        if (audioService == null) {
            return;
        }

        if (!isCurrentPlaying()) {
            updatePlayButtons(false);
            startBlink();
            return;
        }
        updatePlayButtons(audioService.isPlaying());

        AudioService.PlaybackState state = audioService.getPlaybackState();
        CacheItem.CacheState statusMessage = null;
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlink();

            statusMessage = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlink();

            statusMessage = CacheItem.CacheState.PAUSED;
        } else if (state == AudioService.PlaybackState.Stopped) {
            // Stopped first zeroes the bar and then reapplies any saved position, so a stopped
            // track keeps the point where the user left it.
            resetSeekBar();
            restoreSeekPosition(getCurrentFile());
            startBlink();

            statusMessage = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
        } else if (state == AudioService.PlaybackState.Preparing) {
            startBlink();
            if (playlist != null) {
                AudioItem item = playlist.getItem(currentTrackIndex);
                if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
            return;
        } else {
            return;
        }

        setStatusText(statusMessage);
    }

    /**
     * Zeroes progress and the current-time label but leaves the maximum and total time.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The seek bar is looked up anew on each call. When the service is prepared on this track,
     * maximum and position come from the service and, while playing, progressUpdater starts a
     * one-second refresh; otherwise the cache's saved progress, or 0, is shown. The change
     * listener is reinstalled each time and the buttons follow.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == currentTrackIndex;
            if (audioService.isPrepared() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                String time = "0:00";
                // A position of 0 or less shows 0:00; for example 65000 ms becomes the
                // formatMillis text for one minute five seconds.
                if (position > 0) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.formatMillis(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(time);

                int duration = audioService.getDuration();
                time = "0:00";
                if (duration > 0) {
                    time = TimeFormatter.formatMillis(duration);
                }
                setTotalTimeText(time);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem currentItem = null;
                if (playlist != null) {
                    currentItem = playlist.getItem(currentTrackIndex);
                }

                if (audioCacheService != null && currentItem != null) {
                    int progress = audioCacheService.getProgress(currentItem.uri);
                    String time = "0:00";
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        time = TimeFormatter.formatMillis(progress);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(time);
                } else {
                    seekBar.setProgress(0);
                }
            }
            // Only user drags are handled, and only while the service is bound. The service seeks
            // only when it is on this track, but the label and the file's saved progress are
            // always updated, so a later play() starts from the dragged point through
            // getSeekProgress.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == currentTrackIndex;
                            if (isCurrentTrack) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatMillis(progress));

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentFile(), progress);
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

            // The play button turns into pause only when the service is playing this exact track.
            boolean playing = audioService.isPlaying();
            updatePlayButtons(playing && isCurrentPlaylist && audioService.currentTrackIndex == currentTrackIndex);
        }
    }

    /**
     * Reposts itself every second while the service is playing; once it pauses, one last update
     * runs and the loop ends, so a new updateSeekBar call is needed to restart it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Starts the blink timer so the elapsed time flashes; syncWithService and the state receiver
     * call this for the paused state.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the blink timer and forces the label visible, so it is never left hidden mid-blink; if
     * the label has not been looked up yet, nothing is changed.
     */
    private void startBlink() {
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible, and the surrounding buttons view gets the listener
     * for the opposite action, so tapping the area pauses while playing and plays otherwise.
     */
    private void updatePlayButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(!playing ? View.VISIBLE : View.GONE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void play() {
        play(playerType);
    }

    /**
     * Returns for an invalid index. The service gets the playlist first so the TRACK_INDEX extra
     * refers to it. Local files and assets play at once; live streams and other non-remote items
     * do nothing. Remote items need the cache: a cached file plays, STREAM mode streams, and
     * otherwise a download is requested if canDownload allows it.
     */
    private void play(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(currentTrackIndex)) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(currentTrackIndex);
        if (item == null) {
        } else if (item.isLocalFile() || item.isAsset()) {
            Intent serviceIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", currentTrackIndex);
            serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
            // The current bar position is sent as the start point and also saved for the file, so
            // reopening the track shows the same place.
            int seek = getSeekProgress();
            serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seek);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seek);
            }
            setStatusText(CacheItem.CacheState.PLAYING);
            startAndBindService(serviceIntent);
        } else if (item.isLiveStream() || !item.isRemote()) {
        } else {
            if (audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            } else if (audioCacheService.isCached(item.uri)) {
                Intent serviceIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", currentTrackIndex);
                serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
                int seek = getSeekProgress();
                serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seek);
                audioCacheService.setProgress(item.uri, seek);
                // The status reads STREAMING only when the service's current item is this file and
                // the service reports streaming; otherwise it reads PLAYING.
                setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? (CacheItem.CacheState.STREAMING) : (CacheItem.CacheState.PLAYING));
                startAndBindService(serviceIntent);
            } else if (playerType == PlayerType.STREAM) {
                Intent serviceIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", currentTrackIndex);
                serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
                int seek = getSeekProgress();
                serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seek);
                audioCacheService.setProgress(item.uri, seek);
                // Mirror of the cached case: PLAYING when the service reports playing this file
                // from cache, otherwise STREAMING.
                setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? (CacheItem.CacheState.PLAYING) : (CacheItem.CacheState.STREAMING));
                startAndBindService(serviceIntent);
            } else if (!canDownload(item.uri)) {
            } else {
                // Download first, playback starts once the file is cached
                final String uriString = item.uri;
                if (uriString != null && uriString.length() > 0) {
                    // The download needs writable external storage; without it a toast explains
                    // and no request is made. The seek position is saved first so playback can
                    // resume from it, and a false result from downloadFile shows an error toast.
                    boolean externalStorageWriteable = StorageUtils.isExternalStorageWritable();
                    if (externalStorageWriteable) {
                        audioCacheService.setProgress(item.uri, getSeekProgress());
                        if (!audioCacheService.downloadFile(uriString, true)) {
                            CharSequence message = getString(R.string.error_unable_to_start_download);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        CharSequence message = getString(R.string.error_external_storage_not_available);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Acts only for the track the service is on. The cache is marked PAUSED before the PAUSE
     * intent is sent, so status lookups agree even before the service's state broadcast arrives.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex) {
            if (audioCacheService != null) {
                String fileName = getCurrentFile();
                audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
            }
            startService(new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * With -1 the accent comes from the toolbar theme's text color when that attribute resolves,
     * else the previous accent is kept. SRC_IN keeps the play and pause icon shapes but replaces
     * their color; the time, status, track and date labels get the same color.
     */
    private void applyToolbarColor(int toolbarColor) {
        // -1 means no swatch color: fall back to the toolbar theme
        if (toolbarColor == -1) {
            int ctsThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (ctsThemeId != 0) {
                accentColor = ThemeUtils.getTextColor(this, ctsThemeId);
            }
        } else {
            accentColor = toolbarColor;
        }

        ImageView playText = (ImageView)findViewById(R.id.play);
        if (playText != null) {
            playText.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseText = (ImageView)findViewById(R.id.pause);
        if (pauseText != null) {
            pauseText.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }
        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(accentColor);
        }
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(accentColor);
        }
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(accentColor);
        }
    }


    /**
     * Shared by the play button and, while not playing, the buttons view; play() uses the
     * preferred player type.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Podcast28109_Episode.this.play();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Shared by the pause button and, while playing, the buttons view.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Podcast28109_Episode.this.pausePlayback();
        }
    }

    /**
     * Reacts only to downloader broadcasts whose FROM_URI equals the shown track's URI, so
     * downloads of other episodes do not disturb this screen.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String file = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        long progressBytes = intent.getLongExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TOTAL_BYTES", 0);
                        // With a known total, bytes and total go through the same toProgressUnits
                        // conversion so the bar's maximum and progress share one scale, and the
                        // bar hides once progress reaches the total. A total of 0 means size
                        // unknown, so only the downloaded byte count is shown.
                        if (totalBytes > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            int progress = TimeFormatter.toProgressUnits(progressBytes);
                            int total = TimeFormatter.toProgressUnits(totalBytes);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(total);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // A message from the broadcast is shown inside the error_message format;
                    // without one, the generic ERROR label is used.
                    String message = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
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
     * Mirrors cache service events for the shown track into status text, progress bar and menu
     * items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");
                // Only loads of the two cache files this screen asked for in the cache connection
                // or onStart refresh the menu.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast28109_cache.dat"))) {
                    // Update UI after load
                    updateMenuItems();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String file = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String file = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);

                    // The service's current position is saved with the DOWNLOADED state. It stays
                    // -1, so only the state is stored, when the audio service is not on this track.
                    if (file != null && audioCacheService != null && playlist != null) {
                        int currentPosition = -1;
                        if (isCurrentPlaying()) {
                            currentPosition = audioService.getPosition();
                        }
                        if (currentPosition != -1) {
                            audioCacheService.setProgressWithStatus(file, currentPosition, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(file, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED".equals(action)) {
                final String uriString = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                // Shows a deleted message and a toast, then after 4500 ms replaces the message
                // with the service's playing or paused state, or the cache state, and refreshes
                // the menu so download is offered again.
                if (uriString != null && uriString.length() > 0 && uriString.equals(getCurrentFile())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // Restore the regular status after the "deleted" message has been shown
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast28109_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String file = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String statusString = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATUS");
                    if (statusString != null) {
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles playback broadcasts from AudioService; most of them change the screen only when they
     * concern the track shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATE");
                int playerTypeInteger = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem)intent.getParcelableExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.CURRENT_ITEM");
                // Full handling needs player type 2, an item that matches the playlist's current
                // item, and the shown track being that current item; any other state broadcast
                // resets the screen to a stopped look.
                if (playerTypeInteger == 2 && playlist != null && item != null &&
                        playlist.getCurrentIndex() == currentTrackIndex && item.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must name an AudioService.PlaybackState constant, otherwise
                    // valueOf throws.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    boolean playing = playbackState == AudioService.PlaybackState.Playing;

                    updatePlayButtons(playing);
                    CacheItem.CacheState statusMessage = null;
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlink();

                        statusMessage = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
                        setStatusText(statusMessage);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopBlink();

                        statusMessage = CacheItem.CacheState.PAUSED;
                        setStatusText(statusMessage);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlink();

                        statusMessage = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
                        setStatusText(statusMessage);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(currentTrackIndex);
                            if (currentItem != null && currentItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(currentItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    AudioService.PlaybackState playbackStateFinal = AudioService.PlaybackState.valueOf(state);
                    // The goto item is rechecked only when playback starts.
                    if (playbackStateFinal == AudioService.PlaybackState.Playing) {
                        updateGotoMenuItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayButtons(false);
                    startBlink();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED".equals(action)) {
                final String file = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILE");

                // Only position changes for the shown file move the bar and label; the position is
                // also saved so it can be restored later.
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, seekPosition);
                    }
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // No UI change for now-playing text updates
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED".equals(action)) {
                final int trackIndex = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", -1);
                // When the service moves on, this screen follows to the new track unless it is
                // already showing it.
                if (trackIndex != currentTrackIndex) {
                    showTrack(trackIndex);
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR".equals(action)) {
                // Shown only while bound, since without the service the error cannot refer to what
                // is on screen.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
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
        return getString(R.string.Podcast28109_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected void setContentView() {
        super.setContentView(R.layout.audio_episode_main);
    }

    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the material argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28109_activity_title);

        // The controls layout is inflated into the stub; setInflatedId(-1), the value of
        // View.NO_ID, keeps the id defined inside the inflated layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        // Each control also gets a context menu, so a long press opens the download and playback
        // options built in onCreateContextMenu.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

        if (playlistId == -1) {
            playlistId = ResourceLookup.getId(this, "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28109");
        }

        // The shown track index is restored from the Track key written in onSaveInstanceState;
        // onStart then displays it once the playlist is fetched.
        if (savedInstanceState != null) {
            this.currentTrackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && this.currentTrackIndex != -1) {
                showTrack(this.currentTrackIndex);
            }
        }

        if (playlist != null && this.currentTrackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast28109_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The theme-based accent applies until onToolbarSwatchReady delivers a swatch color.
        applyToolbarColor(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist comes from the shared playlist manager. A saved index takes precedence over
        // the launch intent's TRACK_INDEX, and -1 in the intent shows nothing.
        if (playlist == null) {
            playlist = Podcast28109_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (currentTrackIndex != -1) {
                showTrack(currentTrackIndex);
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

        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is bound but not started here, so just opening the screen starts no
        // playback; BIND_AUTO_CREATE creates the service for the binding.
        if (!audioBound && !audioBindPending) {
            audioBindPending = true;
            Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and bound with BIND_IMPORTANT. If it is still bound from
        // before, the cache files are reloaded directly, because no new onServiceConnected will
        // come.
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast28109_cache.dat");
        }
        // Each receiver is registered only while its field is null; onStop unregisters it and sets
        // the field back to null, so each start has exactly one registration.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }
        // Runs after the binds are requested; if the service is not bound yet it does nothing, and
        // onServiceConnected repeats it later.
        updateSeekBar();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Read back in onCreate so the same track is shown after the activity is recreated.
        savedInstanceState.putInt("Track", currentTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * setIntent makes later getIntent calls see the new extras. A playlist from the manager
     * replaces the current one, and the track is shown only when TRACK_INDEX is present.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist intentPlaylist = Podcast28109_PlaylistManager.getCurrentPlaylist();
            if (intentPlaylist != null) {
                this.playlist = intentPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Here goto is visible when the service holds this playlist and its current index is set
        // and differs from the shown index; the local variable shadows the field, which is read
        // through this.
        if (gotoTrackMenuItem != null) {
            if (playlist == null || audioService == null) {
                gotoTrackMenuItem.setVisible(false);
            } else {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoTrackMenuItem.setVisible(currentPlaylist && currentTrackIndex != -1 && currentTrackIndex != this.currentTrackIndex);
            }
        }

        // Without downloads enabled, the cache service or a playlist, all download-related items
        // are hidden. Otherwise download needs a remote, uncached item that canDownload allows,
        // cancel needs it queued or downloading, and delete needs it cached.
        if (!downloadEnabled || audioCacheService == null || playlist == null) {
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(false);
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(false);
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(false);
            }
        } else {
            final String uriString = getCurrentFile();

            AudioItem item = playlist.getItem(currentTrackIndex);
            boolean canDownload = item != null && item.isRemote() && !audioCacheService.isCached(uriString);

            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(canDownload && this.canDownload(uriString));
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(canDownload && isQueuedOrDownloading(uriString));
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentFile()));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Remote items that are not cached get download, cancel and stream entries depending on
        // cache state; cached or non-remote items get plain play controls. Rewind appears once the
        // bar is past zero and delete once the file is cached.
        if (audioCacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null && item.isRemote() && !audioCacheService.isCached(file)) {
                if (downloadEnabled && canDownload(file)) {
                    addMenuItem(menu, AUDIO_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, AUDIO_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(file)) {
                    addMenuItem(menu, AUDIO_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                // Streaming is offered unless the file is already streaming, downloading,
                // downloaded, playing or paused, so it is not offered twice for audio already in
                // progress.
                boolean canStream = audioCacheService != null &&
                        !(audioCacheService.getStatus(file) == CacheItem.CacheState.STREAMING ||
                                audioCacheService.getStatus(file) == CacheItem.CacheState.DOWNLOADING ||
                                audioCacheService.getStatus(file) == CacheItem.CacheState.DOWNLOADED ||
                                audioCacheService.getStatus(file) == CacheItem.CacheState.PLAYING ||
                                audioCacheService.getStatus(file) == CacheItem.CacheState.PAUSED);
                if (canStream) {
                    addMenuItem(menu, AUDIO_PLAY_STREAM, R.string.audio_context_menu_stream);
                }
                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, AUDIO_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, AUDIO_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                // With no service isCurrentPlaying is false, so the play entry is always added and
                // the isPlaying call is never reached.
                if (audioService == null) {
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, AUDIO_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, AUDIO_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isCurrentPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, AUDIO_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, AUDIO_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, AUDIO_REWIND, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService != null && audioCacheService.isCached(getCurrentFile())) {
                addMenuItem(menu, AUDIO_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent serviceIntent;
        PlayerType playerType;
        // The play entries break out to the final return; the others return true directly, and
        // unknown ids go to the base class.
        switch (item.getItemId()) {
            case AUDIO_PLAY:
                play();
                break;

            case AUDIO_PLAY_STREAM:
                playerType = PlayerType.STREAM;
                // This entry streams regardless of the stored play-mode preference.
                play(playerType);
                break;

            case AUDIO_PAUSE:
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                return true;

            case AUDIO_STOP:
                if (isServicePlayingPlaylist()) {
                    serviceIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;

            // Seeks the service to 0 and clears the saved progress of the playlist's current item,
            // the one playing; the bar and label reset only when that item is also the one shown.
            case AUDIO_REWIND:
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            // The direct call needs the bound service; otherwise a DELETE intent with the URI
            // starts the cache service to do it.
            case AUDIO_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    serviceIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentFile());
                    startService(serviceIntent);
                }
                return true;

            case AUDIO_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFile(), false);
                } else {
                    serviceIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentFile());
                    serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;

            case AUDIO_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentTrackIndex);
                    if (currentItem != null) {
                        // A fresh request code keeps this PendingIntent from matching, and thus
                        // replacing, one built earlier for another track, because PendingIntent
                        // identity includes the request code. The cache service uses it to start
                        // playback after the download, directly or through the AUTOPLAY extras.
                        int requestCode = RequestCodes.next();
                        PendingIntent intent = Podcast28109.buildPlayPendingIntent(this,
                                playlist, currentTrackIndex, currentItem.title, requestCode);

                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFile(), false, true, intent);
                        } else {
                            serviceIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentFile());
                            serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY_INTENT", intent);
                            startService(serviceIntent);
                        }
                        break;
                    }
                }
                return true;

            case AUDIO_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        String title = getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // References are kept so updateMenuItems and onPrepareOptionsMenu can toggle these items
        // later; they stay null if the menu resource lacks them.
        gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);
        // Share is shown as an action with an icon only when sharing is enabled; otherwise the
        // item is removed from the menu.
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
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;

        switch (item.getItemId()) {
            // Shows the playlist's current track, with a toast when there is no playlist or it has
            // no current index.
            case R.id.goto_current_track:
                int message = R.string.error_no_playlist;
                boolean error = true;
                if (playlist != null) {
                    message = R.string.no_current_track;
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        error = false;
                        showTrack(currentTrackIndex);
                    }
                }
                if (error) {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFile(), false);
                } else {
                    Intent serviceIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentFile());
                    serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;

            case R.id.stop:
                if (isServicePlayingPlaylist()) {
                    Intent serviceIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    Intent serviceIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentFile());
                    startService(serviceIntent);
                }
                return true;

            case R.id.rewind:
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case R.id.share:
                String shareText = "";
                String subText = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentTrackIndex);
                    if (currentItem != null) {
                        String title = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String publicationDate = currentItem.date;

                        boolean haveArtist = false,
                                haveAlbum = false,
                                haveDate = false;
                        if (artist != null && artist.length() > 0) {
                            haveArtist = true;
                        }
                        if (album != null && album.length() > 0) {
                            haveAlbum = true;
                        }
                        if (publicationDate != null && publicationDate.length() > 0) {
                            haveDate = true;
                        }

                        // Extra details go in parentheses after the title: artist, then album,
                        // then a formatted date, comma-separated; with only an album or only a
                        // date that part stands alone. For example, title Ep 5 with artist A and
                        // no album or date gives Ep 5 (A), then a space and the item URI.
                        if (haveArtist || haveAlbum || haveDate) {
                            String details = title + " (";
                            if (haveArtist) {
                                details += artist;
                                if (haveAlbum) {
                                    details += ", " + album;
                                }

                                if (haveDate) {
                                    Date date = DateParser.parse(publicationDate);
                                    if (date != null) {
                                        details += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveAlbum) {
                                details += album;

                                if (haveDate) {
                                    Date date = DateParser.parse(publicationDate);
                                    if (date != null) {
                                        details += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveDate) {
                                Date date = DateParser.parse(publicationDate);
                                if (date != null) {
                                    details += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = details + ")";
                        }
                        shareText = title + " " + currentItem.uri;
                    }
                    subText = shareText;
                }
                // The text goes through the listening_to format and is sent as plain text to
                // whatever app the user picks.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subText));
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
        }
        // Only share and preferences set an intent; the other handled items return earlier, and
        // unhandled ids fall through to the base class.
        if (intent != null) {
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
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
    public void onStop() {
        super.onStop();
        // The cache is saved before the reference is cleared below, so the save gets the live
        // service.
        AudioCacheService.startSaveCache(this, audioCacheService);
        // Stops the blink timer and leaves the time label visible while the screen is off.
        startBlink();
        // Unbinding only when bound or pending matches each bindService call from onStart or
        // startAndBindService; the flags are reset so the next onStart binds again.
        if (audioBound || audioBindPending) {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBindPending = false;
            audioService = null;
        }
        if (cacheBound || cacheBindPending) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }
        // Receivers are unregistered and their fields nulled so onStart registers fresh ones.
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
        // Cached views are dropped and looked up again on next use.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The activity finishes before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again into the same container used in onCreate.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int textColor) {
        // A vibrant value of -1 means no swatch color, so both backgrounds keep their colors;
        // textColor is passed on, where -1 selects the theme's toolbar text color.
        if (vibrant != -1) {
            toolbarColor = vibrant;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = (LinearLayout)findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }
}
