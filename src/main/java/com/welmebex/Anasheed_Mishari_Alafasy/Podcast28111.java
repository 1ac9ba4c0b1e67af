package com.welmebex.Anasheed_Mishari_Alafasy;

import android.Manifest;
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
import android.media.RingtoneManager;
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

/**
 * The adapter created in refreshAdapter receives this activity in all three listener roles: row
 * clicks arrive in onEpisodeClick, row long-presses in onCreateItemContextMenu, and the playback
 * buttons in onClick.
 */
public class Podcast28111 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Gates the "download" and "download and play" entries in onCreateItemContextMenu; as a static
     * field it is shared by every instance of this screen.
     */
    private static boolean downloadMenuEnabled;
    /**
     * -1 is a sentinel meaning not yet resolved; onCreate fills it from
     * ResourceLookup.getAppNameId, and the share paths pass it to ResourceLookup.getAppName for
     * the fallback share text.
     */
    int colorIndex = -1;
    /**
     * Checked in onContextItemSelected before the ringtone action (group 1) starts its permission
     * flow.
     */
    private boolean ringtoneAllowed;

    /**
     * Checked in onContextItemSelected before the notification-sound action (group 2) starts its
     * permission flow.
     */
    private boolean notificationAllowed;

    /**
     * Checked in onContextItemSelected before the alarm-sound action (group 3) starts its
     * permission flow.
     */
    private boolean alarmAllowed;
    /**
     * Controls both adding the share entry (group 4) to a row's context menu and acting on it when
     * selected.
     */
    private boolean shareEnabled;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is kept and shown as an action
     * or removed from the menu.
     */
    private boolean shareMenuShown;
    /**
     * Set in onCreateOptionsMenu only when refreshNeeded is true, otherwise null, so
     * show/hideRefreshIndicator only touch the flag while no menu item exists.
     */
    private MenuItem refreshMenuItem;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * A deferred spinner request: showRefreshIndicator leaves it true when the menu item does not
     * exist yet, and onCreateOptionsMenu replays the spinner once the item is found. Saved and
     * restored under "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Whether the refresh menu item is kept; true for expandable playlists, restored under
     * "NeedRefreshAction".
     */
    private boolean refreshNeeded;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * True while the track-info dialog (id 2) is open; survives recreation through the saved
     * bundle so onPrepareDialog can refill the restored dialog, and is cleared by that dialog's OK
     * and cancel handlers.
     */
    boolean showingTrackInfo;

    /**
     * Inflated in onCreateDialog(2) and kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Ringtone action code (1 ringtone, 2 notification, 3 alarm) waiting on a permission result,
     * or -1 when nothing is pending; it doubles as the runtime-permission request code.
     */
    private int pendingPermissionType = -1;
    /**
     * Track index that the pending ringtone action applies to, or -1; paired with
     * pendingPermissionType and cleared together with it on denial, cancel or completion.
     */
    private int pendingPermissionIndex = -1;
    /**
     * Vertical scroll of the track-info dialog, saved in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo* strings are filled by showTrackInfo, rendered section by section in
     * onPrepareDialog, and round-tripped through the saved bundle so a recreated dialog shows the
     * same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; a non-null value
     * restored in onCreate counts as an interrupted fetch.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled with interruption in onDestroy and when the progress
     * dialog is cancelled, and cleared in showTrackInfo once results arrive.
     */
    TrackInfoTask pendingLoadTask;
    /**
     * A URL compared in isDifferentFromLastHtml: when a live stream's URI equals it, the metadata
     * download is skipped. volatile makes a write from any thread visible to reads on the UI
     * thread; it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The list this screen shows; replaced by the PlaylistManager receivers and possibly by the
     * service's own instance in onServiceConnected.
     */
    private Playlist playlist;
    /**
     * Set by playerConnection on connect and cleared only in onDestroy; null until the first bind
     * completes.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection on connect and cleared in onStop after unbinding, so any use outside
     * those windows must check for null.
     */
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Last text shown in the track_title view, restored in onCreate so an error message survives
     * rotation.
     */
    private String statusText;
    /**
     * True when the track arrays need the PlaylistManager to expand them; decides whether onStop
     * saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * JSON file the PlaylistManager loads from and saves to for this podcast.
     */
    private static final String PLAYLIST_FILENAME = "Podcast28111_playlist.json";
    /**
     * Cache index selected as current on the cache service; LOADED broadcasts for it or for
     * "Podcast28111_cache.dat" trigger a resync.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Keys into this activity's private preferences written by savePlaybackState; the list index
     * is read back by restoreScrollPosition.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYER_STATE = "playerState";
    /**
     * Request to start track 0 once both playlist and service are ready; onCreate sets it false
     * and refreshAdapter or onServiceConnected clears it after use.
     */
    private boolean autoPlayPending;
    /**
     * Track from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed once by
     * refreshAdapter or onServiceConnected, whichever finds both a playlist and a bound service
     * first, and then reset to -1 so it never replays.
     */
    private int autoPlayTrack = -1;
    private boolean configChanging;
    /**
     * Overwritten in onStart with the user's default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created while the activity is constructed, so its posted runnables run on that thread's
     * looper; track-info display work is posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * One toast reused by setRepeatMode, so rapid taps replace the message instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    private int savedSeekPosition = -536870913;
    private int savedSeekPositionBackup = -536870913;

    /**
     * Written by onToolbarSwatchReady when the base activity reports a palette colour.
     */
    private int toolbarColor;
    /**
     * Display rotation captured at the end of onCreate, -1 if no display was returned.
     */
    private int displayRotation = -1;

    // service binding
    private boolean serviceBound;
    /**
     * True from the moment bindService is issued until onStop unbinds; together with serviceBound
     * it stops onStart and playTrack from binding twice, and onStop unbinds when either is set.
     */
    private boolean serviceBinding;
    /**
     * cacheBound and cacheBindPending mirror serviceBound/serviceBinding for the cache service
     * connection.
     */
    private boolean cacheBound;

    private boolean cacheBindPending;

    /**
     * Most recent reconciliation task; each new connection or LOADED broadcast replaces it, and
     * onStop cancels it.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    /**
     * Visibility flag flipped on each blinker run.
     */
    private boolean titleVisible;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Return the state of the shuffle mode. If no shuffle mode is available, fall back to the
     * playlist's setting, then to the service's setting.
     *
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Every playlist built here (onCreate, expandPlaylist, the PlaylistManager receiver) takes
        // its shuffle mode from this method's result, and the shuffle indicator in onClick
        // compares against it.
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    // No playlist and no audio service, return the default
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return result;
    }
    /**
     * Saves the first fully visible row and, if a playlist exists, its playback state name and
     * current index. commit() writes synchronously, so values are on disk when onPause or a
     * refresh returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {

            // NO_POSITION is returned when no row is completely visible, for example on an empty
            // list or a row taller than the screen; 0 is stored instead so restoreScrollPosition
            // always gets a valid start.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the audio service is bound and holds the same playlist as this screen; the
     * service receiver and the prev/next buttons use it to decide whether to talk to the service.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;

        if (audioService != null) {
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                result = true;
            }
        }


        return result;
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and the latter triggers
     * expandPlaylist. Callers pass 86400000 ms (24 × 60 × 60 × 1000, one day) as the maximum file
     * age, or 0 from onCreate when a track-info dialog is open or being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28111.PlaylistManager.action.LOAD", null, this, Podcast28111_PlaylistManager.class);
        loadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }
    /**
     * Creates the adapter on first call (the cache service may still be null then) or swaps in the
     * current playlist and data source, restores the saved scroll, then performs any pending
     * autoplay. Autoplay is only consumed when both the playlist and the service exist; otherwise
     * the flags stay set for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast28111));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);

                // Only a non-null cache service is set here, so an existing data source is never
                // cleared by this method; clearing happens in onServiceDisconnected and onStop.
                if (audioCacheService != null) {
                    adapter.setDataSource(audioCacheService);
                }
            }
        }

        // Position to a track, based on context
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // autoPlayTrack wins over autoPlayPending: an explicit track index from the launching
            // intent is played instead of track 0.
            if (autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Playback is started only when nothing would be interrupted: the service is
                // stopped, or paused on a different playlist. Example: service paused on this same
                // list means no autoplay; paused on another list means this track starts.
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // Reset even when nothing was played, so a later adapter refresh cannot replay the
                // launch request.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(0);
                }
            }

            // Cleared whenever playlist and service are both present, regardless of whether
            // playback actually started.
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the row index saved by savePlaybackState; 0 on first run when nothing has been
     * saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Items carry the track index as item id and the action as group id, matching menu.add(group,
     * trackIndex, 0, title) in onCreateItemContextMenu; an id of -1 and unknown groups are handed
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 4: // Share
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);

                        if (ai != null) {
                            // describeItem wraps the item's text in the "listening to" string; the
                            // app-name text below is used when that comes back empty.
                            String shareText = describeItem(ai);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ResourceLookup.getAppName(this, colorIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;

            // The ringtone cases first need WRITE_SETTINGS: if not yet granted,
            // requestWriteSettings sends the user to system settings and onActivityResult resumes
            // with the stored type and index; once granted, ensureStoragePermission handles
            // storage and then calls setRingtone.
            case 1: // Set as ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }

                break;

            case 2: // Set as notification sound

                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }

                break;

            case 3: // Set as alarm sound

                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }

                break;

            // Stores the item and shows the progress dialog; onPrepareDialog(3) starts the actual
            // info fetch.
            case 6: // Show title info

                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);

                    if (ai != null) {
                        pendingItem = ai;
                        showDialog(3);
                    }
                }

                break;

            case 11: // Download and play

                // Download-and-play applies only to remote items that are not live streams,
                // because a live stream has no finite file to cache.
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    boolean streaming = false;

                    if (ai != null && ai.isRemote()) {
                        streaming = ai.trackType.isLiveStream();
                    }

                    if (ai != null && ai.isRemote() && !streaming) {
                        // A fresh request code per call keeps each track's PendingIntent distinct;
                        // with flags 0, an equal intent under the same request code would reuse
                        // the existing PendingIntent and its old extras.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = createPlayPendingIntent(this, playlist, trackIndex, ai.title,
                                requestCode);

                        // If the cache service is bound the download starts directly; otherwise
                        // the request is sent as a DOWNLOAD intent with the same URI, autoplay
                        // flag and PendingIntent so the started service handles it.
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                // Start downloading now
                                audioCacheService.startDownload(ai.uri, false, true, autoplayIntent);
                            } else {
                                // Start downloading later
                                Intent cacheIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", ai.uri);
                                cacheIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", true);
                                cacheIntent
                                        .putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY_INTENT", autoplayIntent);

                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }

                break;

            case 12: // Download

                // Plain download uses the same remote, non-live filter as download-and-play but
                // carries no autoplay intent.
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    boolean streaming = false;

                    if (ai != null && ai.isRemote()) {
                        streaming = ai.trackType.isLiveStream();
                    }

                    if (ai != null && ai.isRemote() && !streaming) {
                        if (audioCacheService != null) {
                            // Start downloading now
                            audioCacheService.downloadFile(ai.uri, false);
                        } else {
                            // Start downloading later
                            Intent cacheIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", ai.uri);
                            cacheIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);

                            startService(cacheIntent);
                        }
                    }
                }

                break;

            case 13: // Cancel download

                // Cancelling needs a bound cache service; there is no intent fallback as there is
                // for download and delete.
                if (playlist != null && audioCacheService != null) {
                    AudioItem ai = playlist.getItem(trackIndex);

                    if (ai != null) {
                        audioCacheService.cancelDownload(ai.uri);
                    }
                }

                break;

            // Stream and Play both go through playTrack, which passes any saved cache progress so
            // playback resumes where it stopped.
            case 14: // Stream
            case 15: // Play
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // Pause
                // Pause and Stop act only on the row that is the current track of the playlist the
                // service is playing; the command is sent as an intent to the service's start
                // command.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            case 17: // Stop
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            case 18: // Rewind/Restart

                // Rewind always resets the stored progress for this URI to 0, so the next
                // playTrack starts from the beginning; if the row is the track now playing it also
                // seeks the player to 0. The list is then redrawn to drop the progress indicator.
                if (audioService != null && playlist != null) {
                    boolean updateAdapter = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }

                        updateAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        updateAdapter = true;
                    }

                    if (updateAdapter) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }

                break;

            case 19: // Delete

                // Deletes the cached file now through the bound service, or by a DELETE intent
                // when the cache service is not bound.
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);

                    if (ai != null) {
                        if (audioCacheService != null) {
                            // Delete now
                            audioCacheService.deleteFile(ai.uri);
                        } else {
                            // Delete later
                            Intent cacheIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", ai.uri);

                            startService(cacheIntent);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Builds the menu for one row. Without a bound cache service only track info and share are
     * offered. Remote items not yet cached get download, cancel, stream, pause, stop and rewind
     * entries according to their cache state; other items get play, pause, stop, rewind and
     * delete.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem ai = playlist.getItem(trackIndex);

            if (ai != null) {
                menu.setHeaderTitle(ai.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // This branch covers remote, non-local items that are not in the cache yet;
                // everything else goes to the play/delete branch below.
                if (ai != null && ai.isRemote() && !ai.isLocalFile() && !audioCacheService.isCached(ai.uri)) {
                    if (downloadMenuEnabled) {
                        boolean eligible = false;
                        String fileUrl = ai.uri;

                        if (audioCacheService != null) {
                            CacheItem.CacheState state = audioCacheService.getStatus(fileUrl);

                            // A download is offered only when the file is not queued, downloading,
                            // already downloaded or playing; for example NONE or STOPPED makes it
                            // eligible.
                            eligible = state != CacheItem.CacheState.QUEUED &&
                                    state != CacheItem.CacheState.DOWNLOADING &&
                                    state != CacheItem.CacheState.DOWNLOADED &&
                                    state != CacheItem.CacheState.PLAYING;
                        }

                        if (eligible) {
                            CacheItem.CacheState state = audioCacheService.getStatus(ai.uri);

                            // While the item is streaming, "download and play" is hidden and only
                            // the plain download is offered.
                            if (state != CacheItem.CacheState.STREAMING) {
                                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean inProgress = false;
                    String fileUrl = ai.uri;

                    if (audioCacheService != null) {
                        inProgress = audioCacheService.getStatus(fileUrl) == CacheItem.CacheState.DOWNLOADING;
                    }

                    if (inProgress) {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    boolean streamable = false;

                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getStatus(fileUrl);

                        // Streaming is offered only when the item is not already streaming,
                        // downloading, downloaded or playing.
                        streamable = state != CacheItem.CacheState.STREAMING &&
                                state != CacheItem.CacheState.DOWNLOADING &&
                                state != CacheItem.CacheState.DOWNLOADED &&
                                state != CacheItem.CacheState.PLAYING;
                    }

                    if (streamable) {
                        menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }

                    boolean playingCurrentPlaylist = false;

                    if (audioService != null) {
                        playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    }

                    // isCurrentTrack can only be true when audioService is non-null, because
                    // playingCurrentPlaylist is only set inside the null check, so the service
                    // calls below are reached with a bound service.
                    boolean isCurrentTrack = playingCurrentPlaylist && playlist.isCurrentIndex(trackIndex);

                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // For rows that are not the active track, rewind is offered when the cache
                        // remembers a position past 0.
                        if (audioCacheService.getProgress(ai.uri) > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                } else {
                    boolean playingCurrentPlaylist = false;

                    if (audioService != null) {
                        playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    }

                    boolean isCurrentTrack = playingCurrentPlaylist && playlist.isCurrentIndex(trackIndex);
                    // The state shown comes from the playlist object, which
                    // attachPlaylistToService and onServiceConnected keep in step with the
                    // service.
                    AudioService.PlaybackState state = playlist.playbackState;

                    // Play is offered unless this row is the current track and playing; for
                    // example a paused current track gets Play and Stop.
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack) {
                        // Preparing counts as pausable so a track can be paused before audio
                        // starts.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(ai.uri) > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only for items that already have a cached file.
                    if (ai != null && audioCacheService.isCached(ai.uri)) {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Track info is offered for every valid row; share only when shareEnabled is set.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and for TYPE_RINGTONE a cellular radio; each failure shows a toast. On success
     * SetRingtoneService receives the item, playlist folder and type, and reports through the
     * RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem ai = null;

                if (playlist.isValidIndex(trackIndex)) {
                    ai = playlist.getItem(trackIndex);
                }

                if (ai != null) {
                    if (!ai.trackType.isLiveStream()) {
                        // A device whose phone type is 0 (PHONE_TYPE_NONE) cannot use a call
                        // ringtone; notification and alarm sounds are still allowed there.
                        if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast
                                    .makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent i = new Intent(this, SetRingtoneService.class);

                            i.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.AUDIO_ITEM", ai);
                            i.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(i);
                        }
                    } else {
                        Toast
                                .makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                                        Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast
                    .makeText(this,
                            getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                            Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other value throws
     * IllegalArgumentException. The permission paths only pass the three supported types.
     */
    private String getRingtoneTypeLabel(int type) {
        int result = -1;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                result = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(result);
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, reads the autoplay request, then
     * either starts a PlaylistManager load for expandable playlists or builds the playlist
     * synchronously from resource arrays.
     */
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast28111_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means unresolved; the field initializer sets it, so this runs on each creation.
        if (colorIndex == -1) {
            colorIndex = ResourceLookup.getAppNameId(this);
        }

        boolean restoringTrackInfo;

        // Keys here must match the ones written in onSaveInstanceState.
        if (b != null) {
            restoringTrackInfo = b.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = b.getString("LastBad7Html");
            pendingItem = (AudioItem) b.getParcelable("GettingTrackInfo");

            // A fetch that was in progress at save time counts as a restored track-info dialog,
            // which later forces a max age of 0 for the playlist load.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = b.getString("TrackInfoTitle");
            trackInfoAlbum = b.getString("TrackInfoAlbum");
            trackInfoArtist = b.getString("TrackInfoArtist");
            trackInfoYear = b.getString("TrackInfoYear");
            trackInfoShoutcast = b.getString("TrackInfoShoutcast");
            trackInfoDescription = b.getString("TrackInfoDescription");
            trackInfoScrollY = b.getInt("TrackInfoScrollY", 0);
            statusText = b.getString("StatusText");

            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshInProgress = b.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = b.getBoolean("NeedRefreshAction");
            playlistExpandable = b.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the intent carries no autoplay request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Load the playlist if it is not already in memory
        if (!Podcast28111_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track type and file arrays; expandable lists go
            // through the PlaylistManager load and, if no saved file is usable, an expansion.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28111_track_types, R.array.Podcast28111_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // One day (86400000 ms) normally; 0 when a track-info dialog was open or being
                // restored.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable lists are built here: tracks from the four resource arrays,
                // MANUAL kind, repeat OFF and the episode activity class; refreshAdapter then
                // shows them at once.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.name = "Podcast28111/podcast_playlist_4";

                Playlist.PlaylistExpander tracks = pe
                        // Add files
                        .addTracks(this, R.array.Podcast28111_track_files, R.array.Podcast28111_track_titles,
                                R.array.Podcast28111_track_descriptions, R.array.Podcast28111_track_types);
                // Set playlist kind
                tracks.kind = Playlist.PlaylistKind.MANUAL;
                // Apply settings
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                // Set class names
                tracks.activityClassName = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28111_Episode";

                playlist = tracks.build();

                refreshAdapter();
            }
        } else {
            // A load or expansion is already running, for example after recreation, so none is
            // started; the flags are only recomputed on a fresh start because otherwise they came
            // back from the bundle.
            if (b == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28111_track_types, R.array.Podcast28111_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Shows the spinner (or defers it via refreshInProgress) while an expansion is
            // running.
            boolean cacheInProgress = Podcast28111_PlaylistManager.isExpanding(this);

            if (cacheInProgress) {
                showRefreshIndicator();
            }
        }

        // Hardware volume keys control the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the rotation at creation time.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds an empty playlist shell with the name and settings, places it in the manager's
     * current-playlist slot, and sends EXPAND with the resource array ids and file name, asking
     * the manager to save after expanding. PlaylistManagerReceiver receives PLAYLIST_EXPANDED or
     * an ERROR status and hides the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28111.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Podcast28111_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.name = "Podcast28111/podcast_playlist_4";

        // Set playlist kind
        playlistExpander.kind = Playlist.PlaylistKind.MANUAL;
        // Apply settings
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        // Set class names
        playlistExpander.activityClassName = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28111_Episode";

        // The shell goes to the manager through its shared current-playlist slot; the intent
        // itself carries only resource ids, the file name and the save flag.
        Podcast28111_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // Set the track resource arrays
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28111_track_files);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28111_track_titles);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28111_track_descriptions);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28111_track_types);

        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Asynchronous, so start it as a service
        startService(intent);
        showRefreshIndicator();
    }

    /**
     * Hands the current playlist to the manager's slot and sends SAVE with the file name; the
     * PLAYLIST_SAVED broadcast is received but needs no action here.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28111.PlaylistManager.action.SAVE", null, this, Podcast28111_PlaylistManager.class);
        saveIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Podcast28111_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Shows the "refresh playlist" button in the options menu as "in progress" status
     */
    private void showRefreshIndicator() {
        // The flag is set first; if the menu item exists the ProgressBar replaces it and the flag
        // clears, otherwise it stays true so onCreateOptionsMenu shows the spinner once the item
        // is inflated.
        refreshInProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            refreshInProgress = false;
        }
    }

    /**
     * Shows the "refresh playlist" button in the options menu as "not in progress" status
     */
    private void hideRefreshIndicator() {
        // Removing the action view restores the normal refresh icon; the flag is cleared either
        // way.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;

    }

    @Override
    public void onEpisodeClick(int trackIndex) {
        // Negative indices are ignored.
        if (trackIndex < 0) {
            return;
        }
        // Start Podcast28111_Episode activity
        Intent intent = new Intent(this, Podcast28111_Episode.class);

        // CLEAR_TOP brings back an existing episode activity in this task instead of stacking
        // another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);

        // Save the playlist
        Podcast28111_PlaylistManager.setCurrentPlaylist(playlist);

        // Launch the activity
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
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
    protected boolean isParentReachable() {
        // Uses the static shared parentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");

    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names listed in the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Before Android M the WRITE_SETTINGS grant was not a user-controlled setting, so true is
     * returned; from M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * True only for MEDIA_MOUNTED; a read-only mount or no card gives false.
     */
    private static boolean isExternalStorageMounted() {
        boolean result = false;
        String extStorage = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(extStorage)) {
            result = true;
        }

        return result;
    }

    /**
     * Assumes a radio when the TelephonyManager is unavailable; only a reported phone type of 0
     * (PHONE_TYPE_NONE) gives false.
     */
    private boolean hasCellularRadio() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (tm != null && tm.getPhoneType() == 0) {
            result = false;
        }

        return result;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands this playlist to the service and starts the current track, or index 0
            // when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                return;
            } else if (id == R.id.prev) {
                // If the service is playing this playlist, previous and next go to the service;
                // otherwise only the playlist cursor moves and the list is redrawn, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter a = recyclerView.getAdapter();

                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                return;
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter a = recyclerView.getAdapter();

                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                return;
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode innerShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode innerShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; with no playlist the cycle
                // starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, stores its name under "REPEAT_MODE" in a
     * named preferences file, and shows svcMsg; a null or empty message (as passed from the
     * options menu) shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String svcMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.welmebex.Anasheed_Mishari_Alafasy.SoundBoardActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (svcMsg != null && svcMsg.length() > 0) {
            if (svcMsg != null && svcMsg.length() > 0) {
                // The toast is created once with empty text and then reused, so only the latest
                // message is visible.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(svcMsg);
                    toast.show();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettings uses for the system settings screen. The
        // grant is rechecked with canWriteSettings rather than trusting resultCode; if now allowed
        // the stored action continues to the storage check, else the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    ensureStoragePermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the text for state saving and finds the title view lazily; playTrack and onStop null
     * the cached view so the next call looks it up again.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Finds the time view lazily and writes the formatted position into it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor first, then looks the item up through the adapter, so nothing
     * plays before the adapter exists. With a bound service it hands over the playlist, starts the
     * PLAY intent with the track index and, when the cache has a non-negative saved position,
     * SEEK_TO. Example: a stored progress of 0 after a rewind restarts the track from the
     * beginning.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem ai = a != null ? (AudioItem) a.getItem(trackIndex) : null;

        if (ai != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);

                if (audioCacheService != null) {
                    int pos = audioCacheService.getProgress(ai.uri);

                    if (pos >= 0) {
                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", pos);
                    }
                }

                startService(intent);

                titleView = null;

                // If no binding is active, the same play intent is used to bind, so the connection
                // callback fills audioService later.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * On connection the activity and the service settle on one playlist: a non-empty service
     * playlist that matches this one replaces the local instance so both share index and state; an
     * empty or missing one receives the local playlist; a different non-empty playlist is left
     * alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        /**
         * Called when a connection to the Service has been established, with
         * the {@link IBinder} of the communication channel to the
         * Service.
         *
         * @param className The concrete component name of the service that has been connected.
         * @param service   The IBinder of the Service's communication channel, which you can now make calls on.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;

            // Use the playlist from the service if it is the same as the one in memory
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();

                // Example: the service already plays this podcast from a notification, so its
                // instance, with the real current index, becomes the one this screen shows.
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                        if (a != null) {
                            a.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Each connection starts a new reconciliation of cache records with playback
                // state.
                cacheSyncTask = new PlaylistCacheSyncTask();

                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // Covers the case where the playlist was ready before the service: the autoplay
                // left pending by refreshAdapter runs here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The "go to current track" menu item depends on the service, so the options menu is
            // rebuilt.
            supportInvalidateOptionsMenu();
        }

        /**
         * Called when a connection to the Service has been lost.  This typically
         * happens when the process hosting the service has crashed or been killed.
         * This does <em>not</em> remove the ServiceConnection itself -- this
         * binding to the service will remain active, and you will receive a call
         * to {@link #onServiceConnected} when the Service is next running.
         *
         * @param arg0 The concrete component name of the service whose
         *             connection has been lost.
         */
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is pointed at CACHE_FILENAME, the per-podcast cache file is
     * merged in, the service is re-activated if it plays this playlist, the adapter gets the cache
     * as its data source, and a sync task runs.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * Called when a connection to the Service has been established, with
         * the {@link IBinder} of the communication channel to the
         * Service.
         *
         * @param className The concrete component name of the service that has been connected.
         * @param service   The IBinder of the Service's communication channel, which you can now make calls on.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            cacheBound = true;
            audioCacheService.setCurrentFile(CACHE_FILENAME);
            audioCacheService.loadAndMerge("Podcast28111_cache.dat");

            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();

            if (a != null) {
                a.setDataSource(audioCacheService);
            }

            cacheSyncTask = new PlaylistCacheSyncTask();

            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        /**
         * Called when a connection to the Service has been lost.  This typically
         * happens when the process hosting the service has crashed or been killed.
         * This does <em>not</em> remove the ServiceConnection itself -- this
         * binding to the service will remain active, and you will receive a call
         * to {@link #onServiceConnected} when the Service is next running.
         *
         * @param arg0 The concrete component name of the service whose
         *             connection has been lost.
         */
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            listingSource = null;

            // Rows stop reading cache state once the connection is gone.
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();

            if (a != null) {
                a.setDataSource(null);
            }
        }
    };
    private AdapterDataSource listingSource;
    /**
     * Registers the four local receivers, each only when its field is null; onStop unregisters
     * them and nulls the fields, so every onStart registers fresh ones. LocalBroadcastManager
     * delivers only broadcasts sent within this process.
     */
    private void setupBroadcastReceivers() {
        if (cacheReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE");
            downloadFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
            downloadFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED");
            downloadFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED");
            downloadFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED");
            downloadFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, downloadFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28111.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28111.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28111.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28111.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Each run applies titleVisible to the time view and then flips it, so successive runs
     * alternate visible and invisible; nothing happens while the time view is not yet resolved.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);

                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Saves scroll and playback state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaybackState();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause resets the flag.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status re-runs the expansion,
     * SAVED reloads the file with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast28111_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Reacts to cache broadcasts: status changes redraw the list, deletions of a file in this
     * playlist show a toast, a LOADED broadcast for either cache file this screen uses starts a
     * resync and redraw, and errors with a non-empty message are shown.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter a = recyclerView.getAdapter();

                if (a != null) {
                    a.notifyDataSetChanged();
                }

                return;
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        // indexOfUri returns -1 for files that belong to other playlists, which
                        // produce no toast.
                        if (playlist.indexOfUri(fromUri) != -1) {
                            Toast.makeText(Podcast28111.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");

                if (fileName != null) {
                    // Only the two cache files this screen selects trigger a resync; loads of
                    // other podcasts' caches are ignored.
                    if (fileName.equals(CACHE_FILENAME) || fileName.equals("Podcast28111_cache.dat")) {
                        cacheSyncTask = new PlaylistCacheSyncTask();

                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }

                        RecyclerView.Adapter a = recyclerView.getAdapter();

                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");

                if (msg != null && msg.length() > 0) {
                    Toast.makeText(Podcast28111.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    @Override
    public void onDestroy() {
        // Cancels the info fetch with interruption and drops the pending item and service
        // reference before the activity is destroyed.
        if (pendingLoadTask != null) {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Events from the audio service are ignored unless it is playing this screen's playlist. State
     * changes redraw the list, position updates move the seek bar and time text when the seek bar
     * exists, and errors replace the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATE");
                intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter a = recyclerView.getAdapter();

                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatMillis(pos));
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");

                if (errorMsg != null) {
                    setStatusText(errorMsg);
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track position when the
     * service is already playing the same playlist.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Without a bound service or a new playlist nothing happens. If the service holds a
        // playlist that is not identical to this one, a different playlist makes the method return
        // so the service keeps it; the same playlist gets the service's current index carried
        // over. The playback state is copied from the service before the new list is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist p = audioService.getPlaylist();

            if (p != null) {
                Playlist.ensureInitialized();

                if (!p.isIdenticalTo(playlist)) {
                    if (!p.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int idx = p.getCurrentIndex();

                    // The service's index is kept when it still points at the item being played;
                    // otherwise the item is searched by identity and then by URI. Example: if the
                    // old list's index is -1 but the service plays item X, which sits at 5 in the
                    // new list, the new cursor becomes 5.
                    if (idx == -1 || !AudioItem.areSame(p.getItem(idx), audioService.getCurrentItem())) {
                        AudioItem ai = audioService.getCurrentItem();

                        if (ai != null) {
                            idx = newPlaylist.indexOf(ai);

                            if (idx == -1) {
                                idx = newPlaylist.indexOfUri(ai.uri);
                            }
                        } else {
                            idx = -1;
                        }
                    }

                    // An index not found (-1) leaves the new playlist's cursor unchanged.
                    if (newPlaylist.isValidIndex(idx)) {
                        newPlaylist.setCurrentIndex(idx);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Handles PlaylistManager results. LOADED and EXPANDED adopt the manager's playlist with
     * repeat OFF and the current shuffle mode, attach it to the service and refresh the list
     * (which may autoplay); LOADED also saves it, EXPANDED hides the spinner. NOT_LOADED falls
     * back to an expansion, and an ERROR with ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28111.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playing = true;

                // Computed before the field is replaced: no service, or a service holding a
                // different playlist, means this list is not playing; a service with no playlist
                // counts as playing.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playing = false;
                }

                Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist pl = Podcast28111_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    attachPlaylistToService(playlist);

                    refreshAdapter();
                    savePlaylistToFile();

                    // playing is only true with a non-null audioService, so this call is reached
                    // with a bound service.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the resource arrays are expanded instead.
                expandPlaylist();
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28111.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playing = false;
                }

                Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist pl = Podcast28111_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    attachPlaylistToService(playlist);

                    refreshAdapter();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Hidden whether or not a playlist came back, ending the spinner started in
                // expandPlaylist.
                hideRefreshIndicator();
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28111.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28111.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusVal = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.STATUS");

                if (statusVal != null) {
                    // valueOf throws IllegalArgumentException for a string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusVal);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Each run copies the service position to the seek bar and time text (a position of -1 shows
     * "0:00") and reposts itself after 1000 ms only while playing, so it stops on its own once
     * playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatMillis(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Writes every key that onCreate reads back; the scroll offset is taken from the live dialog
     * view only while the track-info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action, then starts and binds the cache service so it
     * keeps running after this screen unbinds; BIND_IMPORTANT raises the cache service's priority.
     * When the cache is already bound, its files are reselected and merged again. Receivers are
     * registered last.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Start the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;

            Intent cacheIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class);

            // Start and bind
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // Reached when already bound or a bind is pending; only a completed binding reloads
            // the cache files here.
            if (cacheBound && audioCacheService != null) {
                audioCacheService.setCurrentFile(CACHE_FILENAME);
                audioCacheService.loadAndMerge("Podcast28111_cache.dat");
            }
        }

        setupBroadcastReceivers();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the sync task,
     * unbinds the audio service, detaches the adapter's data source, asks the cache to save,
     * unbinds it, unregisters all receivers and drops view references; onStart reverses each step.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Podcast28111_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();

        if (a != null) {
            a.setDataSource(null);
        }

        // The save request uses the current cache reference before it is cleared below.
        AudioCacheService.startSaveCache(this, audioCacheService);

        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }

        // Unregister broadcast receivers
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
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

        hideRefreshIndicator();
    }

    /**
     * Reconciles cache records for every playlist item with the files on disk and with the audio
     * service's state, returning a Boolean that tells onPostExecute whether the list needs
     * redrawing.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {

        @Override
        protected void onCancelled() {
        }

        // Runs on a UI thread
        @Override
        protected void onPostExecute(Object o) {
            Boolean modified = (Boolean) o;

            // Cancelled runs and runs that changed nothing leave the list alone.
            if (!isCancelled() && modified) {
                if (recyclerView != null) {
                    RecyclerView.Adapter a = recyclerView.getAdapter();

                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean modified = false;
            // Read once, so onStop() clearing the field does not affect this run.
            AudioCacheService audioCacheService = Podcast28111.this.audioCacheService;
            // The playlist is snapshotted as well, so a receiver replacing the field mid-loop
            // cannot change the list being walked.
            Playlist playlist = Podcast28111.this.playlist;

            if (playlist != null && audioCacheService != null) {
                // When external storage is not readable every file counts as missing, so kept
                // items lose the kept flag and DOWNLOADED items fall back to NONE.
                boolean externalStorage = StorageUtils.isExternalStorageReadable();
                boolean loadTracks = StorageUtils.canDownload();

                // With a bound service the loop also resumes queued downloads and updates playback
                // markers; without one only the file checks run.
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // AudioItem.empty() stands in for the current item when the service plays
                    // another playlist.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem ai = playlist.getItem(i);

                        if (ai != null) {
                            String fileUrl = ai.uri;
                            boolean isCurrentItem = ai.isSameAs(currentItem);

                            if (audioCacheService.hasItem(fileUrl)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fileUrl);

                                // A kept item whose file has vanished loses its kept flag.
                                if (cacheItem.kept) {
                                    boolean fileExists = false;

                                    if (externalStorage) {
                                        if (audioCacheService != null && cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            String path = audioCacheService.getFilePath(cacheItem.fileName);

                                            if (new File(path).exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }

                                    if (!fileExists) {
                                        audioCacheService.setItemKept(fileUrl, false);
                                        modified = true;
                                    }
                                } else {
                                    // A DOWNLOADED item not yet kept becomes kept if its file
                                    // exists, otherwise it is reset to NONE; either way the list
                                    // is marked modified.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;

                                        if (externalStorage) {
                                            if (audioCacheService != null && cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0) {
                                                String path = audioCacheService.getFilePath(cacheItem.fileName);

                                                if (new File(path).exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }

                                        if (fileExists) {
                                            audioCacheService.setItemKept(fileUrl, true);
                                        } else {
                                            audioCacheService.setStatus(fileUrl, CacheItem.CacheState.NONE);
                                        }

                                        modified = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads are restarted when downloading is allowed, but
                                // only for remote items that are not live streams.
                                if (loadTracks && state == CacheItem.CacheState.QUEUED) {
                                    if (ai.isRemote() && !ai.trackType.isLiveStream()) {
                                        audioCacheService.downloadFile(ai.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // PLAYING or STREAMING markers on anything but the service's
                                    // current item are reset to STOPPED, for example after the
                                    // service moved to another track.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        audioCacheService.setStatus(fileUrl, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The current item's cache status follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState state = audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;

                                    audioCacheService.setStatus(fileUrl, state);
                                    modified = true;
                                } else if (audioService.isPaused()) {
                                    CacheItem.CacheState state = CacheItem.CacheState.PAUSED;

                                    audioCacheService.setStatus(fileUrl, state);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service only the kept-file checks and the DOWNLOADED
                    // reconciliation run.
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem ai = playlist.getItem(i);

                        if (ai != null) {
                            String fileUrl = ai.uri;

                            if (audioCacheService.hasItem(fileUrl)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fileUrl);

                                if (cacheItem.kept) {
                                    boolean fileExists = false;

                                    if (externalStorage) {
                                        if (audioCacheService != null && cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            String path = audioCacheService.getFilePath(cacheItem.fileName);

                                            if (new File(path).exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }

                                    if (!fileExists) {
                                        audioCacheService.setItemKept(fileUrl, false);
                                        modified = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;

                                        if (externalStorage) {
                                            if (audioCacheService != null && cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0) {
                                                String path = audioCacheService.getFilePath(cacheItem.fileName);

                                                if (new File(path).exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }

                                        if (fileExists) {
                                            audioCacheService.setItemKept(fileUrl, true);
                                        } else {
                                            audioCacheService.setStatus(fileUrl, CacheItem.CacheState.NONE);
                                        }

                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return modified;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back press and touches outside.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener onClickListener,
                                     DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Managed dialogs: each id is created once and reused until removeDialog, while
     * onPrepareDialog refreshes the content on every showDialog. Id 2 is the track-info dialog, id
     * 3 the indeterminate progress dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case 2: // Track info
                // Kept in the field so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                result = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case 3: // Show "Getting track info" dialog

                ProgressDialog dlg = new ProgressDialog(this);

                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog aborts the fetch and removes the dialog so the
                // next showDialog(3) creates it fresh; nothing is done when no fetch is running.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingLoadTask != null) {
                            pendingLoadTask.cancel(true);
                            pendingLoadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                result = dlg;

                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (heading, divider line, text) is shown with its text when non-empty and
        // hidden entirely with GONE otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty or missing title falls back to the "track has no title" string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll is applied after layout; before layout the
                            // content has no height and an immediate scrollTo would be clamped to
                            // 0.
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem ai = pendingItem;

            if (ai != null) {
                if (ai.trackType.isLiveStream()) {
                    // Example: a stream URI equal to lastBadHtml skips the download and shows the
                    // item with empty metadata instead.
                    if (isDifferentFromLastHtml(ai.uri)) {
                        pendingItem = ai;

                        Downloader metadataTask = new Downloader(new Podcast28111AudioCallback(this, ai));

                        pendingLoadTask = metadataTask;
                        metadataTask.execute(new String[]{ai.uri});
                        return;
                    }

                    showTrackInfo(ai, StreamMetadata.empty());
                    return;
                }

                pendingItem = ai;

                TrackInfoCallback listener = new Podcast28111TrackInfoCallback(this, ai);

                if (ai.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingLoadTask = assetTask;

                    try {
                        String fileName = ai.uri;
                        String folder = playlist.folder;
                        // The asset path joins the playlist folder and the file name, e.g. folder
                        // "audio" and "a.mp3" give "audio/a.mp3"; a null or empty folder uses the
                        // file name alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

                        // openFd throws IOException when the asset cannot be opened; the catch
                        // below clears the pending fetch and shows the info that the item itself
                        // carries.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        pendingLoadTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Podcast28111ShowTrackInfoTask(this, ai));
                        }

                        return;
                    }
                }

                RemoteInfoTask urlTask = new RemoteInfoTask(listener);
                pendingLoadTask = urlTask;
                urlTask.execute(new String[]{ai.uri});
                return;
            }

            // Reached when no pending item was restored; an error task is posted instead of a
            // fetch.
            if (handler != null) {
                handler.post(new Podcast28111TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Called with fetched results; clears the pending fetch and posts the display work to the
     * handler, where the progress dialog is removed, the title and stream statistics are built,
     * artist, album and year are blanked, the description comes from the item, scroll resets to 0,
     * and the info dialog (id 2) opens.
     */
    void showTrackInfo(final AudioItem ai, final StreamMetadata md) {
        pendingLoadTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Add track title
                    String info;
                    StringBuilder sb = new StringBuilder();
                    String lineSep = System.getProperty("line.separator");
                    String shoutcastInfo = "";

                    // Prepare Shoutcast info
                    if (md != null && md != StreamMetadata.empty()) {
                        // Status, listeners, bitrate and metadata
                        if (md.getSongTitle().length() > 0) {
                            // A non-empty song title is appended after a blank line, e.g.
                            // "Station", "", "Current song".
                            info = ai.title + lineSep + lineSep + md.getSongTitle();
                        } else {
                            info = ai.title;
                        }

                        // A non-zero status shows as online; the lines then list current and
                        // unique listeners, peak, maximum and bitrate, separated by the platform
                        // line separator.
                        sb
                                .append(getString(md.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(lineSep)
                                .append(getString(R.string.metadata_current_listeners, md.currentListeners, md.uniqueListeners))
                                .append(lineSep)
                                .append(getString(R.string.metadata_peak_listeners, md.peakListeners))
                                .append(lineSep)
                                .append(getString(R.string.metadata_max_listeners, md.maxListeners))
                                .append(lineSep)
                                .append(getString(R.string.metadata_bitrate, md.bitrate));

                        shoutcastInfo = sb.toString();
                    } else {
                        info = ai.title;
                    }

                    trackInfoTitle = info;
                    trackInfoShoutcast = shoutcastInfo;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // Description
                    trackInfoDescription = ai.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);
                    isDifferentFromLastHtml(ai.uri);
                }
            });
        }
    }

    /**
     * Null URLs give false; when lastBadHtml is null any non-null URL counts as different.
     */
    private boolean isDifferentFromLastHtml(String url) {
        boolean result = false;

        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Builds share text "title (location, show, date) uri" with only the parts present, wrapped in
     * the "listening to" string. Example: title "Ep 5", album "Talk", no location, date set gives
     * "Ep 5 (Talk, <abbreviated date>) <uri>". Without a title only the URI is used; with neither
     * the wrapper gets an empty string.
     */
    private String describeItem(AudioItem ai) {
        String info = "";

        if (ai != null) {
            if (ai.title != null && ai.title.length() > 0) {
                String station = ai.title;
                String location = "";
                String show = "";
                String date = "";
                boolean hasLocation = false;
                boolean hasShow = false;
                boolean hasDate = false;

                if (ai.location != null && ai.location.length() > 0) {
                    location = ai.location;
                    hasLocation = true;
                }

                if (ai.album != null && ai.album.length() > 0) {
                    show = ai.album;
                    hasShow = true;
                }

                // The date string is parsed by DateParser and formatted by DateUtils as an
                // abbreviated date in the device locale.
                if (ai.date != null && ai.date.length() > 0) {
                    date = ai.date;
                    hasDate = true;
                }

                info = station;

                if (hasLocation || hasShow || hasDate) {
                    info = station + " (";

                    if (hasLocation) {
                        info += location;

                        if (hasShow) {
                            info += ", " + show;
                        }

                        if (hasDate) {
                            info += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasShow) {
                        info += show;

                        if (hasDate) {
                            info += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        info += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    info += ")";
                }

                if (info.length() > 0) {
                    info = info + " ";
                }

                info += ai.uri;
            } else if (ai.uri != null && ai.uri.length() > 0) {
                info = ai.uri;
            }
        }

        info = getString(R.string.listening_to, info);

        return info;
    }

    /**
     * "Go to current track" is visible only when the service is playing this playlist and it has a
     * current index; the invalidate calls after service connection and playlist loads re-run this.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        boolean enabled = false;

        if (menuItem != null) {
            if (playlist != null && audioService != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.getCurrentIndex() != -1) {
                    enabled = true;
                }

                menuItem.setVisible(enabled);
            } else {
                menuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is kept as an always-shown action with its icon only when shareMenuShown is
     * set, otherwise removed; the refresh item is kept only for expandable playlists, and a
     * spinner deferred earlier is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if(shareMenuShown) {
            MenuItem item;
            item = menu.findItem(R.id.share);
            if(item != null) {
                int showAlways = MenuItem.SHOW_AS_ACTION_ALWAYS;

                item.setShowAsAction(showAlways);

                if (item != null) {
                    item.setShowAsAction(showAlways);

                    item.setIcon(R.drawable.ic_share_black_24dp);

                }
            }
        }else{
            menu.removeItem(R.id.share);
        }

        if(refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshInProgress) {
                showRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Items that leave result false are passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;
        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode innerShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                result = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode innerShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                result = false;
                break;
            }

            // Repeat choices need a playlist; a null message means no toast is shown.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }

                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }

                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;

            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);

                startActivity(intent);

                break;

            case R.id.share:
                String shareText = "";

                // Sharing prefers the service's now-playing text, skipped when it equals the "no
                // track" placeholder, followed by the current item's URI; otherwise the playlist's
                // current item is described; the app name is the last fallback.
                if (audioService != null && audioService.hasNowPlaying()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem ai = audioService.getCurrentItem();

                    if (ai != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ResourceLookup.getAppName(this, colorIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
                break;

            // Saves the scroll position first, since the expansion result refreshes the adapter
            // and restores scroll from preferences.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                boolean launched = false;

                // Opens the episode screen on the track the service is playing from this playlist;
                // otherwise a toast explains there is no current track.
                if (playlist != null && audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();

                    if (isCurrentPlaylist && trackIndex != -1) {
                        Intent gotoCurrentIntent = new Intent(this, Podcast28111_Episode.class);

                        gotoCurrentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        gotoCurrentIntent.putExtra("TRACK_INDEX", trackIndex);

                        Podcast28111_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(gotoCurrentIntent);
                        launched = true;
                    }
                }

                if (!launched) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                break;

            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Wraps the play intent for use by the cache service after a download; flags 0 means an equal
     * intent with the same request code reuses the existing PendingIntent, so callers pass a fresh
     * code.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int position,
                                                 String title, int requestCode) {
        Intent launchIntent = createPlayIntent(context, playlist, position, title);
        PendingIntent result = PendingIntent.getService(context, requestCode, launchIntent, 0);

        return result;
    }

    /**
     * Builds the AudioService PLAY intent with track index, player type, playlist id, manager
     * action prefix and optional title, plus a PendingIntent that starts this podcast's playlist
     * load from PLAYLIST_FILENAME.
     */
    static private Intent createPlayIntent(Context context, Playlist playlist, int position, String title) {
        Intent startIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, context, AudioService.class);

        startIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", position);
        startIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            startIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_ID", playlist.id);

        }

        // Tell the service which intent to use to load the playlist
        startIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_MANAGER_PREFIX", Podcast28111_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            startIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TITLE", title);
        }

        // Add the intent that would start the playlist loader
        Intent loadPlaylistIntent = Podcast28111_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // The nested load intent gets its own request code so it does not collide with other
        // PendingIntents for the same service.
        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0);

        startIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

        return startIntent;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28111_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int toolbarColor) {
        // Stores the default colour, not the second argument, whenever it is not -1.
        if (defaultColor != -1) {
            this.toolbarColor = defaultColor;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Always yields "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Records the pending action first because a grant arrives later in
     * onRequestPermissionsResult, with the action code (1 to 3) as request code. With storage
     * already granted the action runs immediately and the pending pair is cleared.
     */
    private void ensureStoragePermission(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored action code, so
                                        // onRequestPermissionsResult can tell which ringtone type
                                        // was asked for.
                                        ActivityCompat.requestPermissions(Podcast28111.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);

                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Action codes map 1 → TYPE_RINGTONE, 2 → TYPE_NOTIFICATION, 3 → TYPE_ALARM; other
            // codes do nothing.
            switch (ringtoneType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Explains the need first; OK opens the system Manage Write Settings page for this app with
     * request code 50, and the pending action resumes in onActivityResult. Cancel, back and any
     * other button drop the pending action.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.welmebex.Anasheed_Mishari_Alafasy"));

                                startActivityForResult(intent, 50);

                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the ringtone action code from ensureStoragePermission; an empty
        // grant array means the request was cancelled, and only a granted first result runs
        // setRingtone with the stored track index.
        switch (requestCode) {
            case 1: { // Ringtone
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: { // Notification
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: { // Alarm
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Cleared after every result, including codes passed to the superclass.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the banner into the same contentAdLayout used in onCreate.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The audio_main layout provides the views found elsewhere in this class: recycler,
        // contentAdLayout, track_title and time_current.
        setContentView(R.layout.audio_main);
    }
}
