/*
 * Shows one episode of a podcast playlist with play and pause buttons, a seek bar, time labels, a
 * status line and a download progress bar, and drives two bound services: an audio player and a
 * download cache. onStart picks up the shared playlist, shows the track chosen by saved state or
 * the TRACK_INDEX extra, binds both services and registers three local broadcast receivers; onStop
 * saves the cache, unbinds and unregisters them all. The service connections reconcile this
 * screen's playlist with the player's, and the receivers update the UI only for events about the
 * track at trackIndex. showTrack is the central refresh for a track index, and the options and
 * context menus send play, pause, stop, rewind, download, cancel and delete requests either
 * straight to a bound service or as start-service intents when no binding exists.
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

public class Podcast28115_Episode extends AndromoActivity
{
    // ========================================================================
    // Instance Members
    // ========================================================================
    // Play mode (or preferred mode, if multiple available)
    private PlayerType playMode = PlayerType.STREAM;

    // Content
    private Playlist playlist;
    /**
     * Resource id used only to build the podcast name in showTrack; -1 means not yet resolved, and
     * onCreate looks it up by name the first time.
     */
    int episodeId = -1;
    /**
     * Index into the playlist of the episode on screen, or -1 before showTrack has accepted an
     * index that has an item. Nearly every "is this my track" test compares it with the playlist's
     * current index or the player's currentTrackIndex, and it survives recreation under the
     * "Track" key.
     */
    private int trackIndex = -1;

    /**
     * When false, onCreateOptionsMenu removes the Share item; when true it pins Share to the
     * toolbar with a share icon.
     */
    private boolean shareEnabled = false;

    // Services
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection and cleared on disconnect and in onStop. Download, delete and
     * progress actions call it directly when it is set and otherwise fall back to start-service
     * intents or do nothing.
     */
    private AudioCacheService cacheService;
    /**
     * Non-null exactly while registered: onStart registers it only when null, and onStop
     * unregisters it and sets it back to null, so a second onStart never registers a duplicate.
     */
    private FileDownloaderReceiver fileDownloadReceiver;

    // Handler and blinking state
    private final Handler handler = new Handler();
    /**
     * Flipped on every blink tick; the label's visibility is taken from the value before the flip,
     * so consecutive ticks alternate between visible and invisible.
     */
    private boolean blinkVisible;

    // Receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Follows the same register-in-onStart, null-in-onStop rule as the other two receivers.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    // Menu items
    private MenuItem gotoTrackMenuItem;
    /**
     * The four menu items below are captured in onCreateOptionsMenu and stay null until the menu
     * exists, which is why every visibility update checks them for null first.
     */
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;

    // Cached views
    private SeekBar seekBar;
    /**
     * Views below are looked up lazily by the setters and getters that use them; onStop sets
     * statusText and seekBar back to null so they are looked up again after the next start.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ProgressBar downloadProgressBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    // Broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Colors
    private int toolbarColor;
    /**
     * Color applied to the buttons and text labels; replaced by applyTintColor with either a theme
     * text color or the color passed in.
     */
    private int tintColor = 0xdfffffff;

    // Parent activity authorization
    private static ParentChecker parentChecker = new ParentChecker();

    // Feature flags
    private static boolean downloadEnabled;

    // Click listeners
    private PlayClickListener playListener = new PlayClickListener();
    /**
     * buttonsView switches between this listener and playListener in updatePlayPauseButtons, so a
     * tap on the button area pauses while playing and plays otherwise.
     */
    private PauseClickListener pauseListener = new PauseClickListener();

    // Connection state
    private boolean audioServiceBound;
    /**
     * True only between onServiceConnected (with a live service) and onServiceDisconnected or
     * onStop.
     */
    private boolean cacheServiceBound;
    /**
     * Set just before bindService so onStart does not bind a second time while the first
     * connection is still pending; onStop unbinds when either this or audioServiceBound is set and
     * then clears both.
     */
    private boolean audioBindRequested;
    /**
     * Same role as audioBindRequested, for the cache service binding.
     */
    private boolean cacheBindRequested;

    // ========================================================================
    // Service Connections
    // ========================================================================
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs when the audio binding completes. With a playlist of its own, the screen hands that
        // playlist to the player when the player has none, an empty one, or a different one that
        // is not preparing, playing or paused; if both describe the same playlist the screen
        // switches to the player's instance instead. Without its own playlist, it adopts the
        // player's list when that list is non-empty, uses player type 2 and was recorded for this
        // activity class, then shows the player's current track.
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder service) {
            // The binder only holds a reference to the service; when get() yields null the method
            // returns before marking the service bound, leaving audioService null.
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            if (audioService == null) {
                return;
            }

            audioServiceBound = true;

            // setupSeekBar does nothing while audioService is null, so it has to run after the
            // assignment above.
            setupSeekBar();

            if (playlist != null) {
                Playlist playerList = audioService.getPlaylist();

                if (playerList != null) {
                    if (playerList.size() == 0) {
                        // The value 2 written to playerType is the same one onStart sends as
                        // PLAYER_TYPE and that AudioServiceReceiver requires before treating a
                        // state broadcast as belonging to this screen.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    else if (playlist.isSamePlaylist(playerList)) {
                        // Switching to the player's instance keeps getCurrentIndex and
                        // playbackState in step with what the player is actually doing, so later
                        // index comparisons see its live values.
                        playlist = playerList;
                    }
                    else if ((playerList.playbackState != AudioService.PlaybackState.Preparing) &&
                            (playerList.playbackState != AudioService.PlaybackState.Playing) &&
                            (playerList.playbackState != AudioService.PlaybackState.Paused)) {
                        // A different playlist that is idle is replaced; a different playlist that
                        // is preparing, playing or paused is left alone, so a running episode from
                        // another list is not interrupted by opening this screen.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu so onPrepareOptionsMenu can evaluate the Goto and
                // download items now that audioService is known.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // When the playlist's current index is the shown track and the player is
                    // paused on that same item, the blink timer is stopped rather than left
                    // running on the time label.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.state == AudioService.PlaybackState.Paused) {
                            AudioItem currentItem = playlist.getCurrentItem();

                            if (currentItem != null) {
                                AudioItem serviceItem = audioService.getCurrentItem();

                                if (currentItem.isSameAs(serviceItem)) {
                                    stopBlinking();
                                }
                            }
                        }
                    }
                }
            }
            else {
                Playlist playerList = audioService.getPlaylist();

                if (playerList != null) {
                    if ((playerList.size() > 0) &&
                            (audioService.getPlayerType() == 2)) {
                        // The class name is matched either exactly or by containing the simple
                        // name the player recorded, so a list started from this episode screen is
                        // picked up again when the screen is reopened without a playlist.
                        String hostActivityClassName =
                                Podcast28115_Episode.this.getClass().getName();

                        if (hostActivityClassName.equals(playerList.activityClassName) ||
                                hostActivityClassName.contains(playerList.activitySimpleName)) {
                            playlist = playerList;
                            // showTrack repaints title, date, seek bar and menus for the player's
                            // current index.
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the bound flag and the reference are cleared; audioBindRequested stays set, so
            // onStart does not request another binding until onStop has unbound and reset it.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Runs when the cache binding completes: points the service at its save file, merges the
        // per-podcast cache file, and if a playlist is already loaded shows the shown track's
        // cache status and saved position. The saved position is skipped when the player holds
        // this playlist on this track, because the player's live position is shown instead.
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            // Marked bound even if get() returned null; the null check below then skips all setup.
            cacheServiceBound = true;

            if (cacheService != null) {
                // Tell service where to save the cache, load it
                cacheService.setCurrentFile("audio_cache.dat");
                // Loading produces a LOADED broadcast; AudioCacheServiceReceiver reacts to either
                // of these two file names by refreshing the menu.
                cacheService.loadAndMerge("Podcast28115_cache.dat");

                // Have we already got a playlist?
                if (playlist != null) {
                    // Yes, get the current audio item
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        // Update cache status
                        updateCacheStatus(audioItem.uri);

                        // Playing this item?
                        boolean playing = false;

                        if (audioService != null) {
                            Playlist serviceList = audioService.getPlaylist();

                            if (playlist.isSamePlaylist(serviceList))
                            {
                                // Only the playlist identity and track index are compared, not
                                // whether audio is running, so a paused player on this track also
                                // counts as playing here.
                                if (audioService.currentTrackIndex == trackIndex)
                                {
                                    playing = true;
                                }
                            }
                        }

                        // Restoring only when the player is elsewhere avoids overwriting a live
                        // position on the seek bar with an older stored one.
                        if (!playing) {
                            // No, restore saved progress, if any
                            restoreSavedProgress(audioItem.uri);
                        }
                    }

                    // Update other UI elements
                    updateOptionsMenu();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // The cache flags mirror the audio ones: cacheBindRequested stays set until onStop.
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Toggles the visibility of the current time text.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Toggles the time label each time the BlinkTimer fires; it does nothing while
        // currentTimeText has not been looked up yet.
        @Override
        public void run() {
            if (currentTimeText != null) {
                // Toggle visibility
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates time elapsed display.
     */
    private Runnable progressUpdater = new Runnable() {
        // Refreshes the seek bar and elapsed time only while the player is playing or paused on
        // this playlist and this track, then reposts itself after 1000 ms only while the player is
        // still playing. Pausing or stopping therefore ends the loop, setupSeekBar starts it
        // again, and a null seekBar after onStop makes a pending run return at once.
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        // Are we still playing this track?
                        boolean isPlaylistPlaying = false;

                        if (playlist != null) {
                            isPlaylistPlaying =
                                    playlist.isSamePlaylist(audioService.getPlaylist());
                        }

                        // Both conditions are needed: the same index in a different playlist is a
                        // different episode.
                        boolean isTrackPlaying = isPlaylistPlaying &&
                                audioService.currentTrackIndex == trackIndex;

                        // If we are still playing this file...
                        if (isTrackPlaying) {
                            // ... then show updated position on the screen
                            int position = audioService.getPosition();

                            // A position of zero or below is shown as 0 with the text "0:00"
                            // rather than being formatted.
                            if (position > 0) {
                                seekBar.setProgress(position);
                                setCurrentTimeText(TimeFormatter.formatMillis(position));
                            }
                            else {
                                // Set progress to zero, and show zero playback time
                                seekBar.setProgress(0);
                                setCurrentTimeText("0:00");
                            }
                        }

                        // Check whether we are still playing
                        if (audioService.isPlaying()) {
                            // Schedule new progress updater
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        }
    };

    // ========================================================================
    // Inner Classes
    // ========================================================================

    final class PlayClickListener implements View.OnClickListener {
        /**
         * Plays the shown track with playMode, which onStart refreshes from the podcast
         * preferences each time the screen starts.
         */
        @Override
        public final void onClick(final View v) {
            playWithMode(playMode);

            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only when the player is on this playlist and track; pausePlayback ignores the tap
     * otherwise.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(final View v) {
            pausePlayback();
        }
    }

    /**
     * Handles cache service broadcasts. Apart from LOADED, every branch reads a URI extra, skips
     * it when missing or empty, and acts only when it equals getCurrentUri(), so events for other
     * episodes never touch the status line or menu.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The constant-first equals calls below are false for a null action rather than
            // throwing.
            final String action = intent.getAction();

            if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED".equals(action)) {
                // Cache file loaded, is it the merged file?
                String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");

                if (filename != null) {
                    // Only the shared cache file and this podcast's own cache file trigger a menu
                    // refresh; loads of other podcasts' files are ignored.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast28115_cache.dat")) {
                        // Yes, update menu
                        updateOptionsMenu();
                    }
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Download is starting
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");

                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        // Is it the current track?
                        String currentUri = getCurrentUri();

                        // A starting download may change which of Download, Cancel and Delete
                        // should be visible.
                        if (fromUri.equals(currentUri)) {
                            updateOptionsMenu();
                        }
                    }
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Download completed, is it for the current track?
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");

                // Covers both a finished download and a request for a file that was already
                // cached; both end in the DOWNLOADED state for the shown track.
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        // Is it the current track?
                        String currentUri = getCurrentUri();

                        if (fromUri.equals(currentUri)) {
                            hideDownloadProgress();
                            updateOptionsMenu();
                            setStatus(CacheItem.CacheState.DOWNLOADED);

                            // Save playback position together with the new status
                            if (cacheService != null && playlist != null) {
                                // Get playback position
                                int progress = -1;

                                // isPlayingThisTrack is true only when audioService is non-null,
                                // so getPosition cannot be called on a missing service here.
                                if (isPlayingThisTrack()) {
                                    progress = audioService.getPosition();
                                }

                                // -1 stands for a service not on this track. In that case only the
                                // DOWNLOADED status is stored, without a position.
                                if (progress != -1) {
                                    // Storing the position with the new status keeps the listening
                                    // point attached to the cache entry, so a later play of the
                                    // downloaded file can seek to it.
                                    cacheService.setProgressWithStatus(
                                            fromUri,
                                            progress,
                                            CacheItem.CacheState.DOWNLOADED);
                                }
                                else {
                                    cacheService.setStatus(
                                            fromUri,
                                            CacheItem.CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED".equals(action)) {
                // Downloaded file deleted
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");

                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        // Is it the current track?
                        String currentUri = getCurrentUri();

                        if (fromUri.equals(currentUri)) {
                            // The deleted message stays for 4500 ms before the delayed task
                            // replaces it with the real status.
                            setStatusText(context.getString(R.string.status_deleted));

                            // Leave 'deleted' message on the screen for a few seconds before
                            // displaying previous status
                            if (handler != null) {
                                // When the task runs it prefers the player's state (PLAYING or
                                // PAUSED) and otherwise the cache status of whatever track is
                                // shown at that moment, which may differ from the one deleted if
                                // the user switched tracks meanwhile.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (audioService != null) {
                                            // Is the audio service playing?
                                            if (audioService.isPlaying()) {
                                                setStatus(CacheItem.CacheState.PLAYING);
                                            }
                                            else if (audioService.isPaused()) {
                                                setStatus(CacheItem.CacheState.PAUSED);
                                            }
                                            else {
                                                if (cacheService != null) {
                                                    // Show download status
                                                    setStatus(cacheService.getStatus(getCurrentUri()));
                                                }
                                            }
                                        }
                                        else {
                                            if (cacheService != null) {
                                                // Show download status
                                                setStatus(cacheService.getStatus(getCurrentUri()));
                                            }
                                        }

                                        // Delete should disappear and Download reappear once the
                                        // file is gone, so the menu is refreshed after the status.
                                        updateOptionsMenu();
                                    }
                                },
                                4500);
                            }

                            // The toast is shown at once, independent of the delayed status
                            // restore.
                            Toast.makeText(
                                    Podcast28115_Episode.this,
                                    context.getString(R.string.downloaded_file_deleted),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Download was cancelled, is it for the current track?
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");

                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        // Is it the current track?
                        String currentUri = getCurrentUri();

                        if (fromUri.equals(currentUri)) {
                            // Status and menu are refreshed together so Download can show again
                            // after a cancel.
                            setStatus(CacheItem.CacheState.CANCELLED);
                            updateOptionsMenu();
                        }
                    }
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR".equals(action)) {
                // Error occurred, is it for the current track?
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");

                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        // Is it the current track?
                        String currentUri = getCurrentUri();

                        if (fromUri.equals(currentUri)) {
                            String errorMessage =
                                    intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");

                            // A non-empty message from the service is formatted into the
                            // error_message string; otherwise the generic ERROR label is shown.
                            if (errorMessage != null && errorMessage.length() > 0) {
                                setStatusText(context.getString(R.string.error_message,
                                                                errorMessage));
                            }
                            else {
                                // Display generic 'error' message
                                setStatus(CacheItem.CacheState.ERROR);
                            }

                            updateOptionsMenu();
                        }
                    }
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Cache file status changed, is it for the current track?
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILE");

                // This action carries the URI under the FILE extra rather than FROM_URI, unlike
                // the other cache broadcasts.
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        // Is it the current track?
                        String currentUri = getCurrentUri();

                        if (fromUri.equals(currentUri)) {
                            // Yes, update status
                            String statusString = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATUS");

                            if (statusString != null) {
                                // valueOf throws IllegalArgumentException when the string is not
                                // the exact name of a CacheState constant.
                                CacheItem.CacheState status =
                                        CacheItem.CacheState.valueOf(statusString);
                                setStatus(status);
                                updateOptionsMenu();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts for the shown track: PROGRESS updates the text and bar,
     * CANCELLED and ERROR set the status and hide the bar, and each ends with a menu refresh.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Downloading status
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");

                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        // Is it for the current track?
                        String currentUri = getCurrentUri();

                        if (fromUri.equals(currentUri)) {
                            // Yes
                            long progress = intent.getLongExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PROGRESS_BYTES", 0);
                            // Both extras default to 0 when absent; a total of 0 is taken as an
                            // unknown size and handled by the else branch.
                            long total = intent.getLongExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TOTAL_BYTES", 0);

                            if (total > 0) {
                                setStatusText(TimeFormatter.formatProgress(
                                                    context,
                                                    progress,
                                                    total,
                                                    context.getString(R.string.downloading_x_of_y_bytesize)));

                                // Scale numbers to fit into integer range
                                int scaledProgress = TimeFormatter.toProgressUnits(progress);
                                // toProgressUnits scales both values by the same rule so the long
                                // byte counts fit the bar's int range.
                                int scaledTotal = TimeFormatter.toProgressUnits(total);

                                if (downloadProgressBar == null) {
                                    // Looked up here as well as in hideDownloadProgress because a
                                    // PROGRESS broadcast can arrive before either has run.
                                    downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                                }

                                if (downloadProgressBar != null) {
                                    downloadProgressBar.setMax(scaledTotal);
                                    downloadProgressBar.setProgress(scaledProgress);
                                    // The bar hides itself once progress reaches the total: 5 of
                                    // 10 units keeps it visible, 10 of 10 sets it to GONE.
                                    downloadProgressBar.setVisibility(
                                            scaledProgress < scaledTotal ?
                                            View.VISIBLE : View.GONE);
                                }
                            }
                            else {
                                // With an unknown total only the byte count so far can be shown,
                                // and the bar is left untouched.
                                setStatusText(
                                        TimeFormatter.formatProgress(
                                                context,
                                                progress,
                                                context.getString(R.string.downloading_x_bytesize)));
                            }

                            // Progress updates also refresh the menu so Cancel appears while a
                            // download runs.
                            updateOptionsMenu();
                        }
                    }
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Download was cancelled, is it for the current track?
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");

                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        // Is it the current track?
                        String currentUri = getCurrentUri();

                        if (fromUri.equals(currentUri)) {
                            // Unlike the cache service's CANCELLED branch, this one also hides the
                            // progress bar.
                            setStatus(CacheItem.CacheState.CANCELLED);

                            hideDownloadProgress();

                            updateOptionsMenu();
                        }
                    }
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.ERROR".equals(action)) {
                // Error occurred, is it for the current track?
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");

                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        // Is it the current track?
                        String currentUri = getCurrentUri();

                        if (fromUri.equals(currentUri)) {
                            String errorMessage =
                                intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");

                            if (errorMessage != null && errorMessage.length() > 0) {
                                setStatusText(context.getString(R.string.error_message,
                                        errorMessage));
                            }
                            else {
                                // Display generic 'error' message
                                setStatus(CacheItem.CacheState.ERROR);
                            }

                            // An error ends the download, so the bar is hidden whichever message
                            // was chosen.
                            hideDownloadProgress();

                            updateOptionsMenu();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles player broadcasts: STATE_CHANGED updates buttons and status, POSITION_CHANGED moves
     * the seek bar and saves progress, TRACK_CHANGED shows the new track, and ERROR marks the
     * status as failed.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATE");
                // A missing PLAYER_TYPE reads as 0, so only intents carrying 2 can mark the state
                // as belonging to this screen.
                int playerType = intent.getIntExtra(
                        "com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE",
                        0);
                AudioItem stateItem = intent.getParcelableExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.CURRENT_ITEM");
                // Active only when the player type is 2, a playlist and a state item exist, the
                // playlist's current index is the shown track and the broadcast item matches the
                // playlist's current item; any other state change resets this screen to its idle
                // look.
                boolean active = false;

                // Is it the current playlist?
                if (playerType == 2) {
                    if (playlist != null) {
                        if (stateItem != null) {
                            // Is it is the same playlist?
                            if (playlist.getCurrentIndex() == trackIndex) {
                                // Is it the current item?
                                AudioItem audioItem = playlist.getCurrentItem();

                                if (stateItem.isSameAs(audioItem)) {
                                    active = true;
                                }
                            }
                        }
                    }
                }

                if (active) {
                    // valueOf throws when stateString is null or not the name of a PlaybackState
                    // constant.
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(stateString));

                    // Is playing?
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                        // When playback starts the Goto item may need to appear or disappear,
                        // since the player's track may now differ from the shown one.
                        updateGotoMenu();
                    }
                }
                else {
                    // Seek bar and time go to zero, Play is shown and the time label blinks,
                    // marking this track as not playing.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED".equals(action)) {
                final String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILE");

                // isCurrentFile rejects null and empty names, so a broadcast without FILE does
                // nothing.
                if (isCurrentFile(filename)) {
                    final int position = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_POSITION", 0);

                    // getSeekBar looks the view up again if onStop cleared it, so the seekBar
                    // field used below is non-null here.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }

                    // Saving every reported position lets the seek bar show where listening
                    // stopped the next time this track is opened.
                    if (cacheService != null) {
                        // Save progress
                        cacheService.setProgress(filename, position);
                    }
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changed
                int trackIndex = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", -1);

                // The local trackIndex hides the field, so the outer instance reference is needed
                // to compare with the shown track; showTrack acts only when the playlist returns
                // an item for the new index.
                if (trackIndex != Podcast28115_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR".equals(action)) {
                // The error is shown only while bound to the player; the broadcast carries no
                // track, so it is not checked against the shown one.
                if (audioService != null) {
                    // Report playing error
                    setStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    // ========================================================================
    // Subclass Overrides
    // ========================================================================
    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title string is used for the toolbar in onCreate.
        return getString(R.string.Podcast28115_activity_title);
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
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Receives the palette color for the toolbar. A value of -1 means the palette color was not
     * different from the default, and in Java -1 equals 0xffffffff, so a titleTextColor of -1
     * makes applyTintColor fall back to the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor,
                                        final int titleTextColor) {
        // If color from palette is different from default toolbar color...
        if (toolbarColor != -1) {
            // ... then we can change content background color.

            // Save color
            this.toolbarColor = toolbarColor;

            // Both backgrounds are painted only when the palette supplied its own color; otherwise
            // their layout backgrounds stay as they are.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);

            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.toolbarColor);
            }
        }

        // Adjust text colors
        applyTintColor(titleTextColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returns false, declining custom window color handling in the base activity.
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        // Called by the base activity to supply the episode layout.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Inflates the playback controls, wires taps and long presses on the buttons, resolves
     * episodeId and reads any saved track index. The playlist field is only filled in onStart,
     * which runs after onCreate, so showing a restored trackIndex is left to onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28115_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            // The controls layout is swapped into the stub; with an inflated id of NO_ID the
            // inflated root keeps the id from its own layout.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);

            // After inflate the stub is removed from the view tree and replaced by the inflated
            // view.
            View controlsView = stub.inflate();

            // Did inflate succeed?
            if (controlsView == null) {
                // No, hide the stub
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            // The buttons come from the layout just inflated into the stub, so the lookup must
            // follow the inflation above.
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            // Registering for a context menu makes a long press on the button open
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (episodeId == -1) {
            // Resolved by resource name only once, since episodeId stays set afterwards.
            episodeId = ResourceLookup.getId(this, "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28115");
        }

        // If we are recreating the activity...
        if (savedInstanceState != null) {
            // ... then get track index from the saved instance state
            int savedTrackIndex = savedInstanceState.getInt("Track");

            // Bundle.getInt returns 0 when the key is missing, so a bundle without "Track" selects
            // the first track.
            trackIndex = savedTrackIndex;

            // If we have already loaded playlist...
            if (playlist != null) {
                if (trackIndex != -1) {
                    // Update UI for this track
                    showTrack(trackIndex);
                }
            }
        }

        // If playlist is loaded, and we don't know which track we are playing...
        if (playlist != null && trackIndex == -1) {
            final Intent intent = getIntent();

            if (intent != null) {
                // Extras specify track number to play
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                // Get the static playlist object
                playlist = Podcast28115_PlaylistManager.getCurrentPlaylist();

                // Show track info on the screen
                showTrack(index);
            }
        }

        // Loads the banner into the content ad container; onDelayedAdLoad does the same later.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply tint color
        applyTintColor(-1);
    }

    /**
     * Inflates the episode menu and keeps references to Goto, Download, Cancel and Delete so
     * updateOptionsMenu and updateGotoMenu can toggle them later; the base class's three-argument
     * onCreateOptionsMenu finishes the work.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Get menu inflater
        MenuInflater inflater = getMenuInflater();

        // Inflate menu
        inflater.inflate(R.menu.podcast_episode_options_menu,
                menu);

        // Get menu items
        gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);

        // Is share feature enabled?
        if (shareEnabled) {
            // Yes
            // - Get Share menu item
            MenuItem item = menu.findItem(R.id.share);

            // - Set icon
            if (item != null) {
                // Pinning Share to the toolbar with its own icon applies only when sharing is
                // enabled; otherwise the item is removed.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Disable Share from menu
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the options menu. Most cases act and return true at once; only Share and Preferences
     * build an intent and break out to the shared startActivity at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.stop: {
                // Stop is sent only when the player holds this playlist, so the Stop item cannot
                // halt a different list.
                if (isPlaylistActive()) {
                    intent = new Intent(
                            "com.welmebex.Anasheed_Mishari_Alafasy.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);

                    startService(intent);
                }

                return true;
            }

            case R.id.delete: {
                if (cacheService != null) {
                    // A bound cache service deletes directly; otherwise a DELETE intent starts the
                    // service with the URI as FROM_URI.
                    cacheService.deleteFile(getCurrentUri());
                }
                else {
                    intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI",
                            getCurrentUri());

                    startService(intent);
                }

                return true;
            }

            case R.id.rewind: {
                if (isPlaylistActive()) {
                    // Rewind seeks the player to 0 and stores 0 for the playlist's current item;
                    // the seek bar is reset only when that item is also the shown track.
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem item2 = playlist.getCurrentItem();

                        if (item2 != null) {
                            cacheService.setProgress(item2.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
            }

            case R.id.download: {
                if (cacheService != null) {
                    // Direct download with false as the second argument, the same flag value the
                    // fallback intent sends as AUTOPLAY.
                    cacheService.downloadFile(getCurrentUri(), false);
                }
                else {
                    intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);

                    startService(intent);
                }

                return true;
            }

            case R.id.cancel_download: {
                if (cacheService != null) {
                    // Cancel only works while bound; without a service there is no fallback
                    // intent.
                    cacheService.cancelDownload(getCurrentUri());
                }

                return true;
            }

            case R.id.goto_current_track: {
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();

                    // -1 means the playlist has no current track, which leads to the
                    // no_current_track toast.
                    if (currentTrack != -1) {
                        showTrack(currentTrack);

                        return true;
                    }

                    Toast.makeText(this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                return true;
            }

            case R.id.share: {
                // Builds the shared text as title, an optional bracket with artist, album and
                // date, then the item's URI. Example: title "Ep 5", artist "A", album "B" and a
                // parseable date give "Ep 5 (A, B, <short date>) <uri>"; with only an album it
                // becomes "Ep 5 (B) <uri>". Without a playlist the activity title is shared
                // instead.
                String specialMessage = "";
                String shareString = getTitle().toString();

                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);

                    if (item2 != null) {
                        specialMessage = item2.title;

                        String artist = item2.artist;
                        String album = item2.album;
                        String date = item2.date;
                        boolean haveArtist = artist != null && artist.length() > 0;
                        boolean haveAlbum = album != null && album.length() > 0;
                        boolean haveDate = date != null && date.length() > 0;

                        if (haveArtist || haveAlbum || haveDate) {
                            specialMessage += " (";

                            if (haveArtist) {
                                specialMessage += artist;

                                if (haveAlbum) {
                                    specialMessage += ", " + album;
                                }

                                if (haveDate) {
                                    // Only a date that DateParser can parse is added; an
                                    // unparseable date is left out of the text.
                                    Date date2 = DateParser.parse(date);

                                    if (date2 != null) {
                                        specialMessage += ", " +
                                                DateUtils.formatDateTime(this,
                                                        date2.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (haveAlbum) {
                                specialMessage += album;

                                if (haveDate) {
                                    Date date2 = DateParser.parse(date);

                                    if (date2 != null) {
                                        specialMessage += ", " +
                                                DateUtils.formatDateTime(this, date2.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (haveDate) {
                                Date date2 = DateParser.parse(date);

                                if (date2 != null) {
                                    specialMessage += DateUtils.formatDateTime(this,
                                            date2.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            specialMessage += ")";
                        }

                        specialMessage += " ";
                        specialMessage += item2.uri;
                    }

                    shareString = specialMessage;
                }

                // Sends plain text wrapped in the listening_to string to any app that accepts
                // ACTION_SEND.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                        getString(R.string.listening_to,
                                shareString));

                break;
            }

            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);

                break;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }

        // Reached only by the Share and Preferences cases, which are the only ones that break
        // instead of returning.
        startActivity(intent);

        return true;
    }

    /**
     * finish closes the screen explicitly before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        // When user presses Back button, close the activity
        finish();

        // Call superclass method to complete the operation
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The banner is loaded again when the base activity reports a delayed ad load.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(final Intent intent) {
        if (intent != null) {
            // Replacing the stored intent makes later getIntent calls, such as the one in onStart,
            // read the new TRACK_INDEX.
            setIntent(intent);

            // Use the current static playlist, if there is one
            Playlist staticPlaylist = Podcast28115_PlaylistManager.getCurrentPlaylist();

            // The shared playlist wins whenever it exists; otherwise the screen keeps the one it
            // had.
            if (staticPlaylist != null) {
                // Use new playlist
                playlist = staticPlaylist;
            }

            // New start track
            final int index = intent.getIntExtra("TRACK_INDEX", -1);

            // If we have track index, then show this track
            if (index != -1) {
                // Without a TRACK_INDEX extra the current track stays on screen.
                showTrack(index);
            }
        }
    }

    /**
     * Recomputes menu visibility each time the menu is prepared. Goto shows when the player holds
     * this playlist and its current index is set and differs from the shown track, for example
     * player on index 3 while index 5 is shown. Download, Cancel and Delete need downloads
     * enabled, a bound cache and a playlist, and are hidden otherwise.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the state of 'Goto current' menu item
        if (gotoTrackMenuItem != null) {
            if (playlist != null && audioService != null) {
                // Is the current playlist active?
                boolean isPlaylistActive =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                gotoTrackMenuItem.setVisible(
                        isPlaylistActive &&
                                currentIndex != -1 &&
                                currentIndex != trackIndex);
            }
            else {
                gotoTrackMenuItem.setVisible(false);
            }
        }

        // Update items related to downloads
        if (downloadEnabled && cacheService != null && playlist != null) {
            String currentUri = getCurrentUri();

            // Is this track downloadable?
            AudioItem item = playlist.getItem(trackIndex);
            boolean hasItem = (item != null);

            boolean isDownloadable = false;

            if (hasItem) {
                // Only remote items that are not yet cached count as downloadable.
                isDownloadable =
                        item.isRemote() &&
                                !cacheService.isCached(currentUri);
            }

            if (downloadMenuItem != null) {
                // Download also needs canDownload, which excludes queued, downloading, downloaded
                // and playing entries; Cancel shows for queued or downloading ones.
                downloadMenuItem.setVisible(isDownloadable && canDownload(currentUri));
            }

            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(isDownloadable &&
                        isQueuedOrDownloading(currentUri));
            }

            if (deleteMenuItem != null) {
                // Delete is offered only for a remote item whose file is in the cache.
                deleteMenuItem.setVisible(hasItem && item.isRemote() && cacheService.isCached(currentUri));
            }
        }
        else {
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(false);
            }

            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(false);
            }

            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Handles the context menu ids 11 to 19 that onCreateContextMenu adds. Cases that break
     * (download-and-play, stream, play) fall through to the analytics title call and return true;
     * the others return directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        // The fresh request code keeps the PendingIntent distinct, and the service
                        // can use it to start playback of this track once the download finishes.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast28115.createPlayPendingIntent(
                                this, playlist, trackIndex, audioItem.title, requestCode);

                        if (cacheService != null) {
                            // When bound, the download starts directly with the play intent
                            // attached, and break skips the fallback intent below.
                            cacheService.startDownload(getCurrentUri(), false, true, playIntent);

                            break;
                        }

                        // Start command
                        intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentUri());
                        // Without a binding the same request goes as an intent with AUTOPLAY true
                        // and the PendingIntent as AUTOPLAY_INTENT.
                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", true);
                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY_INTENT", playIntent);

                        // Start
                        startService(intent);

                        break;
                    }
                }

                // Reached only when there is no playlist or no item for the shown track, so
                // nothing is downloaded.
                return true;
            }

            case 12: {
                // Is cache service running?
                if (cacheService != null) {
                    // Yes, start download
                    cacheService.downloadFile(getCurrentUri(), false);

                    // The bound path returns here, skipping the fallback intent.
                    return true;
                }

                // No, tell service to start downloading
                intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);

                // Start
                startService(intent);

                return true;
            }

            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }

                return true;

            case 14:
                // Stream forces PlayerType.STREAM whatever the preferred mode is.
                playWithMode(PlayerType.STREAM);

                break;

            case 15:
                // Play uses the preferred mode read in onStart.
                playWithMode(playMode);

                break;

            case 16:
                // Pause is ignored unless the player is on this playlist and track.
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }

                return true;

            case 17:
                if (isPlaylistActive()) {
                    intent = new Intent(
                            "com.welmebex.Anasheed_Mishari_Alafasy.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);

                    startService(intent);
                }

                return true;

            case 18: {
                if (isPlaylistActive()) {
                    // Same rewind sequence as the options menu's Rewind item.
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem item2 = playlist.getCurrentItem();

                        if (item2 != null) {
                            cacheService.setProgress(item2.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
            }

            case 19:
                if (cacheService != null) {
                    // The bound path deletes directly and returns; otherwise a DELETE intent is
                    // sent.
                    cacheService.deleteFile(getCurrentUri());

                    return true;
                }

                intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI",
                        getCurrentUri());

                startService(intent);

                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Builds the long-press menu from the current state. A remote, uncached track gets download,
     * cancel, stream, pause and stop items as they apply; other tracks get play, pause and stop;
     * rewind and delete are added in both cases. Nothing is added until both the cache service and
     * a playlist are available.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        // Initialize menu
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Is cache service available?
        if (cacheService != null && playlist != null) {
            // Get the audio item for the current track
            AudioItem audioItem = playlist.getItem(trackIndex);

            // Remote and not yet cached selects the download-oriented set; a missing, local or
            // already cached item takes the else branch.
            if (audioItem != null && audioItem.isRemote() && !cacheService.isCached(getCurrentUri())) {
                // This track can be downloaded

                // Add download menu items
                if (downloadEnabled && canDownload(getCurrentUri())) {
                    // Download-and-play and plain download need downloads enabled and a status
                    // that canDownload accepts.
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Is streaming allowed for the current file?
                boolean streamIsAllowed = false;

                if (cacheService != null) {
                    String currentUri = getCurrentUri();
                    CacheItem.CacheState status = cacheService.getStatus(currentUri);

                    // Stream is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused.
                    streamIsAllowed = status != CacheItem.CacheState.STREAMING &&
                            status != CacheItem.CacheState.DOWNLOADING &&
                            status != CacheItem.CacheState.DOWNLOADED &&
                            status != CacheItem.CacheState.PLAYING &&
                            status != CacheItem.CacheState.PAUSED;
                }

                if (streamIsAllowed) {
                    // Yes, allow Stream
                    addMenuItemIfMissing(
                            menu,
                            14,
                            R.string.audio_context_menu_stream);
                }

                // Is this track playing?
                if (isPlayingThisTrack()) {
                    // isPlayingThisTrack is true only with a non-null audioService, so the
                    // isPlaying calls that follow it are guarded.
                    if (audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    }
                }

                if (isPlayingThisTrack()) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            else {
                // Does audio service exist?
                if (audioService != null) {
                    // Yes, is this track playing?
                    if (isPlayingThisTrack()) {
                        // For the shown track Play appears unless the player is running, Pause
                        // only while it is, and Stop while it is playing or paused.
                        if (!audioService.isPlaying()) {
                            addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                        }

                        if (audioService.isPlaying()) {
                            addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                        }

                        if (audioService.isPlaying() || audioService.isPaused()) {
                            addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                    else {
                        // The player is on another track or list, so only Play is offered.
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else {
                    // No, add play command
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        // With no audio service isPlayingThisTrack is false, so the condition is
                        // true and Play is always added without reaching isPlaying.
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                }
            }

            // Rewind is offered only when the seek bar shows a position above zero.
            if (seekBar != null) {
                if (seekBar.getProgress() > 0) {
                    // Allow rewind
                    addMenuItemIfMissing(
                            menu,
                            18,
                            R.string.audio_context_menu_rewind);
                }
            }

            // cacheService is known to be non-null here because the enclosing block requires it.
            if (cacheService.isCached(getCurrentUri())) {
                // Allow delete
                addMenuItemIfMissing(
                        menu,
                        19,
                        R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds an item in group 0 with order 0 only when no item with that id exists yet, so repeated
     * calls for the same id leave one entry.
     */
    private static void addMenuItemIfMissing(final ContextMenu menu, final int itemId, final int titleId) {
        MenuItem item = menu.findItem(itemId);

        if (item == null) {
            menu.add(0, itemId, 0, titleId);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The saved index is read back in onCreate and shown again in onStart.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // Save track index
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Sets up the screen each time it becomes visible: picks up the shared playlist, shows the
     * track from saved state or the intent, refreshes the preferred play mode, binds both
     * services, registers the three receivers and prepares the seek bar. Each step is guarded by a
     * flag or null check, so repeated starts do not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get the static playlist object
        if (playlist == null) {
            // An existing playlist is kept; the shared playlist is only used when the screen has
            // none yet.
            playlist = Podcast28115_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A trackIndex restored from saved state takes priority over the intent's TRACK_INDEX.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    // Extras specify track number to play
                    int index = intent.getIntExtra("TRACK_INDEX", -1);

                    if (index != -1) {
                        // Show track info
                        showTrack(index);
                    }
                }
            }
        }

        // Get the default play mode
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Establish audio connection
        if (!audioServiceBound && !audioBindRequested) {
            // Setting the flag before bindService stops a second request while the connection is
            // still pending.
            audioBindRequested = true;

            // Bind
            Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.START",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            // The player is told player type 2, the same value the receivers and connection check.
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE",
                    2);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Establish cache file connection
        if (!cacheServiceBound && !cacheBindRequested) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it, for example to finish a download.
            cacheBindRequested = true;

            // Start and bind
            Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);

            // Start service
            startService(intent);

            // Bind to service
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound) {
            // Initialize cache service object
            if (cacheService != null) {
                // Tell service where to save the cache
                cacheService.setCurrentFile("audio_cache.dat");

                // Load and merge items from the cache file
                cacheService.loadAndMerge("Podcast28115_cache.dat");
            }
        }

        // Start listening to audio service broadcasts
        if (audioReceiver == null) {
            // NOW_PLAYING_TEXT_CHANGED is part of the filter along with the four actions the
            // receiver branches on.
            IntentFilter filter = new IntentFilter(
                    "com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR");
            // Each filter also requires the default category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate receiver
            audioReceiver = new AudioServiceReceiver();

            // Register
            if (audioReceiver != null) {
                // Registration goes through LocalBroadcastManager, so only broadcasts sent inside
                // this app's process reach the receiver.
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Start listening to download result broadcast
        if (fileDownloadReceiver == null) {
            // Receives downloader broadcasts for the download progress bar and status text.
            IntentFilter filter = new IntentFilter(
                    "com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate receiver
            fileDownloadReceiver = new FileDownloaderReceiver();

            // Register
            if (fileDownloadReceiver != null) {
                broadcastManager.registerReceiver(fileDownloadReceiver, filter);
            }
        }

        // Start listening to cache service broadcasts
        if (cacheReceiver == null) {
            // Receives the cache service's load, download, status, delete, cancel and error
            // broadcasts.
            IntentFilter filter = new IntentFilter(
                    "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate receiver
            cacheReceiver = new AudioCacheServiceReceiver();

            // Register
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Initialize seek bar
        setupSeekBar();
    }

    /**
     * Saves the cache while cacheService is still set, then unbinds, unregisters and forgets
     * views, undoing onStart so the next start binds and registers again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save cache service data
        AudioCacheService.startSaveCache(this, cacheService);

        // Unbind from services
        if (audioServiceBound || audioBindRequested) {
            // Unbinding also when only a request is pending releases a binding that has not
            // connected yet.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Stop listening to audio service broadcasts
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Stop listening to file downloader broadcast
        if (fileDownloadReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }

        // Stop listening to cache service broadcasts
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Forget views
        statusText = null;
        // Clearing seekBar makes any progressUpdater run still queued return at once, since it
        // does nothing without a seek bar.
        seekBar = null;
    }

    // ========================================================================//
    // Private Methods
    // ========================================================================//
    private void applyTintColor(final int foregroundColor) {
        // Check for default color indication
        if (foregroundColor == 0xffffffff) {
            // Use color from the toolbar theme
            int statusBarColorAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            // A zero result from resolveAttribute leaves tintColor at its previous value; a
            // non-zero attribute gives the toolbar theme's text color.
            if (statusBarColorAttr != 0) {
                tintColor = ThemeUtils.getTextColor(this, statusBarColorAttr);
            }
        }
        else {
            // Any value other than the default marker, such as a palette title color, is used as
            // the tint directly.
            tintColor = foregroundColor;
        }

        // Play button
        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            // SRC_IN replaces the icon's colors with the tint while keeping its transparency.
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Current time
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(tintColor);
        }

        // Status text
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }

        // Total time
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(tintColor);
        }

        // Track text
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }

        // Date text
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    /**
     * Returns the cache state for the file, or defaultStatus when there is no cache service or the
     * state is NONE. Example: with no service, resolving with PLAYING yields PLAYING.
     */
    private CacheItem.CacheState resolveCacheStatus(
            final String filename,
            final CacheItem.CacheState defaultStatus) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;

        if (cacheService != null) {
            status = cacheService.getStatus(filename);
        }

        if (status == CacheItem.CacheState.NONE) {
            status = defaultStatus;
        }

        return status;
    }

    /**
     * Gets the SeekBar, resolving it from the activity layout if necessary.
     *
     * @return SeekBar object
     */
    private SeekBar getSeekBar() {
        // Looks the view up again after onStop has cleared the field.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Gets the cache status of the audio file with the specified URI.
     *
     * @return The cache state.
     */
    private CacheItem.CacheState getCacheStatus(final String uri) {
        // NONE when there is no cache service.
        CacheItem.CacheState status = CacheItem.CacheState.NONE;

        if (cacheService != null) {
            status = cacheService.getStatus(uri);
        }

        return status;
    }

    /**
     * Gets the URI of the audio file associated with the current track.
     *
     * @return URI of the current audio file.
     */
    private String getCurrentUri() {
        // Gives the URI of the item at trackIndex, or an empty string when no playlist or item
        // exists; callers compare broadcast URIs against it.
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                return audioItem.uri;
            }
        }

        return "";
    }

    /**
     * Gets the current position of the seek bar.
     *
     * @return Seek bar progress, or 0 if there is no seek bar.
     */
    private int getSeekProgress() {
        // getSeekBar fills the field, so seekBar is non-null inside this branch.
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * Tells whether the specified file can be downloaded.
     *
     * @return True if the file is not queued, downloading, downloaded or
     *         playing, false otherwise or if there is no cache service.
     */
    private boolean canDownload(final String fromUri) {
        boolean canDownload = false;

        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getStatus(fromUri);

            // Any state not listed here, including PAUSED or CANCELLED, allows a download.
            canDownload = status != CacheItem.CacheState.QUEUED &&
                    status != CacheItem.CacheState.DOWNLOADING &&
                    status != CacheItem.CacheState.DOWNLOADED &&
                    status != CacheItem.CacheState.PLAYING;
        }

        return canDownload;
    }

    /**
     * Tells whether the specified filename matches the current filename.
     *
     * @param filename
     *            Filename to compare against the current filename
     *
     * @return True if specified filename matches the current filename, false if
     *         not.
     */
    private boolean isCurrentFile(final String filename) {
        // Only a non-empty name equal to the shown track's URI counts as current.
        boolean result = false;

        if (filename != null) {
            if (filename.length() > 0) {
                if (filename.equals(getCurrentUri())) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Tells whether the specified file is queued, or is currently in downloading
     * state.
     *
     * @param fromUri
     *            URI of the file to check for downloading status.
     *
     * @return True if the file is queued or downloading, false if not.
     */
    private boolean isQueuedOrDownloading(final String fromUri) {
        boolean downloading = false;

        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getStatus(fromUri);

            // Used for Cancel items: true for a download waiting in the queue as well as one
            // running.
            downloading = status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING;
        }

        return downloading;
    }

    /**
     * Tells whether the specified file is being downloaded, or not.
     *
     * @param fromUri
     *            URI of the file to check for downloading status.
     *
     * @return True if the file is downloading, false if not.
     */
    private boolean isDownloading(final String fromUri) {
        boolean downloading = false;

        if (cacheService != null) {
            // Narrower than isQueuedOrDownloading: queued downloads return false.
            if (cacheService.getStatus(fromUri) ==
                    CacheItem.CacheState.DOWNLOADING) {
                downloading = true;
            }
        }

        return downloading;
    }

    /**
     * Tells whether the audio service holds this playlist.
     */
    private boolean isPlaylistActive() {
        boolean isPlaying = false;

        if (audioService != null) {
            if (playlist != null) {
                // Compares only the playlist, not the track; used to allow Stop and Rewind.
                isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }

        return isPlaying;
    }

    /**
     * Tells whether the playlist's current index is the shown track.
     */
    private boolean isOnCurrentTrack() {
        if (playlist != null) {
            // False without a playlist, which keeps the Goto item hidden through updateGotoMenu.
            return playlist.getCurrentIndex() == trackIndex;
        }

        return false;
    }

    /**
     * Gets whether the audio service is on this playlist and this track.
     */
    private boolean isPlayingThisTrack() {
        boolean isPlaying = false;

        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    // Both the playlist and the player's track index must match the shown track.
                    if (audioService.currentTrackIndex == trackIndex) {
                        isPlaying = true;
                    }
                }
            }
        }

        return isPlaying;
    }

    /**
     * Starts the blink timer and makes the current time text visible.
     */
    private void startBlinking() {
        // Does nothing until the time label has been looked up by setCurrentTimeText; otherwise it
        // starts the timer and shows the label first.
        if (blinkTimer == null || currentTimeText == null) {
            return;
        }

        blinkTimer.start();
        currentTimeText.setVisibility(View.VISIBLE);
    }

    /**
     * Stops the blink timer.
     */
    private void stopBlinking() {
        if (blinkTimer == null) {
            return;
        }

        // Stopping the timer leaves the label in whatever visibility the last tick set.
        blinkTimer.stop();
    }

    /**
     * Sets the status text with the specified message and shows it on the
     * screen.
     *
     * @param statusMsg
     *            Status message
     */
    private void setStatusText(final String statusMsg) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            // Writes raw text, such as formatted byte counts or error messages, instead of a
            // status label.
            statusText.setText(statusMsg);
        }
    }

    /**
     * Shows the label of the specified cache status, or clears the status text
     * for stopped and ready states.
     */
    private void setStatus(CacheItem.CacheState status) {
        // Do we have status text view?
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            // Stopped and ready states clear the line; every other state shows its own label.
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Updates "Download", "Cancel download" and "Delete" menu item visibility
     * based on current status.
     */
    private void updateOptionsMenu() {
        // Recomputes Download, Cancel and Delete visibility and calls supportInvalidateOptionsMenu
        // only when at least one item actually changed, so frequent broadcasts such as download
        // progress do not rebuild the menu each time.
        boolean menuInvalidated = false;

        if (cacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            boolean isCached = cacheService.isCached(currentUri);

            // Determine if this audioItem is downloadable at all, we don't want to show
            // Download option if item has already been cached
            AudioItem item = playlist.getItem(trackIndex);
            boolean hasItem = (item != null);
            boolean isDownloadable = false;

            if (hasItem) {
                isDownloadable = item.isRemote() && !isCached;
            }

            // If we have download and cancel download menu entries...
            if (downloadMenuItem != null) {
                // ... then enable/disable download menu item based on whether we can
                // download
                boolean visible = downloadMenuItem.isVisible();
                // Same Download rule as onPrepareOptionsMenu: remote, not cached and canDownload.
                boolean shouldBeVisible = isDownloadable && canDownload(currentUri);

                if (visible != shouldBeVisible) {
                    downloadMenuItem.setVisible(shouldBeVisible);
                    menuInvalidated = true;
                }
            }

            if (cancelDownloadMenuItem != null) {
                // Is this file downloading currently?
                boolean visible = cancelDownloadMenuItem.isVisible();
                // Cancel is shown here only while the download is running, not while it is queued.
                boolean shouldBeVisible = isDownloadable && isDownloading(currentUri);

                if (visible != shouldBeVisible) {
                    cancelDownloadMenuItem.setVisible(shouldBeVisible);
                    menuInvalidated = true;
                }
            }

            if (deleteMenuItem != null) {
                // Is this file cached?
                boolean visible = deleteMenuItem.isVisible();
                boolean shouldBeVisible = hasItem && item.isRemote() && isCached;

                if (visible != shouldBeVisible) {
                    deleteMenuItem.setVisible(shouldBeVisible);
                    menuInvalidated = true;
                }
            }
        }
        else {
            // Without a cache service or playlist every download item is hidden, invalidating only
            // for items that were visible.
            if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
                downloadMenuItem.setVisible(false);
                menuInvalidated = true;
            }

            if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
                cancelDownloadMenuItem.setVisible(false);
                menuInvalidated = true;
            }

            if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
                deleteMenuItem.setVisible(false);
                menuInvalidated = true;
            }
        }

        if (menuInvalidated) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Updates the state of the "Goto current" menu item.
     */
    private void updateGotoMenu() {
        // Shows Goto when the player holds this playlist, a track is shown and the playlist's
        // current index is a different track; the menu is rebuilt only when visibility changes.
        if (gotoTrackMenuItem != null) {
            boolean visible = gotoTrackMenuItem.isVisible();
            boolean shouldBeVisible =
                    audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistActive() &&
                    !isOnCurrentTrack();

            if (visible != shouldBeVisible) {
                gotoTrackMenuItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Updates UI to reflect the current track.
     *
     * @param trackIndex
     *            Track index
     */
    private void showTrack(int trackIndex) {
        // Fills the screen for the given index. An index with no item is ignored and trackIndex
        // keeps its old value; otherwise it sets the text views, cache status, saved progress and
        // duration, then refreshes the menus and buttons.
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                this.trackIndex = trackIndex;

                // Update title, date and description
                String title = audioItem.title;
                String description = audioItem.description;
                String date = audioItem.date;

                // If date is available...
                if (date != null && date.length() > 0) {
                    // ...then get relative date string
                    Date date2 = DateParser.parse(date);
                    Date nowDate = new Date();

                    if (date2 != null) {
                        // Shows a relative phrase with minute resolution, computed against the
                        // current time.
                        date = android.text.format.DateUtils
                            .getRelativeTimeSpanString(
                                date2.getTime(),
                                nowDate.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE |
                                DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        // We have date, but we couldn't parse it, so just show
                        // the string
                        date = audioItem.date;
                    }
                }
                else {
                    // No date to show
                    date = "";
                }

                // Set title on the screen
                TextView titleText = (TextView) findViewById(R.id.title_text);

                if (titleText != null) {
                    titleText.setText(title);
                }

                // Set "Track x of y" text on the screen
                TextView trackText = (TextView) findViewById(R.id.track_text);

                // The label is 1-based: index 0 of a 12-item playlist is passed as 1 and 12 to the
                // x_of_y string.
                if (this.trackIndex != -1) {
                    if (playlist != null) {
                        String text = getString(R.string.x_of_y,
                                Integer.valueOf(this.trackIndex + 1),
                                Integer.valueOf(playlist.size()));

                        if (trackText != null) {
                            trackText.setText(text);
                            trackText.setVisibility(View.VISIBLE);
                        }
                    }
                }
                else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                // Set date on the screen
                TextView dateText = (TextView) findViewById(R.id.date_text);

                if (date != null && date.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                // Set description on the screen
                TextView descText = (TextView) findViewById(R.id.description_text);

                if (descText != null) {
                    // A null description shows the no_description string instead.
                    descText.setText(
                            description != null ?
                            description : getString(R.string.no_description));
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = (View) findViewById(R.id.artist_line);
                TextView artistText2 = (TextView) findViewById(R.id.artist_text);

                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText2 != null) {
                        artistText2.setText("");
                        artistText2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText2 != null) {
                        artistText2.setVisibility(View.GONE);
                    }
                }


                // Update cache status
                updateCacheStatus(audioItem.uri);

                // Hide download progress
                if (getCacheStatus(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
                    // The progress bar is hidden unless this track's file is currently
                    // downloading, so a running download keeps its bar when the track is shown
                    // again.
                    hideDownloadProgress();
                }

                // Restore saved progress
                restoreSavedProgress(audioItem.uri);

                // Set duration on the screen
                int duration = audioItem.duration;

                // Item durations are in seconds while positions are in milliseconds, so 125
                // seconds gives a seek bar maximum of 125000.
                if (duration > 0) {
                    // Set total time's duration
                    setTotalTimeText(TimeFormatter.formatSeconds(duration));

                    // Set seek bar's duration
                    if (getSeekBar() != null) {
                        seekBar.setMax(duration * 1000);
                    }
                }

                // Update 'Goto' menu item visibility
                updateGotoMenu();

                // Update "Download", "Cancel download" and "Delete" menu item visibility
                updateOptionsMenu();

                // Update buttons
                syncPlaybackState();

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ResourceLookup.getName(this, episodeId)).append(")");
            }
        }
    }

    /**
     * Starts playing with the specified play mode.
     *
     * @param modeHint
     *            Hint for play mode
     */
    private void playWithMode(final PlayerType modeHint) {
        // Starts the shown track. Assets and live streams are sent straight to the player; a
        // remote file already in the cache is played from there; an uncached remote file is
        // streamed in STREAM mode, otherwise downloaded when canDownload allows. Every route saves
        // the seek bar position as progress first, and nothing happens without a playlist or a
        // valid track index.
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            // Handing over the playlist before the PLAY intent ensures the index sent in the
            // intent refers to this list.
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        // Get current audio item
        AudioItem item = playlist.getItem(trackIndex);

        if (item == null) {
            return;
        }

        // Assets and live streams skip the cache checks entirely.
        if (item.isAsset() || item.isLiveStream()) {
            Intent intent = new Intent(
                    "com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);

            // Playback starts from the seek bar position, and the same value is saved to the
            // cache.
            int seekProgress = getSeekProgress();
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekProgress);

            if (cacheService != null) {
                cacheService.setProgress(item.uri, seekProgress);
            }

            // Set status
            setStatus(CacheItem.CacheState.PLAYING);

            // Start playing
            startAudioService(intent);
        }
        else {
            // Items that are not remote stop here without playing.
            if (item.isLiveStream() || !item.isRemote()) {
                return;
            }

            // Get cache status of the item
            if (cacheService != null) {
                // A cached file is played by the player like any other track.
                if (cacheService.isCached(item.uri)) {
                    // Downloaded file, tell service to play the file
                    Intent intent = new Intent(
                            "com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);

                    int seekProgress = getSeekProgress();
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekProgress);

                    cacheService.setProgress(item.uri, seekProgress);

                    // Set status
                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                            && audioService.isStreaming()) {
                        // The status reads STREAMING if the player is still streaming this same
                        // file; otherwise PLAYING.
                        setStatus(CacheItem.CacheState.STREAMING);
                    }
                    else {
                        setStatus(CacheItem.CacheState.PLAYING);
                    }

                    // Start playing the file
                    startAudioService(intent);
                }
                else {
                    // Not downloaded, and not in the cache. Get current play mode
                    PlayerType mode = modeHint;

                    // When in streaming mode, tell AudioService to start streaming
                    if (mode == PlayerType.STREAM) {
                        // Streaming sends the same PLAY intent as the cached case, with this track
                        // and the seek bar position.
                        Intent intent = new Intent(
                                "com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY",
                                null,
                                getApplicationContext(),
                                AudioService.class);
                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);

                        int seekProgress = getSeekProgress();
                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekProgress);

                        cacheService.setProgress(item.uri, seekProgress);

                        // Set status
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                && audioService.isPlayingFromCache()) {
                            // If the player is already playing this file from the cache, the
                            // status reads PLAYING rather than STREAMING.
                            setStatus(CacheItem.CacheState.PLAYING);
                        }
                        else {
                            setStatus(CacheItem.CacheState.STREAMING);
                        }

                        // Start playing
                        startAudioService(intent);
                    }
                    else if (canDownload(item.uri)) {
                        // In a non-streaming mode the file is downloaded first, provided
                        // canDownload allows it.
                        String fromUri = item.uri;

                        // If it's valid, download the file
                        if (fromUri != null && fromUri.length() > 0) {
                            // Make sure external storage is available
                            if (StorageUtils.isExternalStorageWritable()) {
                                // The slider position is saved before the download so playback
                                // after it can resume there.
                                cacheService.setProgress(item.uri, getSeekProgress());

                                // Request download
                                if (!cacheService.downloadFile(fromUri, true)) {
                                    // downloadFile returning false means the request was not
                                    // accepted, and the user is told.
                                    Toast.makeText(
                                            this,
                                            R.string.error_unable_to_start_download,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(
                                        this,
                                        R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            else {
                // An uncached remote item cannot be played or downloaded without the cache
                // service, so only a toast is shown.
                Toast.makeText(this,
                               R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sets up seek bar.
     */
    private void setupSeekBar() {
        // Always looks the seek bar up again, then does nothing more until the audio service is
        // bound.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean isPlaylistPlaying = false;

            if (playlist != null) {
                isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            }

            boolean isTrackPlaying = isPlaylistPlaying &&
                    audioService.currentTrackIndex == trackIndex;

            // If this track/item is already playing...
            if (audioService.isPrepared() && isTrackPlaying) {
                // ... then display current progress
                seekBar.setMax(audioService.getDuration());

                // Get playback position, and show it in the UI
                int position = audioService.getPosition();

                // Set seek bar progress
                String currentPosition = "0:00";

                // With the player prepared on this track, the bar uses the player's duration and
                // position, both in milliseconds.
                if (position > 0) {
                    // Set bar position
                    seekBar.setProgress(position);

                    // Format current playback position for display
                    currentPosition = TimeFormatter.formatMillis(position);
                }
                else {
                    seekBar.setProgress(0);
                }

                // Display position to user
                setCurrentTimeText(currentPosition);

                // Set total duration
                int duration = audioService.getDuration();

                // A duration of zero or below is shown as "0:00".
                setTotalTimeText(
                        duration > 0 ?
                        TimeFormatter.formatMillis(duration) : "0:00");

                // Only a running player starts the update loop; a paused one shows a fixed
                // position.
                if (audioService.isPlaying()) {
                    // Set up progress updater
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                // ... then show saved progress, if any
                AudioItem item = null;

                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                if (cacheService != null && item != null) {
                    int progress = cacheService.getProgress(item.uri);

                    // Otherwise a positive saved position from the cache is shown; zero or a
                    // missing entry resets to 0.
                    if (progress > 0) {
                        // Display saved progress
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                    }
                    else {
                        // Set progress to zero, and show zero playback time
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else {
                    // Set to zero, since no progress info exists
                    seekBar.setProgress(0);
                }
            }

            // Subscribe to seek bar user interface change events
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {}

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {}

                // Reacts only to drags by the user. The player seeks only when it is on this
                // playlist and track, but the time label and saved progress are updated either
                // way, so a later play starts from the chosen point.
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress,
                                                    final boolean fromUser) {
                    // If user changed the position...
                    if (fromUser) {
                        // ... and audio service is initialized...
                        if (audioService != null) {
                            boolean isPlaylistPlaying = false;

                            if (playlist != null) {
                                isPlaylistPlaying =
                                        playlist.isSamePlaylist(audioService.getPlaylist());
                            }

                            boolean isTrackPlaying = isPlaylistPlaying &&
                                    audioService.currentTrackIndex == trackIndex;

                            // ... then update playback position
                            if (isTrackPlaying) {
                                audioService.seekTo(progress);
                            }

                            // Show current playback position
                            setCurrentTimeText(TimeFormatter.formatMillis(progress));

                            // Save progress
                            if (cacheService != null) {
                                cacheService.setProgress(getCurrentUri(), progress);
                            }
                        }
                    }
                }
            });

            // Update play and pause buttons visibility
            boolean playing = false;

            // Pause is shown only when the player is running this track; a player busy elsewhere
            // leaves Play visible.
            if (audioService.isPlaying()) {
                playing = isTrackPlaying;
            }

            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Sets the bar and time label to zero without touching saved progress.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Synchronizes the play/pause buttons with the current playback state.
     */
    private void syncPlaybackState() {
        // Brings buttons, blinking, seek bar and status in line with the player when a track is
        // shown. A player on another track or list shows Play with a blinking time; otherwise each
        // playback state has its own setup.
        if (audioService != null) {
            if (!isPlayingThisTrack()) {
                updatePlayPauseButtons(false);
                startBlinking();
                return;
            }

            // If we are playing...
            boolean playing = audioService.isPlaying();

            // ... then show Pause and hide Play button
            updatePlayPauseButtons(playing);

            // The state reported by the service decides the status line; buttons already follow
            // isPlaying above.
            AudioService.PlaybackState state = audioService.getPlaybackState();

            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                startBlinking();

                // The cache status wins when there is one, for example STREAMING; PLAYING is only
                // the fallback.
                CacheItem.CacheState status = resolveCacheStatus(
                        getCurrentUri(),
                        CacheItem.CacheState.PLAYING);

                setStatus(status);
            }
            else if (state == AudioService.PlaybackState.Paused) {
                stopBlinking();

                setStatus(CacheItem.CacheState.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped) {
                // After stopping, the bar is reset and then set to any positive saved position, so
                // the listening point stays visible.
                resetSeekBar();
                restoreSavedProgress(getCurrentUri());
                startBlinking();

                CacheItem.CacheState status = resolveCacheStatus(
                        getCurrentUri(),
                        CacheItem.CacheState.STOPPED);

                // Update related views
                setStatus(status);
            }
            else if (state == AudioService.PlaybackState.Preparing) {
                startBlinking();

                // Show 'buffering' text for downloadable items that are not cached
                if (playlist != null) {
                    // Buffering is shown only for remote items that are not cached, or when cache
                    // state cannot be checked.
                    AudioItem currentItem = playlist.getItem(trackIndex);

                    if (currentItem != null && currentItem.isRemote() &&
                            (cacheService == null || !cacheService.isCached(currentItem.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Updates buttons and status to reflect a playback state reported by the
     * audio service.
     *
     * @param state
     *            New playback state
     */
    private void onPlaybackStateChanged(final AudioService.PlaybackState state) {
        // Same per-state updates as syncPlaybackState, called from STATE_CHANGED after the
        // broadcast has been matched to this track; a stop resets the bar without reloading saved
        // progress.
        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

        if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            startBlinking();

            setStatus(resolveCacheStatus(
                    getCurrentUri(),
                    CacheItem.CacheState.PLAYING));
        }
        else if (state == AudioService.PlaybackState.Paused) {
            stopBlinking();

            setStatus(CacheItem.CacheState.PAUSED);
        }
        else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startBlinking();

            setStatus(resolveCacheStatus(
                    getCurrentUri(),
                    CacheItem.CacheState.STOPPED));
        }
        else if (state == AudioService.PlaybackState.Preparing) {
            startBlinking();

            // Show 'buffering' text for downloadable items that are not cached
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);

                if (currentItem != null && currentItem.isRemote() &&
                        (cacheService == null || !cacheService.isCached(currentItem.uri))) {
                    setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Updates the play and pause buttons and the click listener of the buttons
     * area.
     *
     * @param playing
     *            True if player is currently playing, false otherwise
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // Initialize button references
        if (playButton == null) {
            // The three views are looked up lazily in case this runs before onCreate has set them.
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        // Update the buttons based on current playing status
        if (buttonsView != null) {
            // Tapping anywhere in the button area does the same as the visible button.
            buttonsView.setOnClickListener(playing ? pauseListener
                    : playListener);
        }

        if (playButton != null) {
            // Exactly one of Play and Pause is visible at a time.
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Marks the current track as paused in the cache and tells the audio
     * service to pause, if this track is playing.
     */
    private void pausePlayback() {
        // Acts only when the player is on this playlist and track. The cache entry is marked
        // PAUSED before the PAUSE intent is sent.
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex) {
            if (cacheService != null) {
                // Report paused status to cache service
                cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
            }

            startService(new Intent(
                    "com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PAUSE",
                    null,
                    getApplicationContext(),
                    AudioService.class));
        }
    }

    /**
     * Restores saved audio progress, if one exists.
     *
     * @param uri
     *            URI of the audio item
     */
    private void restoreSavedProgress(final String uri) {
        // Only a positive saved position is applied; zero or no entry leaves the bar as it is.
        if (cacheService != null) {
            int progress = cacheService.getProgress(uri);

            // Is there a progress entry?
            if (progress > 0) {
                // Yes, restore
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }

    /**
     * Updates cache status for the specified audio item file.
     *
     * @param uri
     *            URI of the audio item
     */
    private void updateCacheStatus(final String uri) {
        // Without a cache service the status line is left unchanged.
        if (cacheService != null) {
            // Update status
            setStatus(cacheService.getStatus(uri));
        }
    }

    /**
     * Hides download progress meter.
     */
    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            // Looked up lazily, the same way the PROGRESS branch of the downloader receiver does.
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the text on the current time text view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            // The label is looked up lazily; startBlinking only works once this has happened.
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Sets the text on the total time text view.
     */
    private void setTotalTimeText(String text) {
        // Set on the time label
        if (totalTimeText == null) {
            // Looked up lazily, the same way as the current time label.
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Starts the audio service with the specified intent, and binds to it if
     * not bound yet.
     *
     * @param intent
     *            Intent to start the service with
     */
    private void startAudioService(final Intent intent) {
        // Starting the service first lets playback continue after this screen unbinds. If not yet
        // bound, a binding is requested and onServiceConnected later sets up the seek bar; if
        // already bound, no callback will come, so the seek bar is set up here.
        startService(intent);

        // Have we already bound to it?
        if (!audioServiceBound) {
            // No, request connection
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            setupSeekBar();
        }
    }
}
