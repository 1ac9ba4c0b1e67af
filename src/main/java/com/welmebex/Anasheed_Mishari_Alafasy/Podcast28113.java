/*
 * Shows a podcast track list and connects it to two bound services: a playback service that plays
 * a playlist and a cache service that downloads files and tracks their states. onStart binds both
 * services and registers four local broadcast receivers. onStop saves the playlist, cancels the
 * cache sync, unbinds and unregisters, so the service fields are null until the next connection.
 * The playlist field is shared by the receivers, the service connections, the cache sync task and
 * the menus, and playlist-manager broadcasts can replace it and hand it to the playback service.
 * Ringtone requests wait in pendingPermissionType and pendingTrackIndex through the write-settings
 * and storage permission steps, while track details are fetched behind a progress dialog and shown
 * in a details dialog whose text survives recreation.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Podcast list activity.
 */
public class Podcast28113 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Gates the download and download-and-play entries of the context menu for remote tracks that
     * are not yet cached. The stream, cancel, pause, stop and rewind entries do not depend on it.
     */
    private static boolean showDownloadOptions;

    /**
     * Starts at -1 as an unresolved marker. onCreate replaces it with ResourceLookup.getAppNameId,
     * and the share paths pass it to ResourceLookup.getAppName when no track text is available.
     */
    int themeColor = -1;

    /**
     * Re-read from PodcastPreferences.getDefaultPlayMode on each onStart, so a change made on the
     * preferences screen is picked up when the user returns to this list.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle. It is written to the saved state under StatusText and
     * re-applied in onCreate, so an error message shown as the title survives recreation.
     */
    private String statusText;
    /**
     * Created lazily by showToastMessage and then reused, so a second repeat-mode message replaces
     * the text of the same toast instead of creating another.
     */
    private Toast toast = null;

    @SuppressWarnings("FieldCanBeLocal")
    private int unusedFlagX = -536870913;
    @SuppressWarnings("FieldCanBeLocal")
    private int unusedFlagY = -536870913;

    /**
     * True when the resource arrays need the playlist manager to build the list. It decides
     * whether the playlist is loaded from and saved to the JSON file, whether onRestart reloads
     * and whether onStop saves. It is kept in the saved state and recomputed in onCreate only when
     * the manager is idle or on a fresh start.
     */
    private boolean playlistExpandable;
    /**
     * When set, setupAdapter or the service connection plays track 0 once both the playlist and
     * the service exist. autoPlayTrack takes precedence, and the flag is cleared after the attempt
     * so playback starts at most once.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a retained non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean ringtoneOptionEnabled = false;
    private boolean notificationOptionEnabled = false;
    private boolean alarmOptionEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Keeps the refresh item in the options menu. It is set whenever the playlist is expandable
     * and is carried across recreation in the saved state.
     */
    private boolean needRefreshAction;
    private boolean showShareAction = false;
    /**
     * Held so startRefreshProgress and stopRefreshProgress can swap its action view for a spinner.
     * It is null until the menu is built and stays null when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was requested while refreshMenuItem was still null;
     * onCreateOptionsMenu then calls startRefreshProgress once the item exists. It is saved as
     * StartProgressWhenActionReady so a rotation during expansion keeps the spinner.
     */
    private boolean progressActive;
    /**
     * Blink phase for the elapsed-time view. The blinker shows the view when this is true, hides
     * it when false, and flips the value after each run.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted here from track-info
     * callbacks run on the UI thread, where dialogs can be removed and shown.
     */
    private final Handler handler = new Handler();
    /**
     * The list shown by the adapter, shared by the receivers, both service connections, the cache
     * sync task and the menus. A playlist-manager broadcast can replace it wholesale, and so can
     * the service's own instance when the service connects already holding the same playlist.
     */
    private Playlist playlist;
    /**
     * Row to start when the activity was opened with the AutoPlayTrack extra; -1 means none.
     * setupAdapter or onServiceConnected, whichever first sees both the playlist and the service,
     * consumes the value and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Ringtone request waiting for a permission answer: a STORAGE_PERMISSION_* value and a row
     * index, both -1 when nothing is pending. Together they carry the request across the
     * write-settings screen and the runtime permission dialog.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Opens the episode screen for a tapped row and ignores negative indices. The intent carries
     * only the index, so the playlist is first published through the playlist manager's static
     * setter for the episode screen to pick up. The launch is wrapped in an ActivityLaunchAction
     * and handed to AdLoader.showInterstitial rather than started here.
     */
    @Override
    public final void onEpisodeClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast28113_Episode.class);
        // CLEAR_TOP brings forward an episode screen that is already in the back stack and closes
        // whatever sits above it, instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast28113_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    /**
     * Builds the long-press menu for one row. Each entry uses its action as the group id and the
     * row index as the item id, and onContextItemSelected reads both back. Remote tracks that are
     * not cached get download and stream entries driven by cache states. Local or cached tracks
     * get play controls driven by the playlist's own playback state, plus delete when a cached
     * file exists. Track info always comes last, and share follows when shareEnabled is set.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int groupPosition) {
        // With no playlist or an out-of-range row, the menu is left empty, without even the track
        // info entry.
        if (playlist == null || !playlist.isValidIndex(groupPosition)) {
            return;
        }
        AudioItem track = playlist.getItem(groupPosition);
        if (track != null) {
            menu.setHeaderTitle(track.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Without a bound cache service, only track info and, if enabled, share are offered.
        if (audioCacheService != null) {
            if (track != null && track.isRemote() && !track.isLocalFile()
                    && !audioCacheService.isCached(track.uri)) {
                if (showDownloadOptions) {
                    CacheItem.CacheState cacheState = audioCacheService.getStatus(track.uri);
                    // Download entries appear only while the cache has not queued, started,
                    // finished or begun playing the file. A NONE or STOPPED state therefore shows
                    // them, and a QUEUED one does not.
                    if (cacheState != CacheItem.CacheState.QUEUED &&
                            cacheState != CacheItem.CacheState.DOWNLOADING &&
                            cacheState != CacheItem.CacheState.DOWNLOADED &&
                            cacheState != CacheItem.CacheState.PLAYING) {
                        // Download-and-play is also withheld while the track is being streamed,
                        // but a plain download is still allowed.
                        if (audioCacheService.getStatus(track.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(CONTEXT_GROUP_DOWNLOAD_AND_PLAY, groupPosition, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(CONTEXT_GROUP_DOWNLOAD, groupPosition, 0, R.string.audio_context_menu_download);
                    }
                }
                if (audioCacheService.getStatus(track.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(CONTEXT_GROUP_CANCEL_DOWNLOAD, groupPosition, 0,
                            R.string.audio_context_menu_cancel_download);
                }
                // Stream is offered unless the file is streaming, downloading, downloaded or
                // playing. A QUEUED track can therefore still be streamed before its download
                // starts.
                CacheItem.CacheState cacheState = audioCacheService.getStatus(track.uri);
                if (cacheState != CacheItem.CacheState.STREAMING &&
                        cacheState != CacheItem.CacheState.DOWNLOADING &&
                        cacheState != CacheItem.CacheState.DOWNLOADED &&
                        cacheState != CacheItem.CacheState.PLAYING) {
                    menu.add(CONTEXT_GROUP_STREAM, groupPosition, 0, R.string.audio_context_menu_stream);
                }
                // A row counts as current only when the service holds this same playlist and the
                // row is that playlist's current index.
                boolean trackIsCurrent = audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
                boolean trackIsCurrentAndActive =
                        trackIsCurrent && playlist.isCurrentIndex(groupPosition);
                if (trackIsCurrentAndActive && audioService.isPlaying()) {
                    menu.add(CONTEXT_GROUP_PAUSE, groupPosition, 0, R.string.audio_context_menu_pause);
                }
                // Stop needs a playing or paused current row. Rewind then also needs a playback
                // position above zero, so a current row sitting at 0 gets no rewind entry.
                if (trackIsCurrentAndActive && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(CONTEXT_GROUP_STOP, groupPosition, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(CONTEXT_GROUP_REWIND, groupPosition, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(track.uri) > 0) {
                    menu.add(CONTEXT_GROUP_REWIND, groupPosition, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // Local or cached tracks read playlist.playbackState instead of querying the
                // service for playing or paused.
                boolean trackIsCurrent = audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
                boolean trackIsCurrentAndActive =
                        trackIsCurrent && playlist.isCurrentIndex(groupPosition);
                AudioService.PlaybackState state = playlist.playbackState;
                // Play is shown for every row except the current one while it is Playing. For
                // example, a current row that is Paused gets Play and Stop but not Pause.
                if (!trackIsCurrentAndActive || state != AudioService.PlaybackState.Playing) {
                    menu.add(CONTEXT_GROUP_PLAY,
                            groupPosition,
                            0,
                            R.string.audio_context_menu_play);
                }
                if (trackIsCurrentAndActive) {
                    // Pause covers Preparing as well as Playing, so a track that is still
                    // buffering can be paused from the menu.
                    if (state == AudioService.PlaybackState.Playing ||
                            state == AudioService.PlaybackState.Preparing) {
                        menu.add(CONTEXT_GROUP_PAUSE,
                                groupPosition,
                                0,
                                R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(CONTEXT_GROUP_STOP,
                                groupPosition,
                                0,
                                R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(CONTEXT_GROUP_REWIND,
                                groupPosition,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(track.uri) > 0) {
                    menu.add(CONTEXT_GROUP_REWIND,
                            groupPosition,
                            0,
                            R.string.audio_context_menu_rewind);
                }
                // Delete is offered only when the cache reports a stored file for this uri.
                if (track != null && audioCacheService.isCached(track.uri)) {
                    menu.add(CONTEXT_GROUP_DELETE_FILE,
                            groupPosition,
                            0,
                            R.string.audio_context_menu_delete);
                }
            }
        }
        menu.add(CONTEXT_GROUP_SHOW_TRACK_INFO, groupPosition, 0, R.string.audio_context_menu_track_info);
        if (shareEnabled) {
            menu.add(CONTEXT_GROUP_SHARE,
                    groupPosition,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Reacts to the playlist manager's results. LOADED and EXPANDED replace the playlist, re-apply
     * this screen's repeat and play order, sync it with the service, rebuild the adapter and
     * refresh the options menu. LOADED also saves the file back, and EXPANDED stops the refresh
     * spinner. NOT_LOADED falls back to expanding from the resource arrays. An ERROR whose status
     * extra is ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28113.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, because the comparison must use
                // the playlist this screen had. The service takes the new playlist only when it
                // was idle or already playing that one, so another playlist playing elsewhere is
                // left alone.
                boolean trackChanged = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist)) {
                        trackChanged = true;
                    }
                }
                // Read before the swap, because getPlayOrder consults the current playlist. In the
                // shown code these give repeat OFF and SEQUENTIAL order.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist loadedPlaylist = Podcast28113_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    setupAdapter();

                    // Writes the freshly loaded playlist back through the manager. savePlaylist
                    // also republishes it as the manager's current playlist.
                    savePlaylist();

                    if (trackChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Rebuilds the options menu so the go-to-current-track item reflects the new
                    // playlist.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved file could be used, so the list is rebuilt from the resource arrays.
                // That result comes back later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28113.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean trackChanged = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist)) {
                        trackChanged = true;
                    }
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist loadedPlaylist = Podcast28113_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    setupAdapter();

                    if (trackChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner started by expandPlaylist stops only here or on an ERROR_EXPANDING
                // status.
                stopRefreshProgress();
            } else if (!"com.welmebex.Anasheed_Mishari_Alafasy.Podcast28113.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28113.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra is an enum name, and PlaylistStatus.valueOf throws
                // IllegalArgumentException for any name that is not a constant.
                String statusValue =
                        intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusValue);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Takes over the current track and playback state from the playlist the audio service is
     * playing, then hands the playlist to the service.
     */
    private void syncWithServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing until the service is bound. With a bound service that has no playlist, the
        // state copy is skipped but the loaded playlist is still handed over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds the very playlist this screen had, the index
                // lookup is skipped and only the playback state is copied.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    // The service is playing some other playlist, so the method returns without
                    // handing this one over.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if its item matches the service's
                    // current item. Otherwise the current item is searched for in the loaded list,
                    // first as an item and then by uri. For example, index 3 with that track now
                    // at position 5 after a reload yields 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = loadedPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one beyond the new list leaves the loaded playlist's
                    // current index unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this screen's playlist. STATE_CHANGED
     * redraws all rows so their play indicators update, and POSITION_CHANGED moves the seek bar
     * and elapsed-time text. ERROR puts the service's message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist() == false) {
                return;
            }
            if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATE");
                int playerTypeNum = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is null after onStop, so position updates are skipped until a view
                // is attached again.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if (!"com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED".equals(action)
                    && "com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error actions. onReceive only compares the
     * action and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Keeps the list in step with the cache service. Status changes redraw rows, and a deleted
     * file for a track in this playlist raises a toast. A finished cache load of one of this
     * screen's files starts a fresh CacheSyncTask and redraws. Error messages are shown as toasts,
     * while CANCELLED, DOWNLOADED and ALREADY_IN_CACHE make no visible change.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A deleted file whose uri is not in this playlist produces no toast.
                    int index = playlist != null ? playlist.indexOfUri(fromUri) : -1;
                    if (index != -1) {
                        Toast.makeText(Podcast28113.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName =
                        intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");
                // Only the two cache files this screen asks the service to load trigger a resync;
                // loads of other files are ignored.
                if (fileName != null &&
                        (fileName.equals("audio_cache.dat") ||
                                fileName.equals("Podcast28113_cache.dat"))) {
                    // The field now points at the newest task, which is the one onStop cancels; an
                    // earlier task still running keeps its own snapshot of the playlist and
                    // service.
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR".equals(action)) {
                String message =
                        intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast28113.this,
                            message,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * serviceBound becomes true on connection, and serviceBindRequested is set as soon as a bind
     * is issued. onStart and playTrack check both so a second bind is not issued while the first
     * is pending, and onStop clears both when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService = null;
    /**
     * On connection, an empty service is given this screen's playlist. A service already holding
     * the same playlist has its instance adopted, so index and state are shared and the adapter is
     * switched to it. A different playlist in the service is left in place. A cache sync then
     * runs, and any pending autoplay is carried out once.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference, and the block below checks
            // the result for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // autoPlayTrack wins over autoPlayPending. Both are cleared here, so a later
                // setupAdapter call does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Runs even when no playlist is set yet, so the go-to-current-track item reflects the
            // newly bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The audioService field keeps its object until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService = null;
    private boolean audioCacheBound = false;
    private boolean audioCacheStarted = false;
    /**
     * On connection, the cache service is pointed at audio_cache.dat and merged with this screen's
     * own cache file. Playback is marked active if it is on this playlist, the adapter starts
     * reading per-row cache states from the service, and a sync task runs at once. On disconnect
     * the adapter's data source is cleared so rows stop reading cache states.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;
            // The current file is set before the merge, and the LOADED broadcast for either file
            // name starts another sync once the merge finishes.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast28113_cache.dat");
            if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setDataSource(audioCacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            cacheSource = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setDataSource(null);
            }
        }
    };

    /**
     * Brings the cache states of the playlist's tracks in line with the files on disk and the
     * audio service's playback state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // The service reference is read once, so onStop clearing the field does not affect a
            // running loop.
            final AudioCacheService audioCacheService = Podcast28113.this.audioCacheService;
            // The playlist is snapshotted too, so a broadcast that replaces the field mid-run does
            // not change the list being walked.
            Playlist playlist = Podcast28113.this.playlist;
            boolean cacheChanged = false;
            if (playlist != null && audioCacheService != null) {
                // File checks run only when external storage is readable. Otherwise each kept item
                // is unpinned and each unkept DOWNLOADED item is reset to NONE, as if its file
                // were missing.
                boolean allowDataCache = StorageUtils.isExternalStorageReadable();
                boolean allowDownloads = StorageUtils.canDownload();
                // With a service, the loop also aligns playing and streaming states and restarts
                // queued downloads. Without one, only the file checks below run.
                if (audioService != null) {
                    boolean trackIsCurrent =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, tracks are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentTrack =
                            trackIsCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int trackIndex = 0; trackIndex < count; trackIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String trackUri = track.uri;
                            boolean trackIsCurrentAndActive =
                                    track.isSameAs(currentTrack);
                            // A kept item whose file cannot be found is unpinned. Finding the file
                            // leaves it unchanged.
                            if (audioCacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(trackUri);
                                if (cacheItem.kept) {
                                    boolean pinnedAndNotInCache = true;
                                    if (allowDataCache &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        final String cacheFilePath =
                                                audioCacheService.getFilePath(cacheItem.fileName);
                                        File cacheFile = new File(cacheFilePath);
                                        if (cacheFile.exists()) {
                                            pinnedAndNotInCache = false;
                                        }
                                    }
                                    if (pinnedAndNotInCache) {
                                        audioCacheService.setItemKept(trackUri, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    // An unkept DOWNLOADED item becomes NONE when its file is
                                    // missing and is pinned when the file exists. Both outcomes
                                    // count as a change. For example, a downloaded track with its
                                    // file present becomes kept, and later runs take the kept
                                    // branch for it.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean downloadedButNotInCache = true;
                                        if (allowDataCache &&
                                                audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            final String cacheFilePath =
                                                    audioCacheService.getFilePath(cacheItem.fileName);
                                            File cacheFile = new File(cacheFilePath);
                                            if (cacheFile.exists()) {
                                                downloadedButNotInCache = false;
                                            }
                                        }
                                        if (downloadedButNotInCache) {
                                            audioCacheService.setStatus(trackUri,
                                                    CacheItem.CacheState.NONE);
                                        } else {
                                            audioCacheService.setItemKept(trackUri, true);
                                        }
                                        cacheChanged = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are restarted only when downloading is allowed,
                                // and only for remote tracks that are not live streams.
                                if (allowDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() &&
                                            track.trackType.isLiveStream() == false) {
                                        audioCacheService.downloadFile(track.uri, false);
                                    }
                                } else {
                                    // A PLAYING or STREAMING state left on a track that the
                                    // service is not playing becomes STOPPED.
                                    if (cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) {
                                        if (trackIsCurrent == false ||
                                            trackIsCurrentAndActive == false) {
                                            audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                            cacheChanged = true;
                                        }
                                    }
                                }
                            }
                            // The service's current track takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. When the
                            // service is neither, the continue leaves the stored state untouched.
                            if (trackIsCurrent && trackIsCurrentAndActive) {
                                CacheItem.CacheState newCacheState = CacheItem.CacheState.NONE;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newCacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newCacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    newCacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                audioCacheService.setStatus(trackUri, newCacheState);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // With no playback service, only the file checks run. Queued downloads are not
                    // restarted and play states are not corrected.
                    int count = playlist.size();
                    for (int trackIndex = 0; trackIndex < count; trackIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String trackUri = track.uri;
                            if (audioCacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(trackUri);
                                if (cacheItem.kept) {
                                    boolean pinnedAndNotInCache = true;
                                    if (allowDataCache &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        final String cacheFilePath =
                                                audioCacheService.getFilePath(cacheItem.fileName);
                                        File cacheFile = new File(cacheFilePath);
                                        if (cacheFile.exists()) {
                                            pinnedAndNotInCache = false;
                                        }
                                    }
                                    if (pinnedAndNotInCache) {
                                        audioCacheService.setItemKept(trackUri, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean downloadedButNotInCache = true;
                                        if (allowDataCache &&
                                                audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            final String cacheFilePath =
                                                    audioCacheService.getFilePath(cacheItem.fileName);
                                            File cacheFile = new File(cacheFilePath);
                                            if (cacheFile.exists()) {
                                                downloadedButNotInCache = false;
                                            }
                                        }
                                        if (downloadedButNotInCache) {
                                            audioCacheService.setStatus(trackUri,
                                                    CacheItem.CacheState.NONE);
                                        } else {
                                            audioCacheService.setItemKept(trackUri, true);
                                        }
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            // True when any cache state was written, and onPostExecute redraws the rows only in
            // that case.
            return cacheChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (isCancelled() == false) {
                if (result && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    /**
     * Newest sync task, replaced by each connection and cache-load event. onStop cancels it and
     * clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Each run toggles the elapsed-time view between visible and invisible, using titleVisible as
     * the phase. Starting from false, the first run hides the view and the second shows it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    // Keeps the seek bar and elapsed time in step with the player while it is playing.
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is passed to the seek bar unchanged, but the elapsed time
                    // reads 0:00 instead of a formatted negative value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedules itself every 1000 ms only while the service is playing, so the
                    // loop ends on its own when playback pauses or stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast28113.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    private AdapterDataSource cacheSource;
    private View trackInfoView;

    /**
     * True while the details dialog is open. OK and cancel clear it, and it is saved so the
     * dialog's text and scroll position come back after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Scroll offset of the details text. It is taken from the live view in onSaveInstanceState and
     * applied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Text for the details dialog, filled by showTrackInfoAsync and restored from the saved state.
     * onPrepareDialog hides the heading, divider and text of any field that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. While non-null, preparing the progress dialog starts
     * a fetch for it, and it is saved as a Parcelable so a fetch interrupted by recreation
     * restarts.
     */
    AudioItem pendingTrackInfo;
    /**
     * The running details fetch. Cancelling the progress dialog and onDestroy cancel it, and it is
     * cleared when a result arrives.
     */
    TrackInfoTask trackInfoLoadTask;
    /**
     * Uri compared by isNewHtml. A live stream whose uri equals it skips the metadata download and
     * shows empty metadata instead. It is volatile because it is compared from callbacks as well
     * as the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Fills the details fields for a finished fetch and swaps the progress dialog for the details
     * dialog. The work is posted to the handler, so it runs on the UI thread whichever thread
     * calls this. The pending task and track are cleared first, so a later cancel or save does not
     * treat the fetch as still running.
     */
    void showTrackInfoAsync(final AudioItem track, final StreamMetadata metadata) {
        trackInfoLoadTask = null;
        pendingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Podcast28113_TRACK_INFO_PROGRESS_ID);
                    String shoutcastText = "";
                    // StreamMetadata.empty() is compared by reference as the marker for no
                    // metadata. Any other object adds a status block and may extend the title.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String crlf = System.getProperty("line.separator");
                        // With a song title, the title becomes the track title, a blank line and
                        // the song. For example, "Episode 1" and "Intro" give Episode 1, an empty
                        // line, then Intro.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                    track.title +
                                            crlf +
                                            crlf +
                                            metadata.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // Status is online when metadata.status is non-zero and offline when it is
                        // zero. Listener counts, peak, max and bitrate follow, one per line.
                        shoutcastText = getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + crlf +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners) + crlf +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + crlf +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + crlf +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked, so the details dialog hides those rows
                    // for this track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // Reset so the new description opens at the top rather than at the previous
                    // track's scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Podcast28113_TRACK_INFO_DETAILS_ID);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml. A null uri gives false, and so
     * does a uri equal to lastBadHtml; a uri of "b" against a stored "a" gives true.
     */
    private boolean isNewHtml(String currentHtml) {
        return currentHtml != null && currentHtml.equals(lastBadHtml) == false;
    }

    private int toolbarColor;

    /**
     * After the base class finishes its delayed ad work, a banner is loaded into the
     * contentAdLayout container.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the playlist manager service to load Podcast28113_playlist.json, passing cacheTimeout
     * as the maximum-age extra in milliseconds. The result arrives through PlaylistManagerReceiver
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long cacheTimeout) {
        Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28113.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast28113_PlaylistManager.class);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME",
                "Podcast28113_playlist.json");
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.MAX_AGE_MILLISECS",
                cacheTimeout);
        startService(intent);
    }

    /**
     * Asks the playlist manager to write the JSON file. The intent carries only the file name, so
     * the playlist itself travels through setCurrentPlaylist, which is called just before the
     * service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28113.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast28113_PlaylistManager.class);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME",
                "Podcast28113_playlist.json");
        Podcast28113_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when the service is bound, a playlist exists and the service holds the same
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Rebuilds the list from the resource arrays through the playlist manager. An empty playlist
     * shell with this screen's id, kind, play order, repeat OFF and episode class is published
     * first. The intent then names the file, title, description and type arrays and asks for a
     * save after expanding. PLAYLIST_EXPANDED or an ERROR broadcast follows, and the refresh
     * spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28113.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast28113_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast28113/podcast_playlist_6";
        expander.kind = Playlist.PlaylistKind.MANUAL;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28113_Episode";
        Podcast28113_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast28113_track_files);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast28113_track_titles);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast28113_track_descriptions);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast28113_track_types);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME",
                "Podcast28113_playlist.json");
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use, with this activity as its click listener and menu creator.
     * Later calls swap in the current playlist and, when bound, the cache service. The saved
     * scroll position is restored, then a pending autoplay runs. It plays only when the service is
     * stopped, or paused on a different playlist, so the same playlist playing or paused is not
     * restarted.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast28113));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                   adapter.setDataSource(audioCacheService);
                }
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is discarded even when the service was busy, so the request is not
                // retried later.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request, autoPlayPending is already false and is left alone.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Before Android 6.0 no runtime grant exists for system settings, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing telephony service counts as phone-capable, so only a device reporting
     * PHONE_TYPE_NONE blocks setting a call ringtone.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in turn for mounted external storage, a playlist, a valid row, a track that is not a
     * live stream, and telephony when the type is a call ringtone. It then hands the track, the
     * playlist folder and the RINGTONE_TYPE_* value to SetRingtoneService. Each failed check shows
     * its own error toast instead.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            AudioItem track = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
                if (track != null) {
                    if (track.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (isPhoneCapable() == false && type == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package. The answer returns through onActivityResult with WRITE_SETTINGS_REQUEST_CODE.
     * Negative, other buttons and cancel all clear the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.welmebex.Anasheed_Mishari_Alafasy"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
        });
    }

    /**
     * Returns "podcast_event"; the analytics calls here discard the result.
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Values sent to SetRingtoneService, distinct from the STORAGE_PERMISSION_* codes.
     * playWithStoragePermission maps between them: the alarm request code 3 becomes
     * RINGTONE_TYPE_ALARM 4.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Maps a RINGTONE_TYPE_* value to its label for error toasts. Any other value throws; 3 gives
     * "Invalid type: 3".
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RINGTONE_TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RINGTONE_TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

        }
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28113_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Handles the player buttons. Play hands this playlist to the service and starts it at the
     * playlist's current index, and pause and stop send the service's own actions. Previous and
     * next go through the service while it plays this playlist; otherwise they move the playlist's
     * cursor and redraw. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
     * and the shuffle indicator changes no state.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // With no playlist the index sent is 0. With a playlist the current index is
                    // sent as is, including -1 when none is set.
                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", index);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    String shuffleEnabledText = getString(R.string.audio_shuffle_is_on);
                } else {
                    String shuffleDisabledText = getString(R.string.audio_shuffle_is_off);
                }
                break;
            case R.id.indicator_repeat:
                // Uses the playlist's repeat mode when it has one, else getRepeatMode's OFF. From
                // ONE_TRACK, a tap moves to ALL_TRACKS and shows the repeating-all message.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Wraps a play intent for the audio service. PendingIntents whose intents differ only in
     * extras are matched by request code, so callers pass a fresh RequestCodes.next() to keep each
     * track's extras.
     */
    static PendingIntent buildPendingPlayIntent(Context context,
            Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        return PendingIntent.getService(context,
                requestCode,
                buildPlayIntent(context, playlist, trackIndex, trackTitle),
                0);
    }

    /**
     * Builds a PLAY intent from arguments alone: track index, player type, playlist id when known,
     * the manager's action prefix, and a title when non-empty. It also attaches a PendingIntent
     * that loads Podcast28113_playlist.json through the playlist manager, built with its own fresh
     * request code.
     */
    private static Intent buildPlayIntent(Context context,
                                          Playlist playlist,
                                          int trackIndex,
                                          String trackTitle) {
        Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY",
                null,
                context,
                AudioService.class);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_ID",
                    playlist.id);
        }
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast28113_PlaylistManager.getActionPrefix());
        if (trackTitle != null && trackTitle.isEmpty() == false) {
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TITLE",
                    trackTitle);
        }
        Intent loadIntent = Podcast28113_PlaylistManager.createLoadIntent(context,
                "Podcast28113_playlist.json");
        PendingIntent loadPendingIntent =
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_LOAD_INTENT",
                loadPendingIntent);
        return intent;
    }

    /**
     * Group ids in the row context menu. The item id of each entry is the row index, so one group
     * value plus the row fully identifies the choice.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_STREAM = 14;
    private static final int CONTEXT_GROUP_PLAY = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_REWIND = 18;
    private static final int CONTEXT_GROUP_DELETE_FILE = 19;
    private static final int CONTEXT_GROUP_SHOW_TRACK_INFO = 6;

    /**
     * Dispatches a row menu choice. The group id is the action and the item id is the row. Rows of
     * -1 and unknown groups go to the base class; every other group returns true, even when its
     * preconditions stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int groupId = item.getGroupId();
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (groupId) {
            // Ringtone, notification and alarm each need their option flag. Write-settings access
            // is checked before storage permission, and a missing grant sends the user to the
            // settings screen first.
            case CONTEXT_GROUP_RINGTONE:
                if (ringtoneOptionEnabled) {
                    if (canWriteSettings()) {
                        playWithStoragePermission(STORAGE_PERMISSION_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(STORAGE_PERMISSION_RINGTONE, trackIndex);
                    }
                }
                break;
            case CONTEXT_GROUP_NOTIFICATION:
                if (notificationOptionEnabled) {
                    if (canWriteSettings()) {
                        playWithStoragePermission(STORAGE_PERMISSION_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(STORAGE_PERMISSION_NOTIFICATION, trackIndex);
                    }
                }
                break;
            case CONTEXT_GROUP_ALARM:
                if (alarmOptionEnabled) {
                    if (canWriteSettings()) {
                        playWithStoragePermission(STORAGE_PERMISSION_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(STORAGE_PERMISSION_ALARM, trackIndex);
                    }
                }
                break;
            // Only remote tracks that are not live streams can be downloaded. A bound cache
            // service gets the pending play intent directly. Otherwise a DOWNLOAD intent with the
            // autoplay extras starts the cache service.
            case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null &&
                            track.isRemote() &&
                            track.trackType.isLiveStream() == false) {
                        final int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent =
                                buildPendingPlayIntent(this,
                                        playlist,
                                        trackIndex,
                                        track.title,
                                        requestCode);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI",
                                        track.uri);
                                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same eligibility as download-and-play, but no play intent is attached, so the file
            // is only stored.
            case CONTEXT_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null &&
                            track.isRemote() &&
                            track.trackType.isLiveStream() == false) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(track.uri, false);
                        } else {
                            Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI",
                                    track.uri);
                            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Stream and play share one path; playTrack asks the service to play, and the
            // resulting state change is reported back through its broadcasts.
            case CONTEXT_GROUP_STREAM:
            case CONTEXT_GROUP_PLAY:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this playlist and the row is its
            // current index. A stale menu on another row does nothing.
            case CONTEXT_GROUP_PAUSE:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_GROUP_STOP:
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // On the current row, playback seeks to 0 and the saved resume position is cleared. On
            // any other row, only the saved position is cleared, which needs a bound cache
            // service. Rows are redrawn only when something was reset.
            case CONTEXT_GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean resetPlayer = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        resetPlayer = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        resetPlayer = true;
                    }
                    if (resetPlayer) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // A bound cache service deletes directly. Otherwise a DELETE intent starts the cache
            // service for the removal.
            case CONTEXT_GROUP_DELETE_FILE:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(track.uri);
                        } else {
                            Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String shareText = describeTrack(track);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ResourceLookup.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Only records the track and opens the progress dialog. onPrepareDialog starts the
            // actual fetch for pendingTrackInfo.
            case CONTEXT_GROUP_SHOW_TRACK_INFO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        pendingTrackInfo = track;
                        showDialog(Podcast28113_TRACK_INFO_PROGRESS_ID);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Moves the playlist to the row, then reads the track from the adapter, so nothing plays
     * without an adapter. With a service, it hands over the playlist, sends PLAY with the index
     * and any saved resume position, and binds if no bind is active. titleView is cleared so the
     * next setTrackTitle looks the view up again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(trackIndex);
        }
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
                if (audioCacheService != null) {
                    int seekPosition = audioCacheService.getProgress(track.uri);
                    // Zero is sent as well, so a rewound track explicitly starts from the
                    // beginning. Negative values are not sent.
                    if (seekPosition >= 0) {
                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO",
                                        seekPosition);
                    }
                }
                startService(intent);
                titleView = null;
                if (serviceBound == false) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Request code for the write-settings screen; onActivityResult matches it.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * On return from the settings screen, the grant is re-checked with canWriteSettings rather
     * than read from resultCode. If granted and a request is pending, it continues to the storage
     * permission step; otherwise the pending request is cleared. The base class always sees the
     * result too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 &&
                        pendingTrackIndex != -1) {
                    playWithStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Ringtone kinds as used by the context menu, also used as the request code for the storage
     * permission request, so onRequestPermissionsResult can tell which sound was asked for.
     */
    private static final int STORAGE_PERMISSION_RINGTONE = 1;
    private static final int STORAGE_PERMISSION_NOTIFICATION = 2;
    private static final int STORAGE_PERMISSION_ALARM = 3;

    /**
     * Runs the ringtone request once storage write access is held, mapping the kind to its
     * RINGTONE_TYPE_* value, and clears the pending pair. Without access, it shows a rationale
     * dialog first when the system asks for one, then requests the permission. The pair stays
     * stored so onRequestPermissionsResult can finish the job.
     */
    private void playWithStoragePermission(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") ==
                        PackageManager.PERMISSION_GRANTED) {
            switch (ringtoneType) {
                case STORAGE_PERMISSION_RINGTONE:
                    setAsRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                case STORAGE_PERMISSION_NOTIFICATION:
                    setAsRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case STORAGE_PERMISSION_ALARM:
                    setAsRingtone(trackIndex, RINGTONE_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read from pendingPermissionType when the
                                    // button is pressed, so it names the kind stored when this
                                    // dialog was built.
                                    ActivityCompat.requestPermissions(Podcast28113.this,
                                            new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" },
                                            pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        ringtoneType);
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist and stores its enum name under REPEAT_MODE
     * in a shared preferences file. commit writes synchronously. A toast follows only when a
     * message is given; the options menu passes null and shows none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.welmebex.Anasheed_Mishari_Alafasy.SoundBoardActivity",
                0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToastMessage(message);
        }
    }

    private void showToastMessage(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;

    /**
     * Looks up the elapsed-time view on first use and caches it. Without that view in the layout,
     * the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the list menu. When showShareAction is set, share is pinned to the toolbar with its
     * icon; otherwise it is removed. Refresh is kept only when needRefreshAction is set, and a
     * spinner requested before the menu existed is started now. The base class's three-argument
     * overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Handles toolbar actions. Repeat entries need a playlist, and the shuffle entries do nothing.
     * Refresh saves the scroll position and state, then re-expands from the resource arrays.
     * Go-to-current opens the episode screen for the current index only while the service plays
     * this playlist, else it shows a toast. Share sends a plain-text message about what is
     * playing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                break;
            case R.id.shuffle_mode_off:
                break;
            case R.id.preferences:
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlayerState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (samePlaylist && currentTrack != -1) {
                        Intent intent = new Intent(this, Podcast28113_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast28113_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String currentTrackTitle = "";
                // The service's now-playing text is used unless it is empty or equals the no-track
                // string. The current item's uri is appended after a space, so the message can end
                // up being the uri alone.
                if (audioService != null && audioService.hasNowPlaying()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null &&
                            nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        currentTrackTitle =
                                getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        if (currentTrackTitle.length() > 0) {
                            currentTrackTitle += " ";
                        }
                        currentTrackTitle += currentTrack.uri;
                    }
                } else {
                    if (playlist != null) {
                        int currentTrackIndex = playlist.getCurrentIndex();
                        if (currentTrackIndex != -1) {
                            currentTrackTitle =
                                    describeTrack(playlist.getCurrentItem());
                        }
                    }
                }
                // When nothing describes the track, the message falls back to the listening-to
                // text with the app name.
                if (currentTrackTitle.length() == 0) {
                    currentTrackTitle = getString(R.string.listening_to,
                            ResourceLookup.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrackTitle);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);

    }

    /**
     * Builds the share line "Title (Album, Artist, Date) uri" wrapped in the listening-to string,
     * omitting absent parts. Title "Ep 1" with artist "Host", no album or year, and uri "ep1.mp3"
     * gives "Ep 1 (Host) ep1.mp3". With no title the uri alone is used, and a null track gives the
     * wrapper around an empty string.
     */
    private String describeTrack(AudioItem track) {
        String shareText = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.date;
                boolean hasAlbum =
                        (album != null && album.length() > 0);
                boolean hasArtist =
                        (artist != null && artist.length() > 0);
                boolean hasYear =
                        (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            // The stored date string is parsed by DateParser and then formatted as
                            // an abbreviated local date.
                            Date releaseDate = DateParser.parse(year);
                            title += ", " +
                                    DateUtils.formatDateTime(this,
                                            releaseDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL |
                                                    DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                Date releaseDate = DateParser.parse(year);
                                title += ", " +
                                        DateUtils.formatDateTime(this,
                                                releaseDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL |
                                                        DateUtils.FORMAT_SHOW_DATE);
                            }
                        } else {
                            if (hasYear) {
                                Date releaseDate = DateParser.parse(year);
                                title +=
                                        DateUtils.formatDateTime(this,
                                                releaseDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL |
                                                        DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                    }
                    title += ")";
                }
                // title is non-empty on this path, so a space always separates it from the uri.
                shareText = (title.length() > 0 ? title + " " : title) + track.uri;
            } else {
                if (track.uri != null && track.uri.length() > 0) {
                    shareText = track.uri;
                }
            }
        }
        shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

    /**
     * For the details dialog, each field fills its text view or, when empty, hides the heading,
     * divider and text together. For the progress dialog, preparation starts the fetch for
     * pendingTrackInfo. Live streams use the metadata downloader unless isNewHtml rejects the uri.
     * Assets are read through a file descriptor, and other tracks go through RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == Podcast28113_TRACK_INFO_DETAILS_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    String titleText = "";
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText = trackInfoTitle;
                    } else {
                        titleText =
                                getString(R.string.track_has_no_title);
                    }
                    title.setText(titleText);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the description has been laid out;
                            // scrolling earlier would be limited to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == Podcast28113_TRACK_INFO_PROGRESS_ID) {
            if (pendingTrackInfo != null) {
                final AudioItem track = pendingTrackInfo;
                if (track.trackType.isLiveStream()) {
                    // A uri equal to lastBadHtml skips the download and goes straight to the
                    // details dialog with empty metadata.
                    if (isNewHtml(track.uri)) {
                        pendingTrackInfo = track;
                        StreamMetadataCallback listener = new Podcast28113AudioCallback(this, track);
                        Downloader downloader = new Downloader(listener);
                        trackInfoLoadTask = downloader;
                        downloader.execute(new String[]{track.uri});
                    } else {
                        showTrackInfoAsync(track, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackInfo = track;
                    TrackInfoCallback listener = new Podcast28113TrackInfoCallback(this, track);
                    if (track.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoLoadTask = assetInfoTask;
                        try {
                            String trackUri = track.uri;
                            String audioFolder = playlist.folder;
                            // Asset paths are prefixed with the playlist folder when it is set:
                            // folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3", while a null
                            // or empty folder opens "ep1.mp3".
                            String trackFilename = audioFolder != null && !"".equals(audioFolder)
                                    ? audioFolder + "/" + trackUri
                                    : trackUri;
                            AssetFileDescriptor assetFd =
                                    getAssets().openFd(trackFilename);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException iox) {
                            iox.printStackTrace();
                            trackInfoLoadTask = null;
                            pendingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(Podcast28113_TRACK_INFO_PROGRESS_ID);
                                        showTrackInfoAsync(track, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoLoadTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{track.uri});
                    }
                }
            } else {
                // Nothing to fetch, so the progress dialog is removed on the next handler turn
                // instead of being left open.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(Podcast28113_TRACK_INFO_PROGRESS_ID);
                        }
                    });
                }
            }
        }
    }

    /**
     * Dialog 2 inflates the details view and keeps it in trackInfoView, which onPrepareDialog and
     * onSaveInstanceState read; OK and cancel both clear showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel aborts a running fetch and removes the dialog.
     * Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case Podcast28113_TRACK_INFO_DETAILS_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog =
                        new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case Podcast28113_TRACK_INFO_PROGRESS_ID:
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoadTask != null) {
                            trackInfoLoadTask.cancel(true);
                            trackInfoLoadTask = null;
                            pendingTrackInfo = null;
                            removeDialog(Podcast28113_TRACK_INFO_PROGRESS_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Shows go-to-current-track only when the service holds this playlist and that playlist has a
     * current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean samePlaylist = false;
            boolean validTrackIndex = false;
            if (playlist != null && audioService != null) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (samePlaylist) {
                    if (currentTrack != -1) {
                        validTrackIndex = true;
                    }
                }
            }
            menuItem.setVisible(validTrackIndex);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the list, restores dialog, status and refresh state from any saved bundle, and reads
     * the autoplay extra. When the playlist manager is idle, an expandable list is loaded from its
     * JSON file, while a fixed list is built from the resource arrays and shown at once. When the
     * manager is busy, its broadcast will deliver the list and the spinner resumes if it is
     * expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast28113_activity_title);
        boolean skipSetSubtitle = false;
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ResourceLookup.getAppNameId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfo =
                    savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A saved pending fetch means details were being loaded before recreation; this forces
            // a fresh playlist load below.
            skipSetSubtitle = pendingTrackInfo != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification =
                    intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        if (Podcast28113_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Podcast28113_track_types,
                            R.array.Podcast28113_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With restored dialog state the file must be reloaded with a maximum age of 0;
                // otherwise a copy up to 86400000 ms old, 24 hours, is accepted.
                long cacheTimeout = (showingTrackInfo || skipSetSubtitle) ?
                        0L :
                        86400000L;
                loadPlaylist(cacheTimeout);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast28113/podcast_playlist_6";
                expander = expander.addTracks(this,
                                R.array.Podcast28113_track_files,
                                R.array.Podcast28113_track_titles,
                                R.array.Podcast28113_track_descriptions,
                                R.array.Podcast28113_track_types);
                expander.kind = Playlist.PlaylistKind.MANUAL;
                expander.shuffleMode = getPlayOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.activityClassName = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28113_Episode";
                playlist = expander.build();
                setupAdapter();
            }
        } else {
            // Flags are recomputed only on a fresh start; after recreation the saved values are
            // kept while the manager finishes.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Podcast28113_track_types,
                                R.array.Podcast28113_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast28113_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Keeps the toolbar color from the swatch unless the callback reports -1.
     */
    @Override
    protected void onToolbarSwatchReady(int themeColor, int toolbarBackTextColor) {
        if (themeColor != -1) {
            toolbarColor = themeColor;
        }
    }

    /**
     * Puts a spinner in the refresh item when it exists and clears progressActive. Without the
     * item, it only sets progressActive, so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshProgress() {
        boolean activateOnNextUpdate = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
        } else {
            activateOnNextUpdate = true;
        }
        progressActive = activateOnNextUpdate;
    }

    /**
     * Clears the spinner if the refresh item exists and drops any deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressActive = false;
    }

    /**
     * Stores the text for the saved state before updating the view, so the text survives
     * recreation even when no title view has been found yet.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    /**
     * Ids for showDialog; onCreateDialog and onPrepareDialog switch on them, and the progress
     * dialog id is also passed to removeDialog.
     */
    private static final int Podcast28113_TRACK_INFO_DETAILS_ID = 2;
    private static final int Podcast28113_TRACK_INFO_PROGRESS_ID = 3;

    /**
     * Saves the fetch target, the last rejected stream uri, the details text and flags, the
     * refresh flags and the status text. The pending track is written only when present, so
     * onCreate reads null when no fetch was running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfo != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The live scroll offset is read only while the details dialog is showing; otherwise the
        // key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewBase = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewBase != null) {
                trackInfoScrollY = scrollViewBase.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The same listener serves OK and Cancel, so callers switch on the button value. Dismissing by
     * back or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * For an expandable list, restarting resets the ad loader and re-reads the manager's status.
     * EXPANDED re-expands from resources, and SAVED reloads the file with a 24-hour maximum age.
     * Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status =
                    Podcast28113_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Re-reads the play mode and binds the playback service unless a bind is active or pending.
     * The cache service is started and bound with BIND_IMPORTANT when not yet requested; when it
     * is already bound, its files are reloaded instead. Each of the four receivers is registered
     * only if its field is null, and onStop unregisters and nulls it, so registrations stay
     * paired.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getDefaultPlayMode(this);
        if (serviceBound == false &&
                serviceBindRequested == false) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheBound == false &&
                audioCacheStarted == false) {
            audioCacheStarted = true;
            Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            startService(intent);
            bindService(intent,
                    audioCacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast28113_cache.dat");
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28113.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28113.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28113.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28113.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    // The repeat mode always starts out as OFF.
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * playOrder starts as SEQUENTIAL and is therefore non-null, so the fallback chain is not
     * reached and the result is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playOrder = audioService.getShuffleMode();
            } else {
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Cancels any details fetch and drops the playback service reference before the base class
     * tears the screen down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoLoadTask != null) {
            trackInfoLoadTask.cancel(true);
            trackInfoLoadTask = null;
        }
        pendingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Tears down in an order the later steps rely on. The playlist is saved when expandable and
     * the manager is idle, the sync task is cancelled, and the playback service is unbound. The
     * adapter stops reading cache states before the cache is asked to save and then unbound.
     * Finally the receivers are unregistered, view references are dropped and the spinner is
     * stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (Podcast28113_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setDataSource(null);
        }

        // Called before audioCacheService is set to null, so the save request receives the bound
        // instance.
        AudioCacheService.startSaveCache(this,
                audioCacheService);
        if (audioCacheBound || audioCacheStarted) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * The request code is the STORAGE_PERMISSION_* kind passed to requestPermissions. A grant sets
     * the pending row's sound of that kind. The pending pair is cleared afterwards on every path,
     * including denials and codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case STORAGE_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case STORAGE_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Saves the scroll position and playlist state on each pause, so returning to the list
     * restores the top row.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlayerState();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, in this activity's
     * private preferences. With a playlist it also stores the playback state's name and current
     * index. commit writes before the method returns.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row stored by savePlayerState, or to the top when nothing was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
}
