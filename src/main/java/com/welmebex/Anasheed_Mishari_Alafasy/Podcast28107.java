/*
 * Lists a podcast's episodes and lets the user play, stream, download, delete, rewind, share and
 * inspect them. It binds to a playback service and a download-cache service in onStart and
 * releases both in onStop. The connection callbacks push this screen's playlist into the playback
 * service, attach the cache service to the list adapter and start a background task that checks
 * cache entries against files on disk and against the playing track. When the episode arrays are
 * expandable, the playlist comes from a playlist-manager service that loads a saved JSON file or
 * expands the feed and replies through local broadcasts; otherwise it is built from resource
 * arrays in onCreate. Context-menu entries carry the row index as item id and the action as group
 * id, and the three sound groups also serve as permission request codes.
 */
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

/**
 * Extends the base activity and serves as the click listener for the transport buttons, the
 * episode-click listener and the context-menu builder for every PlaylistAdapter row this screen
 * creates.
 */
public class Podcast28107 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.EpisodeClickListener,
                   PlaylistAdapter.ContextMenuCreator
{
    //
    //  Context menu groups (also used as permission request codes for the sound groups)
    //

    private static final int SET_RINGTONE_MENU_ITEM_GROUP = 1;
    /**
     * Groups 1 to 3 double as runtime-permission request codes: setRingtoneWithPermission passes
     * the group to requestPermissions, and onRequestPermissionsResult switches on the same values,
     * so these three must stay distinct from every other request code used here.
     */
    private static final int SET_NOTIFICATION_MENU_ITEM_GROUP = 2;
    private static final int SET_ALARM_MENU_ITEM_GROUP = 3;
    /**
     * Each context-menu entry is added with one of these group ids and with the row's track index
     * as its item id, so onContextItemSelected recovers both the action and the row from a single
     * MenuItem.
     */
    private static final int SHARE_CONTEXT_MENU_ITEM_GROUP = 4;
    private static final int TRACK_INFO_CONTEXT_MENU_ITEM_GROUP = 6;
    /**
     * The download-related groups are only offered by onCreateItemContextMenu for remote tracks
     * that are not already cached.
     */
    private static final int DOWNLOAD_AND_PLAY_CONTEXT_MENU_ITEM_GROUP = 11;
    private static final int DOWNLOAD_CONTEXT_MENU_ITEM_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_CONTEXT_MENU_ITEM_GROUP = 13;
    private static final int STREAM_CONTEXT_MENU_ITEM_GROUP = 14;
    private static final int PLAY_CONTEXT_MENU_ITEM_GROUP = 15;
    private static final int PAUSE_CONTEXT_MENU_ITEM_GROUP = 16;
    private static final int STOP_CONTEXT_MENU_ITEM_GROUP = 17;
    private static final int REWIND_CONTEXT_MENU_ITEM_GROUP = 18;
    private static final int DELETE_CONTEXT_MENU_ITEM_GROUP = 19;

    /**
     * Managed-dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog; they
     * share no namespace with the menu groups, so reusing 2 and 3 does not collide.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Shown while track details are fetched; onPrepareDialog starts the fetch each time this
     * dialog is shown.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it and resumes
     * the pending sound action if the permission is now granted.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Static and false unless set elsewhere; onCreateItemContextMenu adds the Download and
     * Download-and-play entries only while it is true.
     */
    private static boolean downloadEnabled;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static ParentChecker parentChecker =
            new ParentChecker();

    /**
     * Stays -1 until onCreate resolves it through ResourceLookup; the share paths use it to fetch
     * the app name for the fallback text.
     */
    int themeId = -1;

    //
    //  Current state
    //

    protected RecyclerView recyclerView;
    /**
     * onPause stores the first fully visible row through this manager and refreshList scrolls back
     * to the stored row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the refresh
     * action is not needed; the spinner helpers treat null as not yet available.
     */
    private MenuItem refreshMenuItem;
    /**
     * True for expandable playlists; onCreateOptionsMenu keeps the refresh item only while this is
     * set, and it is carried across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records that a spinner was requested while the refresh item did not exist yet;
     * onCreateOptionsMenu starts it once the item appears. Saved as StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;

    /**
     * True while the track-info dialog is on screen; its OK button and cancel listener clear it,
     * and onCreate uses it to pick the playlist cache age.
     */
    boolean showingTrackInfo;
    /**
     * The track whose details are being fetched; it is saved as a parcelable so that a recreation
     * in the middle of a fetch still counts as a dialog being shown.
     */
    AudioItem pendingAudioItem;

    /**
     * The list shown here; it is replaced when the playlist manager reports a load or an
     * expansion, and the playback service may get this same object.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AdapterDataSource pendingCacheItem;

    /**
     * True when the episode arrays need expanding through the playlist manager rather than being
     * read directly; it decides whether onStop saves the playlist and whether onRestart reloads
     * it.
     */
    private boolean playlistExpandable;

    //
    //  Permission handling
    //

    private int pendingPermissionGroup = -1;
    /**
     * Holds the track index waiting for a sound action, despite its name; -1 in both pending
     * fields means no action is waiting, and every outcome of a permission flow resets both to -1.
     */
    private int pendingPermissionMode = -1;

    //
    //  Audio service
    //

    private int autoPlayTrack = -1;

    /**
     * Set from the binder in onServiceConnected and dropped in onDestroy; nearly every method
     * checks it for null before use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Replaced in onStart with the default play mode from PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * serviceStarted becomes true as soon as a bind is requested, so onStop unbinds when either
     * flag is set, even if the connection never completed.
     */
    private boolean serviceBound;
    private boolean serviceStarted;

    /**
     * Same pair for the cache service; onStart binds it only when both flags are false.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;

    /**
     * Each context-menu handler for alarm, notification, ringtone and share acts only while its
     * flag is true.
     */
    private boolean allowSetAlarm = false;
    private boolean allowSetNotification = false;
    private boolean allowSetRingtone = false;
    private boolean allowShare = false;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
     */
    private boolean showShareAction = false;

    //
    //  User interface
    //

    private int cachedSeekPosition = -536870913;
    private int pendingSeekPosition = -536870913;
    /**
     * Kept after its first use so repeated repeat-mode changes reuse one Toast and replace its
     * text rather than queuing several.
     */
    private Toast toast = null;
    /**
     * Progress updates are skipped while this is null; onStop clears it.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by id the first time a position update needs it.
     */
    private TextView currentTimeView;
    /**
     * The view inflated for the track-info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog, saved on recreation and applied again when
     * the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * These strings feed the track-info dialog and are saved in instance state; an empty or null
     * value hides that section's heading, rule and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Obtained in onCreate; every receiver below is registered and unregistered through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A non-null receiver field means it is registered: onStart registers only when the field is
     * null and onStop unregisters and nulls it, so each receiver is registered at most once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cached track-title view; playTrack and onStop reset it so the next setStatusText looks it up
     * again.
     */
    private TextView trackTitleView;
    /**
     * The most recently started reconciliation task; onStop cancels the one held here.
     */
    private CacheRefreshTask refreshTask;
    /**
     * Last status or error text, saved in instance state and shown again in onCreate.
     */
    private String statusText;
    /**
     * The running track-info fetch; cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared against a track URI by isNewTrackInfo and saved under the key LastBad7Html; marked
     * volatile so writes from another thread become visible on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;      // true if retaining for a configuration change
    /**
     * When true and no explicit track was requested, the first track plays once the playback
     * service is available; onCreate starts it at false.
     */
    private boolean autoPlayPending;
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Last toolbar background color reported by onToolbarSwatchReady.
     */
    private int toolbarColor;

    //
    //  Timers and handlers
    //

    private final Handler handler = new Handler();

    /**
     * Each run toggles the current-time label between visible and invisible, giving a blink when
     * the timer calls it repeatedly.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable()
    {
        @Override
        final public void run() {
            // Without a time view there is nothing to blink and the flag is left as it is.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // blinkVisible holds the state for the next run, so runs alternate: false then
                // true then false.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first blink run hides the label.
     */
    private boolean blinkVisible = false;

    /**
     * Polls the playback service once a second: it copies the position into the seek bar and time
     * label, then schedules itself again on the seek bar only while playing, so it stops by itself
     * after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        final public void run() {
            if ((audioService != null) &&
                (seekBar != null)) {
                // A position of -1 means the service has no position; the label then reads 0:00
                // instead of a formatted time.
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    // Looked up by id on first use because the field starts null.
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        // Example: a position of 75000 milliseconds is passed to
                        // TimeFormatter.formatMillis for the label text.
                        currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                    }
                }
                else {
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    // Rescheduling through the seek bar ties the loop to that view's message
                    // queue; once isPlaying is false no further run is posted.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    //  Service binding
    //---------------------------------------------------------------------------------------------

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Runs on the main thread after bindService succeeds. It makes this screen's playlist and
        // the service's playlist agree, starts cache reconciliation and then performs any autoplay
        // requested by the launching intent.
        @Override
        final public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder;

            binder = (ServiceBinder)service;
            // The binder holds a reference that get() may return null for; then the playlist block
            // is skipped, but the service still counts as bound.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            //
            //  Initialize the service with the current playlist
            //

            if ((playlist != null) && (audioService != null)) {
                // The service may already hold a playlist from an earlier visit or another screen;
                // an empty one is treated the same as none.
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    //
                    //  The service already has a playlist
                    //

                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's own playlist object keeps current index and
                        // playback state in line with what is actually playing, and the adapter is
                        // switched to that same object.
                        playlist = servicePlaylist;

                        // Every call that hands a playlist to the service also sets playerType to
                        // 2, the same value the play intents carry in their PLAYER_TYPE extra.
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        // The adapter must show the adopted object, or rows would reflect a stale
                        // copy.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    //
                    //  The service is starting fresh
                    //

                    audioService.setPlaylist(playlist);
                    // Player type and active flag are set right after the playlist, matching the
                    // other path.
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Reconciliation now also covers playing states, since a playback service is
                // present.
                refreshTask = new CacheRefreshTask();
                if (refreshTask != null) {
                    refreshTask.execute(new Void[0]);
                }

                // An explicit track index from the AutoPlayTrack extra wins over the generic flag;
                // both are cleared so autoplay fires only once. Example: extra 3 leads to
                // playTrack(3), then autoPlayTrack becomes -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Makes onPrepareOptionsMenu recompute whether the go-to-current-track item is visible
            // now that a service is present.
            supportInvalidateOptionsMenu();
        }

        @Override
        final public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; when it connects, its cache index is loaded and it becomes
     * the data source that the list rows read download state from.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        final public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder;

            binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;

            // The order matters: the general cache file is selected first, then this podcast's
            // file is merged in; onStart repeats the same pair when the service is already bound,
            // and the LOADED receiver reacts to either name.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast28107_cache.dat");
            // Reactivates playback only when the service is playing this same playlist, so another
            // screen's playback is left alone.
            if ((audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // Gives the rows access to download state; before this the adapter may have been built
            // with a null data source.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setDataSource(audioCacheService);
            }

            // Reconciliation runs from both connections so it happens with whichever services are
            // bound at that moment; the field keeps the latest task for onStop to cancel.
            refreshTask = new CacheRefreshTask();
            if (refreshTask != null) {
                refreshTask.execute(new Void[0]);
            }
        }

        @Override
        final public void onServiceDisconnected(ComponentName name) {
            // The cache state no longer applies, so the pending item is dropped and the adapter is
            // detached from the service.
            cacheServiceBound = false;
            pendingCacheItem = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setDataSource(null);
            }
        }
    };

    //  Cache state refresh
    //---------------------------------------------------------------------------------------------

    final class CacheRefreshTask extends AsyncTask
    {
        /**
         * Runs off the UI thread and returns Boolean true when any cache entry was changed, which
         * onPostExecute uses to decide whether to redraw the list. With a playback service it also
         * writes playing, streaming, paused and stopped states; without one it only checks files.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Reads both fields into locals once so the loop works on fixed references even if the
            // activity changes the fields meanwhile.
            final AudioCacheService audioCacheService = Podcast28107.this.audioCacheService;
            Playlist playlist = Podcast28107.this.playlist;
            boolean result;

            result = false;

            if ((playlist != null) &&
                (audioCacheService != null)) {
                //
                //  Check for cache files that have been deleted but which the cache service
                //  still thinks exist.
                //

                boolean cacheMounted;
                boolean cacheEnabled;

                // Storage readability and download permission are checked once for the whole run
                // rather than once per item.
                cacheMounted = StorageUtils.isExternalStorageReadable();
                cacheEnabled = StorageUtils.canDownload();

                if (audioService != null) {
                    boolean servicePlaying;
                    AudioItem audioItem;

                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // current item so that the per-item comparison below works on a placeholder.
                    servicePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (servicePlaying) {
                        audioItem = audioService.getCurrentItem();
                    }
                    else {
                        audioItem = AudioItem.empty();
                    }

                    int itemCount = playlist.size();

                    for (int i = 0; i < itemCount; i++) {
                        // Checked at the top of each item so that the cancel(true) in onStop ends
                        // the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String itemUri;
                            boolean currentItemIsPlaying;

                            itemUri = item.uri;
                            // Compared once per item and reused by the stop and state-sync steps
                            // below.
                            currentItemIsPlaying = item.isSameAs(audioItem);

                            // Items the cache service has never tracked are skipped for the file
                            // checks, though they can still receive a playing state below.
                            if (audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem;
                                boolean fileExists;

                                fileExists = false;
                                cacheItem = audioCacheService.getCacheItem(itemUri);

                                // A kept item whose file cannot be confirmed loses its kept flag.
                                // Example: with storage unreadable, cacheMounted is false,
                                // fileExists stays false and setItemKept(uri, false) runs.
                                if (cacheItem.kept) {
                                    if (cacheMounted &&
                                        (audioCacheService != null)) {
                                        String filename;
                                        String filepath;

                                        filename = cacheItem.fileName;
                                        if ((filename != null) &&
                                            (filename.length() > 0)) {
                                            // The cache service turns a bare file name into a full
                                            // path; an empty or null name leaves fileExists false.
                                            filepath = audioCacheService.getFilePath(filename);
                                            File file = new File(filepath);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        audioCacheService.setItemKept(itemUri,
                                                                         false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but not kept entry is promoted to kept when its
                                    // file exists and reset to NONE when it does not; both
                                    // outcomes mark the run as changed.
                                    if (cacheMounted &&
                                         (audioCacheService != null)) {
                                        String filename;
                                        String filepath;

                                        filename = cacheItem.fileName;
                                        if ((filename != null) &&
                                            (filename.length() > 0)) {
                                            filepath = audioCacheService.getFilePath(filename);
                                            File file = new File(filepath);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (fileExists) {
                                        audioCacheService.setItemKept(itemUri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // The state is read from the cacheItem object fetched above, after
                                // any changes just sent to the service.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items start downloading only when downloads are allowed,
                                // and only for remote tracks that are not live streams.
                                if (cacheEnabled &&
                                    (cacheState == CacheItem.CacheState.QUEUED)) {
                                    //
                                    //  Download queued tracks if possible
                                    //

                                    if (item.isRemote() &&
                                        !item.trackType.isLiveStream()) {
                                        // The second argument is false here, as at the other
                                        // plain-download call site in this class.
                                        audioCacheService.downloadFile(item.uri, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                         (cacheState == CacheItem.CacheState.STREAMING)) {
                                    //
                                    //  Change the cache item's status if the playlist item is
                                    //  no longer playing.
                                    //

                                    if (!servicePlaying ||
                                        !currentItemIsPlaying) {
                                        // An item still marked playing or streaming becomes
                                        // STOPPED when this playlist is not the service's or the
                                        // item is not the current one, which clears stale states
                                        // left by a previous session.
                                        audioCacheService.setStatus(itemUri,
                                                                         CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current item's cache state mirrors the service: playing gives
                            // STREAMING or PLAYING depending on isStreaming, paused gives PAUSED.
                            if (servicePlaying &&
                                currentItemIsPlaying) {
                                CacheItem.CacheState newState;

                                if (audioService.isPlaying()) {
                                    newState = audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if (audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    // Neither playing nor paused: the item's cache state is left
                                    // unchanged and the loop moves to the next item.
                                    continue;
                                }
                                audioCacheService.setStatus(itemUri, newState);
                                result = true;
                            }
                        }
                    }
                }
                else {
                    //
                    //  The audio service isn't bound. Reset any cache items whose file is missing.
                    //

                    int itemCount;

                    // Without a playback service only the file checks run; playing states are left
                    // for a later run once the service is bound.
                    itemCount = playlist.size();

                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item;

                        item = playlist.getItem(i);

                        if (item != null) {
                            String itemUri;

                            itemUri = item.uri;
                            if (audioCacheService.hasItem(itemUri)) {
                                boolean fileExists;
                                CacheItem cacheItem;

                                fileExists = false;
                                cacheItem = audioCacheService.getCacheItem(itemUri);

                                if (cacheItem.kept) {
                                    if (cacheMounted &&
                                        (audioCacheService != null)) {
                                        String filename;
                                        String filepath;

                                        filename = cacheItem.fileName;
                                        if ((filename != null) &&
                                            (filename.length() > 0)) {
                                            filepath = audioCacheService.getFilePath(filename);
                                            File file = new File(filepath);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        audioCacheService.setItemKept(itemUri,
                                                                         false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheMounted &&
                                        (audioCacheService != null)) {
                                        String filename;
                                        String filepath;

                                        filename = cacheItem.fileName;
                                        if ((filename != null) &&
                                            (filename.length() > 0)) {
                                            filepath = audioCacheService.getFilePath(filename);
                                            File file = new File(filepath);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (fileExists) {
                                        audioCacheService.setItemKept(itemUri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the task uses the raw AsyncTask type, whose result is an Object.
            return Boolean.valueOf(result);
        }

        /**
         * Runs on the UI thread and redraws the whole list only when the task was not cancelled
         * and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            if (!isCancelled() && ((Boolean)result).booleanValue()) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    //  Broadcast receivers
    //---------------------------------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Delivered on the main thread through the local broadcast manager; it dispatches on the
         * cache broadcast action and mostly redraws the list or shows a message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any status change may affect any row's icon, so the whole list is redrawn.
            if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String sourceUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if ((sourceUri != null) &&
                    (sourceUri.length() > 0) &&
                    (playlist != null)) {
                    playlist.indexOfUri(sourceUri);
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED".equals(action)) {
                // The message is shown only when the deleted URI belongs to this playlist, so
                // deletions of other files raise nothing here.
                String sourceUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if ((sourceUri != null) &&
                    (sourceUri.length() > 0) &&
                    (playlist != null)) {
                    if (playlist.indexOfUri(sourceUri) != -1) {
                        Toast.makeText(Podcast28107.this,
                                       R.string.downloaded_file_deleted,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED".equals(action)) {
                //
                //  Cache index has been loaded
                //

                String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");
                // Reacts only to the two cache files this screen loads; it then reruns
                // reconciliation and redraws so rows reflect the freshly loaded index.
                if ((filename != null) &&
                    (filename.equals("audio_cache.dat") ||
                     filename.equals("Podcast28107_cache.dat"))) {
                    refreshTask = new CacheRefreshTask();
                    if (refreshTask != null) {
                        refreshTask.execute(new Void[0]);
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED".equals(action)) {
                //  Nothing to do for a cancelled download
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage;

                errorMessage = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
                // Null or empty error text is ignored; anything else is shown as a long toast.
                if ((errorMessage != null) &&
                    (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast28107.this,
                                   errorMessage,
                                   Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Drops every broadcast unless the service is playing this screen's playlist, so playback
         * started from another list does not move this seek bar or change the list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackActive()) {
                return;
            }
            if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED".equals(action)) {
                //
                //  Podcast playback state changed.
                //

                intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATE");
                intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 0);

                // A state change may move the playing marker, so every row is redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts are ignored after onStop has nulled the seek bar; a missing
                // extra reads as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                    }
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR".equals(action)) {
                String errorMessage;

                errorMessage = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
                // Shown in the track-title view and also kept in statusText, so it reappears after
                // recreation.
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart for the ringtone service's two result actions; receiving either
         * one changes no state here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles replies from the playlist manager: a loaded or expanded playlist replaces the
         * current one, a failed load triggers expansion, and an expansion error stops the refresh
         * spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28107.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean oldPlaylistWasActive;

                // Must be computed before playlist is replaced, since it compares against the old
                // list: true when the service has no playlist or plays the same one.
                oldPlaylistWasActive = (audioService != null) &&
                                       ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat mode is reset to OFF and the shuffle mode comes from getPlaybackOrder for
                // every loaded list.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                // The manager hands the result over through a static slot rather than in the
                // broadcast; a null means nothing usable and the screen keeps its current list.
                Playlist newPlaylist = Podcast28107_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing before refreshList copies the service's current index and playback
                    // state into the new list, so the right row is marked when the list redraws.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // A list read back from the saved file is written out again; the expanded
                    // branch below skips this because expandPlaylist already asked for a save
                    // after expanding.
                    savePlaylist();
                    if (oldPlaylistWasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //
                //  The saved playlist file didn't load, start expanding the playlist
                //

                expandPlaylist();
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28107.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as the loaded case, but the spinner is stopped whether or not a
                // playlist arrived.
                boolean oldPlaylistWasActive;

                oldPlaylistWasActive = (audioService != null) &&
                                       ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist newPlaylist = Podcast28107_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    if (oldPlaylistWasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28107.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28107.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName;

                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaylistStatus constant, so the manager must send an exact constant name.
                statusName = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch(status) {
                    // Only an expansion failure stops the spinner; other error statuses change
                    // nothing here.
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    //  Static methods
    //---------------------------------------------------------------------------------------------

    static PendingIntent createPlayPendingIntent(Context context,
                                                            Playlist playlist,
                                                            int trackIndex,
                                                            String trackInfo,
                                                            int requestCode)
    {
        // Wraps the play intent in a service PendingIntent under the caller's request code. Two
        // PendingIntents with the same code and an equal intent resolve to the same one, with
        // extras not part of the match, so callers pass a fresh RequestCodes.next() value.
        PendingIntent result;
        Intent intent;

        intent = createPlayIntent(context, playlist, trackIndex, trackInfo);
        result = PendingIntent.getService(context,
                                          requestCode,
                                          intent,
                                          0);
        return result;
    }

    /**
     * Builds a PLAY intent aimed at AudioService carrying the track index, player type 2, the
     * playlist id, the manager's action prefix, an optional title, and a nested PendingIntent that
     * loads the saved playlist JSON, so whatever fires the intent can also have the list loaded.
     */
    private static Intent createPlayIntent(Context context,
                                           Playlist playlist,
                                           int trackIndex,
                                           String trackInfo)
    {
        Intent result;

        result = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY",
                            null,
                            context,
                            AudioService.class);
        result.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
        result.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            result.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_ID", playlist.id);
        }
        result.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_MANAGER_PREFIX",
                             Podcast28107_PlaylistManager.getActionPrefix());
        // A null or empty title adds no TITLE extra.
        if ((trackInfo != null) && !trackInfo.isEmpty()) {
            result.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TITLE",
                                 trackInfo);
        }

        // The load request gets its own fresh request code so it never matches an earlier
        // PendingIntent.
        Intent loadIntent =
                Podcast28107_PlaylistManager.createLoadIntent(context, "Podcast28107_playlist.json");
        result.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_LOAD_INTENT",
                             PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        return result;
    }

    private static String getAnalyticsEventName() {
        // Example: "Podcast" lowercased gives "podcast", so the result is "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    //  Instance methods
    //---------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28107_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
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
    protected void setContentView() {
        // The audio_main layout must supply the recycler, time, track-title and ad views that are
        // later found by id.
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the playlist manager to write the current list to the playlist JSON file; the list is
     * placed in the manager's static slot first, because the manager reads it from there when the
     * SAVE intent arrives.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28107.PlaylistManager.action.SAVE",
                            null,
                            this,
                            Podcast28107_PlaylistManager.class);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME",
                             "Podcast28107_playlist.json");
        Podcast28107_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Requests a fresh expansion of the episode arrays by the playlist manager; the reply comes
     * back as PLAYLIST_EXPANDED or as an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28107.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Podcast28107_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The name, kind, modes and episode-screen class match those used when onCreate builds the
        // list directly, so both paths give lists with the same identity.
        expander.name = "Podcast28107/podcast_playlist_0";
        expander.kind = Playlist.PlaylistKind.MANUAL;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28107_Episode";
        // An empty shell with the right metadata is published before the service starts, so the
        // manager has the settings to fill in.
        Podcast28107_PlaylistManager.setLoadedPlaylist(expander.build());

        // Only resource ids travel in the intent; the manager reads the four parallel arrays of
        // files, titles, descriptions and track types itself.
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Podcast28107_track_files);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Podcast28107_track_titles);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Podcast28107_track_descriptions);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Podcast28107_track_types);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME",
                        "Podcast28107_playlist.json");
        // Saving after expanding is why the EXPANDED receiver branch does not call savePlaylist
        // itself.
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Started after the request is sent; if the refresh item does not exist yet, this only
        // records that the spinner should start once it does.
        startRefreshAnimation();
    }

    //
    //  Mirror the audio service's playlist to the new one if necessary
    //

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service, first copying the service's current track index and
        // playback state when the service holds the same playlist in a different object. When the
        // service plays a different playlist it returns early and leaves the service alone; when
        // the service has no playlist, newPlaylist is set directly.
        if ((audioService != null) &&
            (newPlaylist != null)) {
            Playlist servicePlaylist;

            servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // The comparison uses the playlist field; both callers have just assigned
                // newPlaylist to that field, so the two are the same object at this point.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    // The index is recomputed only when the service's index is -1 or no longer
                    // points at its current item. Example: service index -1 and the current item's
                    // URI sits at row 2 of the new list, so indexOf may miss, indexOfUri returns 2
                    // and row 2 becomes current.
                    if ((serviceTrackIndex == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex),
                                                 audioService.getCurrentItem())) {
                        AudioItem currentTrack;

                        currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            serviceTrackIndex = newPlaylist.indexOf(currentTrack);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else {
                            serviceTrackIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range for the new list, leaves the new list's
                    // current index untouched.
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // Copying the playback state lets rows and context menus reflect what the service
                // is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Builds the adapter on first use and afterwards only swaps in the playlist and cache source,
     * then restores the saved scroll row and performs any pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter gets this activity as context, click listener and context-menu builder;
            // the cache service may still be null here and is attached when it connects.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                              this,
                                                              this,
                                                              playlist,
                                                              audioCacheService,
                                                              R.layout.podcast_list_row_podcast28107));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache service is not pushed, so a data source that is already attached is
                // kept.
                if (audioCacheService != null) {
                    adapter.setDataSource(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if ((playlist != null) &&
            (audioService != null)) {
            boolean autoPlayNeeded;

            autoPlayNeeded = false;
            // Autoplay starts only when the service is stopped, or paused on another playlist;
            // paused on this playlist it stays as the user left it. Either way the request is
            // consumed.
            if (autoPlayTrack >= 0) {
                boolean servicePlaylistIsActive;

                servicePlaylistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    autoPlayNeeded = true;
                }
                else if (audioService.isPaused() &&
                         !servicePlaylistIsActive) {
                    autoPlayNeeded = true;
                }
                if (autoPlayNeeded) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean servicePlaylistIsActive;

                servicePlaylistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    autoPlayNeeded = true;
                }
                else if (audioService.isPaused() &&
                         !servicePlaylistIsActive) {
                    autoPlayNeeded = true;
                }
                if (autoPlayNeeded) {
                    playTrack(0);
                }
            }
            else {
                // Nothing was requested, so autoPlayPending needs no reset.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Returns the shuffle mode applied to new playlists and read by the shuffle indicator; the
     * starting value is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private void restoreScrollPosition() {
        // Activity-private preferences; with no stored value the list scrolls to row 0.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row plus the playlist's playback state and current index into
     * the activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible or
            // the list is empty; that case is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before onPause returns, so a restart straight
                    // afterwards reads the new value.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // The second argument is passed straight to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from a resource array, so they change without touching this code.
        String[] result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    /**
     * True only when both objects exist and the service's playlist is the same list as this
     * screen's; it gates the playback receiver and the previous and next buttons.
     */
    private boolean isPlaybackActive() {
        return (audioService != null) &&
               (playlist != null) &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as a phone being present; only PHONE_TYPE_NONE
        // reports a device without one.
        if ((telephonyManager == null) ||
            (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        }
        return false;
    }

    private static boolean isExternalStorageMounted() {
        // Only the exact MEDIA_MOUNTED state passes, so storage mounted read-only counts as not
        // mounted.
        boolean result = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return result;
    }

    private boolean canWriteSettings() {
        boolean result;

        // From API 23 the write-settings grant is checked at runtime; on older releases the check
        // is skipped and true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        else {
            result = true;
        }
        return result;
    }

    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Swaps a ProgressBar in as the item's action view and clears the deferred flag;
            // without the item, the flag makes onCreateOptionsMenu start the spinner later.
            MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Removing the action view brings back the item's icon; the deferred flag is cleared
            // either way.
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in a
     * named preferences file, and shows the message unless it is null or empty, as it is for the
     * menu paths.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences pref = getSharedPreferences("com.welmebex.Anasheed_Mishari_Alafasy.SoundBoardActivity",
                                                      MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) &&
            (message.length() > 0)) {
            if (toast == null) {
                // Created empty once and retargeted with setText, so each new message replaces the
                // one on screen.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The current index is set even when nothing can be played, so the list marks the
            // chosen row anyway.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            // The item comes from the adapter at the same index; a null adapter or a null item
            // means nothing is sent to the service.
            audioItem = (AudioItem)adapter.getItem(trackIndex);
        }
        else {
            audioItem = null;
        }

        if ((audioItem != null) &&
            (audioService != null)) {
            Intent intent;

            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // Resumes from the saved offset: a cached progress of 90000 adds SEEK_TO 90000,
                // while a negative value adds no extra.
                int seekPosition = audioCacheService.getProgress(audioItem.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekPosition);
                }
            }
            // The service is started with the intent before any bind, so it keeps playing after
            // this screen unbinds.
            startService(intent);
            // Dropped so the next status update looks the title view up again.
            trackTitleView = null;
            // Binding with the play intent reconnects a screen whose onStop has unbound it.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    //  Permission handling
    //---------------------------------------------------------------------------------------------

    private void setRingtoneWithPermission(int permissionGroup, int trackIndex) {
        // Remembers the group and track index, then checks the storage write permission: if
        // granted it dispatches straight to setAsRingtoneOrSound, otherwise it asks the system,
        // directly or after a rationale dialog, and onRequestPermissionsResult finishes the job.
        String permission;

        pendingPermissionGroup = permissionGroup;
        pendingPermissionMode = trackIndex;

        permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission) !=
            PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            switch(button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending group is the request code, which tells
                                // onRequestPermissionsResult which sound type to set.
                                ActivityCompat.requestPermissions(Podcast28107.this,
                                                                  new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                  pendingPermissionGroup);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining forgets the pending action, so a later result cannot
                                // apply to it.
                                pendingPermissionGroup = -1;
                                pendingPermissionMode = -1;
                                break;

                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionMode = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Dismissing the dialog by back or an outside touch also forgets the
                            // pending action.
                            pendingPermissionGroup = -1;
                            pendingPermissionMode = -1;
                        }
                    });
            }
            else {
                // No rationale is needed, so the system prompt is shown at once under the group's
                // request code.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{ permission },
                                                  permissionGroup);
            }
        }
        else {
            switch(permissionGroup) {
            case SET_RINGTONE_MENU_ITEM_GROUP:
                setAsRingtoneOrSound(trackIndex,
                                     RingtoneManager.TYPE_RINGTONE);
                break;

            case SET_NOTIFICATION_MENU_ITEM_GROUP:
                setAsRingtoneOrSound(trackIndex,
                                     RingtoneManager.TYPE_NOTIFICATION);
                break;

            case SET_ALARM_MENU_ITEM_GROUP:
                setAsRingtoneOrSound(trackIndex,
                                     RingtoneManager.TYPE_ALARM);
                break;

            // Any other group is ignored, but the pending fields are still reset below.
            default:
                break;
            }
            pendingPermissionGroup = -1;
            pendingPermissionMode = -1;
        }
    }

    /**
     * Remembers the pending action and explains why system-settings access is needed; on OK it
     * opens the system write-settings screen, and onActivityResult resumes the action if access
     * was granted.
     */
    private void requestWriteSettingsPermission(int permissionGroup, int trackIndex) {
        pendingPermissionGroup = permissionGroup;
        pendingPermissionMode = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    switch(button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent;

                            intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI selects this app's own entry on the system screen.
                            intent.setData(Uri.parse("package:com.welmebex.Anasheed_Mishari_Alafasy"));
                            startActivityForResult(intent,
                                                   REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionGroup = -1;
                        pendingPermissionMode = -1;
                        break;

                    default:
                        pendingPermissionGroup = -1;
                        pendingPermissionMode = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionGroup = -1;
                    pendingPermissionMode = -1;
                }
            });
    }

    //  Dialog interface
    //---------------------------------------------------------------------------------------------

    private void showPermissionDialog(String reason,
                                      DialogInterface.OnClickListener okHandler,
                                      DialogInterface.OnCancelListener cancelHandler)
    {
        // Both buttons share okHandler, which tells them apart by the button argument; the cancel
        // listener covers dismissal without a button.
        new AlertDialog.Builder(this)
            .setMessage(reason)
            .setPositiveButton(android.R.string.ok, okHandler)
            .setNegativeButton(android.R.string.cancel, okHandler)
            .setOnCancelListener(cancelHandler)
            .create()
            .show();
    }

    /**
     * Fills the track-info fields from the item and optional stream metadata and swaps the
     * progress dialog for the info dialog, posting the work to the handler so it runs on the main
     * thread whatever thread the fetch callback uses.
     */
    void showTrackInfoDialog(final AudioItem audioItem,
                                     final StreamMetadata data)
    {
        // Clearing the pending fetch first means a recreation after this point will not restart
        // it.
        pendingTask = null;
        pendingAudioItem = null;

        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                final public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Identity comparison with the shared empty instance; either no metadata or
                    // the empty instance shows the item title alone with no stream-status section.
                    if ((data == null) ||
                        (data == StreamMetadata.empty())) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String lineSeparator;

                        lineSeparator = System.getProperty("line.separator");
                        if (data.getSongTitle().length() > 0) {
                            // Example: item title Ep 1 and song title Song give "Ep 1", two line
                            // separators, then "Song".
                            trackInfoTitle = audioItem.title +
                                lineSeparator +
                                lineSeparator +
                                data.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A nonzero status counts as online; the listener counts and bitrate
                        // follow on separate lines from formatted string resources.
                        trackInfoShoutcast = (data.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                    Integer.valueOf(data.currentListeners),
                                    Integer.valueOf(data.uniqueListeners)) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                    Integer.valueOf(data.peakListeners)) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                    Integer.valueOf(data.maxListeners)) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate,
                                    Integer.valueOf(data.bitrate));
                    }
                    // These stay empty, so onPrepareDialog hides the artist, album and year
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // A newly filled dialog always starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(audioItem.uri);
                }
            });
        }
    }

    private boolean isNewTrackInfo(final String htmlContent) {
        boolean result;

        // True for any non-null string that differs from lastBadHtml; while lastBadHtml is null
        // every non-null string counts as new.
        result = ((htmlContent != null) &&
                  !htmlContent.equals(lastBadHtml));
        return result;
    }

    /**
     * Keeps the text in statusText so onSaveInstanceState can save it, and shows it only if the
     * title view can be found.
     */
    private void setStatusText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds the share text: title, then artist, album and date in parentheses when present, then
     * the URI, all wrapped in the listening_to format. Example: title Ep 5, artist X, album Y
     * gives "Ep 5 (X, Y) " plus the URI. With no title the URI alone is used; with no item an
     * empty label is formatted.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String label;

        label = "";

        if ((audioItem != null) &&
            (audioItem.title != null) &&
            (audioItem.title.length() > 0)) {
            String trackTitle;
            String trackOwner;
            String trackInfo;
            StringBuffer builder;
            boolean needArtist;
            boolean needAlbum;
            boolean needYear;

            needArtist = false;
            needAlbum = false;
            needYear = false;

            trackTitle = audioItem.title;

            trackOwner = audioItem.artist;
            if ((trackOwner != null) &&
                (trackOwner.length() > 0)) {
                needArtist = true;
            }

            trackInfo = audioItem.album;
            if ((trackInfo != null) &&
                (trackInfo.length() > 0)) {
                needAlbum = true;
            }

            trackInfo = audioItem.date;
            if ((trackInfo != null) &&
                (trackInfo.length() > 0)) {
                needYear = true;
            }
            // With no extra detail the title stands alone and no parentheses are added.
            if (!needArtist && !needAlbum && !needYear) {
                builder = new StringBuffer(trackTitle);
            }
            else {
                builder = new StringBuffer(trackTitle + " (");
                if (needArtist) {
                    builder.append(trackOwner);
                    if (needAlbum) {
                        builder.append(", " + audioItem.album);
                    }
                    if (needYear) {
                        // The stored date is parsed by DateParser and formatted for the current
                        // locale with abbreviated names, date only.
                        String dateString =
                            DateUtils.formatDateTime(Podcast28107.this,
                                                     DateParser.parse(audioItem.date).getTime(),
                                                     DateUtils.FORMAT_ABBREV_ALL |
                                                     DateUtils.FORMAT_SHOW_DATE);
                        builder.append(", " + dateString);
                    }
                }
                else if (needAlbum) {
                    builder.append(audioItem.album);
                    if (needYear) {
                        String dateString =
                            DateUtils.formatDateTime(Podcast28107.this,
                                                     DateParser.parse(audioItem.date).getTime(),
                                                     DateUtils.FORMAT_ABBREV_ALL |
                                                     DateUtils.FORMAT_SHOW_DATE);
                        builder.append(", " + dateString);
                    }
                }
                else if (needYear) {
                    String dateString =
                    DateUtils.formatDateTime(Podcast28107.this,
                                             DateParser.parse(audioItem.date).getTime(),
                                             DateUtils.FORMAT_ABBREV_ALL |
                                             DateUtils.FORMAT_SHOW_DATE);
                    builder.append(dateString);
                }
                builder.append(")");
            }
            // Separates the label from the URI that follows.
            if (builder.length() > 0) {
                builder.append(" ");
            }
            builder.append(audioItem.uri);
            label = builder.toString();
        }
        else if ((audioItem != null) &&
                 (audioItem.uri != null) &&
                 (audioItem.uri.length() > 0)) {
            label = audioItem.uri;
        }

        String result;
        result = getString(R.string.listening_to, label);
        return result;
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameRes;

        switch(ringtoneType) {
        case RingtoneManager.TYPE_ALARM:
            nameRes = R.string.alarm_sound;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            nameRes = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_RINGTONE:
            nameRes = R.string.ringtone;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: "  + ringtoneType);
        }
        String result = getString(nameRes);
        return result;
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid row with an item, not a live stream,
     * and a phone present when the type is ringtone; each failure shows its own toast, and success
     * hands the item, folder and type to SetRingtoneService. A device without a phone can still
     * set notification and alarm sounds.
     */
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getRingtoneTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneAvailable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent;

                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.AUDIO_ITEM",
                                             audioItem);
                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.AUDIO_FOLDER",
                                             playlist.folder);
                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_TYPE",
                                             ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    //  ContextMenuCreator implementation
    //---------------------------------------------------------------------------------------------

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int i) {
        // Builds one row's menu: entries carry the action as group id and the row as item id.
        // Action entries appear only while the cache service is bound; track info, and share when
        // allowed, are always added for a valid row.
        if ((playlist != null) &&
            playlist.isValidIndex(i)) {
            AudioItem audioItem;

            audioItem = playlist.getItem(i);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean songIsPlaying;

                // Remote tracks that are neither local files nor cached take this branch; local or
                // cached ones take the else branch.
                if ((audioItem != null) &&
                    audioItem.isRemote() &&
                    !audioItem.isLocalFile() &&
                    !audioCacheService.isCached(audioItem.uri)) {
                    //
                    //  Remote audio that hasn't been downloaded
                    //

                    if (downloadEnabled) {
                        boolean downloadActionAvailable;

                        String uri = audioItem.uri;

                        downloadActionAvailable = false;

                        if (audioCacheService != null) {
                            CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);

                            // Download is offered unless the track is already queued, downloading,
                            // downloaded or playing.
                            if ((cacheState != CacheItem.CacheState.QUEUED) &&
                                (cacheState != CacheItem.CacheState.DOWNLOADING) &&
                                (cacheState != CacheItem.CacheState.DOWNLOADED) &&
                                (cacheState != CacheItem.CacheState.PLAYING)) {
                                downloadActionAvailable = true;
                            }
                        }
                        if (downloadActionAvailable) {
                            // Download-and-play is left out while the track is streaming, leaving
                            // only the plain download.
                            if (audioCacheService.getStatus(audioItem.uri) !=
                                                                   CacheItem.CacheState.STREAMING) {
                                menu.add(DOWNLOAD_AND_PLAY_CONTEXT_MENU_ITEM_GROUP,
                                             i,
                                             0,
                                             R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(DOWNLOAD_CONTEXT_MENU_ITEM_GROUP,
                                         i,
                                         0,
                                         R.string.audio_context_menu_download);
                        }
                    }

                    boolean downloading;
                    String uri2 = audioItem.uri;

                    downloading = false;

                    // Cancel is offered only while the cache service reports DOWNLOADING for this
                    // URI.
                    if ((audioCacheService != null) &&
                        (audioCacheService.getStatus(uri2) ==
                                                  CacheItem.CacheState.DOWNLOADING)) {
                        downloading = true;
                    }
                    if (downloading) {
                        menu.add(CANCEL_DOWNLOAD_CONTEXT_MENU_ITEM_GROUP,
                                     i,
                                     0,
                                     R.string.audio_context_menu_cancel_download);
                    }

                    boolean streamingActionAvailable = false;
                    String uri3 = audioItem.uri;

                    if (audioCacheService != null) {
                        CacheItem.CacheState cacheState = audioCacheService.getStatus(uri3);

                        // Streaming is offered unless the track is already streaming, downloading,
                        // downloaded or playing.
                        if ((cacheState != CacheItem.CacheState.STREAMING) &&
                            (cacheState != CacheItem.CacheState.DOWNLOADING) &&
                            (cacheState != CacheItem.CacheState.DOWNLOADED) &&
                            (cacheState != CacheItem.CacheState.PLAYING)) {
                            streamingActionAvailable = true;
                        }
                    }
                    if (streamingActionAvailable) {
                        menu.add(STREAM_CONTEXT_MENU_ITEM_GROUP,
                                     i,
                                     0,
                                     R.string.audio_context_menu_stream);
                    }

                    // True for the current row of the playlist the service plays, whatever the
                    // playback state.
                    songIsPlaying = (audioService != null) &&
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(i);

                    // Pause needs the service to be playing at this moment.
                    if (songIsPlaying && audioService.isPlaying()) {
                        menu.add(PAUSE_CONTEXT_MENU_ITEM_GROUP,
                                     i,
                                     0,
                                     R.string.audio_context_menu_pause);
                    }
                    // Stop appears when playing or paused, and rewind only when the live position
                    // is past 0.
                    if (songIsPlaying &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(STOP_CONTEXT_MENU_ITEM_GROUP,
                                     i,
                                     0,
                                     R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(REWIND_CONTEXT_MENU_ITEM_GROUP,
                                         i,
                                         0,
                                         R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        // For other rows, rewind appears when a saved progress offset exists.
                        menu.add(REWIND_CONTEXT_MENU_ITEM_GROUP,
                                     i,
                                     0,
                                     R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // In this branch states come from the playlist's stored playbackState rather
                    // than from querying the service.
                    songIsPlaying = (audioService != null) &&
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(i);

                    AudioService.PlaybackState playerState;
                    playerState = playlist.playbackState;

                    // Play is offered for every row except the current one while it is Playing.
                    if (!songIsPlaying ||
                        (playerState != AudioService.PlaybackState.Playing)) {
                        menu.add(PLAY_CONTEXT_MENU_ITEM_GROUP,
                                     i,
                                     0,
                                     R.string.audio_context_menu_play);
                    }

                    if (songIsPlaying) {
                        // Pause also covers Preparing, so a track still loading can be paused.
                        if ((playerState == AudioService.PlaybackState.Playing) ||
                            (playerState == AudioService.PlaybackState.Preparing)) {
                            menu.add(PAUSE_CONTEXT_MENU_ITEM_GROUP,
                                         i,
                                         0,
                                         R.string.audio_context_menu_pause);
                        }

                        // Stop is offered for the current row unless it is already Stopped.
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(STOP_CONTEXT_MENU_ITEM_GROUP,
                                         i,
                                         0,
                                         R.string.audio_context_menu_stop);
                        }

                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(REWIND_CONTEXT_MENU_ITEM_GROUP,
                                         i,
                                         0,
                                         R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(REWIND_CONTEXT_MENU_ITEM_GROUP,
                                     i,
                                     0,
                                     R.string.audio_context_menu_rewind);
                    }
                    if (audioItem != null) {
                        // Delete appears only when the cache holds a copy of the track.
                        if (audioCacheService.isCached(audioItem.uri)) {
                            menu.add(DELETE_CONTEXT_MENU_ITEM_GROUP,
                                         i,
                                         0,
                                         R.string.audio_context_menu_delete);
                        }
                    }
                }
            }

            // Track info is always offered for a valid row.
            menu.add(TRACK_INFO_CONTEXT_MENU_ITEM_GROUP, i, 0, R.string.audio_context_menu_track_info);
            if (allowShare) {
                menu.add(SHARE_CONTEXT_MENU_ITEM_GROUP,
                             i,
                             0,
                             R.string.audio_context_menu_share);
            }
        }
    }

    //
    //  Events
    //

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The request code is the sound group; on a grant the remembered row is set as that type of
     * sound. An empty result array, as after an interrupted request, does nothing, and the pending
     * fields are reset in every case.
     */
    @Override
    public void onRequestPermissionsResult(int permissionGroup,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch(permissionGroup) {
        case SET_RINGTONE_MENU_ITEM_GROUP:
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingPermissionMode holds the track index stored by
                    // setRingtoneWithPermission.
                    setAsRingtoneOrSound(pendingPermissionMode,
                                         RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

        case SET_NOTIFICATION_MENU_ITEM_GROUP:
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionMode,
                                         RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

        case SET_ALARM_MENU_ITEM_GROUP:
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionMode,
                                         RingtoneManager.TYPE_ALARM);
                }
            }
            break;

        default:
            // Codes that are not sound groups go to the base class.
            super.onRequestPermissionsResult(permissionGroup,
                                             permissions,
                                             grantResults);
            break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionMode = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is not consulted; the grant is checked again instead, since that is what
        // the action depends on.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (!canWriteSettings()) {
                pendingPermissionGroup = -1;
                pendingPermissionMode = -1;
            }
            else if ((pendingPermissionGroup != -1) &&
                     (pendingPermissionMode != -1)) {
                // Resuming may now ask for the storage permission, so one sound action can pass
                // through both permission flows.
                setRingtoneWithPermission(pendingPermissionGroup,
                                          pendingPermissionMode);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // Every background color except 0xffffffff is stored; that one value leaves the previous
        // color in place.
        if (backgroundColor != 0xffffffff) {
            toolbarColor = backgroundColor;
        }
    }

    /**
     * Transport-button handler: play, pause and stop go to the service as intents, previous and
     * next go to the service only while it plays this list, and repeat cycles through its modes.
     */
    @Override
    public void onClick(View view) {
        int id;

        if (view != null) {
            id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    Intent intent;

                    // The service gets this playlist before the intent so the index refers to this
                    // list; with no playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    intent = new Intent(audioService.getPlayAction(), null,
                                        this, audioService.getClass());

                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX",
                                         (playlist != null) ?
                                                 playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent;

                    // Sent even when another playlist is playing, since the service owns pause.
                    intent = new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                    startService(intent);
                    return;
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent;

                    intent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                    startService(intent);
                    return;
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this list it moves the track; otherwise only the
                // playlist cursor moves and the list redraws, with nothing played.
                if (isPlaybackActive()) {
                    Intent intent;

                    intent = new Intent(audioService.getPreviousAction(), null,
                                        this, audioService.getClass());
                    startService(intent);
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
                return;
            }
            else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent intent;

                    intent = new Intent(audioService.getNextAction(), null,
                                        this, audioService.getClass());
                    startService(intent);
                    return;
                }
                if (playlist != null) {
                    // MANUAL marks the advance as user-requested rather than automatic.
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
                return;
            }
            else if (id == R.id.indicator_shuffle) {
                if (getPlaybackOrder() ==
                                            Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    int messageId = R.string.audio_shuffle_is_on;
                    String message = getString(messageId);
                }
                else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    int messageId = R.string.audio_shuffle_is_off;
                    String message = getString(messageId);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step. With no playlist it starts from OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String message;

                switch(mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, message);
                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, message);
                    break;

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, message);
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Shows the share item as a permanent action or removes it, keeps the refresh item only for
     * expandable lists and starts a spinner that was deferred; the base class then finishes the
     * menu with its own inflater-based setup.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now that the refresh item is
            // available.
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        }
        else {
            // With no refresh item, later spinner calls only set or clear the deferred flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track is visible only while the service plays this list and the list has a
        // current index; supportInvalidateOptionsMenu reruns this after connection and playlist
        // changes.
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean visible = false;

            if ((playlist != null) && (audioService != null)) {
                boolean servicePlaylistIsActive;
                int trackIndex;

                servicePlaylistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                trackIndex = playlist.getCurrentIndex();

                if (servicePlaylistIsActive &&
                    (trackIndex != -1)) {
                    visible = true;
                }
            }
            menuItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets up the list and restores saved dialog and refresh state, reads the autoplay extra, then
     * obtains the playlist: through the playlist manager when the arrays are expandable, or built
     * at once from resource arrays. It finishes with the ad banner and the display rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast28107_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not resize the recycler itself, which lets it skip full relayouts.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoShown = false;

        if (themeId == -1) {
            // Resolved once; a value already set is kept.
            themeId = ResourceLookup.getAppNameId(this);
        }

        if (savedInstanceState != null) {
            trackInfoShown = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoShown;
            // The key LastBad7Html must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still running when the screen was recreated counts as a dialog shown, which
            // affects the cache age chosen below.
            if (pendingAudioItem != null) {
                trackInfoShown = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Pushes the saved text back into the title view.
                setStatusText(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Missing extra gives -1, meaning no explicit track to autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading, for example after a rotation mid-load, no second
        // load is started and the pending reply is awaited.
        if (!Podcast28107_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28107_track_types,
                                                             R.array.Podcast28107_track_files);
            if (playlistExpandable) {
                boolean allowCachedPlaylist;

                // When a track-info dialog was showing or being fetched, the load is asked with
                // max age 0 instead of one day.
                allowCachedPlaylist = !(showingTrackInfo || trackInfoShown);

                needRefreshAction = true;
                startPlaylistLoad(allowCachedPlaylist ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A non-expandable list is built synchronously from the four parallel arrays and
                // shown immediately, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast28107/podcast_playlist_0";
                expander = expander.addTracks(this,
                                          R.array.Podcast28107_track_files,
                                          R.array.Podcast28107_track_titles,
                                          R.array.Podcast28107_track_descriptions,
                                          R.array.Podcast28107_track_types);
                expander.kind = Playlist.PlaylistKind.MANUAL;
                expander.shuffleMode = getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.activityClassName = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28107_Episode";
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // Only a fresh start recomputes these; after recreation the saved values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28107_track_types,
                                                 R.array.Podcast28107_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Restores the spinner for an expansion that is still running.
            if (Podcast28107_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout;
        adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdLoader.loadBanner(this, adLayout);

        //
        //  Remember the current display rotation.
        //

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Stored for later rotation comparisons; it stays -1 if no display is returned.
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the managed dialogs: the track-info dialog inflates its view once into trackInfoView
     * for onPrepareDialog to fill, and the progress dialog cancels the fetch when dismissed.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog result;

        switch(dialogId) {
        case DIALOG_TRACK_INFO:
            LayoutInflater li = LayoutInflater.from(this);
            trackInfoView = li.inflate(R.layout.audio_track_info, null);
            result = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                 {
                     @Override
                     final public void onClick(DialogInterface dialog,
                                               int which)
                     {
                         // Dismissing by OK clears the flag so a recreation does not reopen the
                         // dialog.
                         showingTrackInfo = false;
                     }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    final public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;

        case DIALOG_GETTING_TRACK_INFO:
            // Indeterminate because the fetch reports no progress.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    final public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and removes the dialog so the next
                        // showDialog builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            result = progressDialog;
            break;

        default:
            // Ids other than the two above are left to the base class.
            result = super.onCreateDialog(dialogId);
            break;
        }
        return result;
    }

    /**
     * Runs on every showDialog: for the info dialog it fills each section and hides empty ones;
     * for the progress dialog it starts the right fetch for the pending item.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        switch(dialogId) {
        case DIALOG_TRACK_INFO:
            // Skipped when the flag was cleared or the view was never inflated, leaving the
            // dialog's previous content.
            if (showingTrackInfo &&
                (trackInfoView != null)) {
                TextView textView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String titleToShow;

                    // An empty or missing title shows the no-title string rather than a blank
                    // line.
                    if ((trackInfoTitle != null) &&
                        (trackInfoTitle.length() > 0)) {
                        titleToShow = trackInfoTitle;
                    }
                    else {
                        titleToShow = getString(R.string.track_has_no_title);
                    }
                    textView.setText(titleToShow);
                }


                View artistHeading =
                    trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                    trackInfoView.findViewById(R.id.artist_line);
                TextView artistView =
                    (TextView)trackInfoView.findViewById(R.id.artist_text);

                // A section's heading, rule and text are shown or hidden together; the same
                // pattern repeats for album, year, stream status and description.
                if ((trackInfoArtist != null) &&
                    (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }


                View albumHeading =
                    trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                    trackInfoView.findViewById(R.id.album_line);
                TextView albumView =
                    (TextView)trackInfoView.findViewById(R.id.album_text);

                // Album section, same show-or-hide rule.
                if ((trackInfoAlbum != null) &&
                    (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }


                View yearHeading =
                    trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                    trackInfoView.findViewById(R.id.year_line);
                TextView yearView =
                    (TextView)trackInfoView.findViewById(R.id.year_text);

                // Year section, same rule.
                if ((trackInfoYear != null) &&
                    (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }


                View shoutcastHeading =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                    trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView =
                    (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                // Stream-status section, filled only for live streams with metadata.
                if ((trackInfoShoutcast != null) &&
                    (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }


                View descriptionHeading =
                    trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                    trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView =
                    (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) &&
                    (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out its
                        // content; earlier, the scroll range could still be zero.
                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                final public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case DIALOG_GETTING_TRACK_INFO:
            AudioItem audioItem;

            // A null pending item means there is nothing to look up, and an error task is posted
            // instead.
            audioItem = pendingAudioItem;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    // Live streams are queried for stream metadata only when their URI differs
                    // from lastBadHtml; otherwise the dialog opens straight away with empty
                    // metadata.
                    if (isNewTrackInfo(audioItem.uri)) {
                        pendingAudioItem = audioItem;

                        StreamMetadataCallback callback;
                        Downloader task;

                        callback = new Podcast28107AudioCallback(this, audioItem);
                        task = new Downloader(callback);

                        // Stored so the progress dialog's cancel listener and onDestroy can cancel
                        // it.
                        pendingTask = task;
                        task.execute(new String[]{ audioItem.uri });
                    }
                    else {
                        // Opens the info dialog with only the item's own fields, skipping the
                        // network query.
                        showTrackInfoDialog(audioItem,
                                            StreamMetadata.empty());
                    }
                }
                else {
                    pendingAudioItem = audioItem;
                    TrackInfoCallback callback;

                    callback = new Podcast28107TrackInfoCallback(this, audioItem);
                    // Bundled assets are read through a file descriptor; everything else is
                    // fetched remotely by URI.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask =
                            new AssetInfoTask(callback);
                        pendingTask = assetTask;

                        try {
                            String sourceUri;
                            AssetFileDescriptor afd;

                            sourceUri = audioItem.uri;
                            Playlist playlistRef = playlist;
                            String playlistPath = playlistRef.folder;
                            if ((playlistPath != null) &&
                                !"".equals(playlistPath)) {
                                // Example: folder podcast and URI ep1.mp3 open the asset
                                // podcast/ep1.mp3; an empty or null folder uses the URI unchanged.
                                sourceUri = playlistPath +
                                                      "/" +
                                                      sourceUri;
                            }

                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor; the catch below then drops the pending task and shows
                            // the dialog from the item alone.
                            afd = getAssets().openFd(sourceUri);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                // Posted rather than run inline because this executes inside
                                // onPrepareDialog.
                                handler.post(new Podcast28107ShowTrackInfoTask(this, audioItem));
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteTask =
                            new RemoteInfoTask(callback);
                        pendingTask = remoteTask;
                        // Remote lookups take the track URI as their only argument.
                        remoteTask.execute(new String[]{ audioItem.uri });
                    }
                }
            }
            else {
                if (handler != null) {
                    // Posted so the error handling runs after dialog preparation has finished.
                    handler.post(new Podcast28107TrackInfoErrorTask(this));
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Asks the manager to load the saved playlist JSON if it is no older than the given age; the
     * reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxCacheAgeMillisecs) {
        Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28107.PlaylistManager.action.LOAD", null,
                                   this, Podcast28107_PlaylistManager.class);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME",
                        "Podcast28107_playlist.json");
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxCacheAgeMillisecs);
        startService(intent);
    }

    /**
     * Handles toolbar items; every branch that acts itself returns true, and unknown items go to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        boolean result;

        result = false;

        switch(menuItem.getItemId()) {
        // Opens the episode screen at the current index, handing the playlist through the
        // manager's static slot; without a current track a toast explains, and the item still
        // counts as handled.
        case R.id.goto_current_track:
            intent = null;
            if ((playlist != null) && (audioService != null)) {
                boolean servicePlaylistIsActive;
                int trackIndex;

                servicePlaylistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                trackIndex = playlist.getCurrentIndex();

                if (servicePlaylistIsActive &&
                    (trackIndex != -1)) {
                    intent = new Intent(this, Podcast28107_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIndex);
                    Podcast28107_PlaylistManager.setLoadedPlaylist(playlist);
                }
            }
            if (intent != null) {
                startActivity(intent);
                result = true;
            }
            else {
                Toast.makeText(this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
                result = true;
            }
            break;

        case R.id.refresh:
            // The scroll row is saved first so the refreshList after expansion returns to it.
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            result = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                // Consumed even when no service is bound.
                startService(intent);
            }
            result = true;
            break;

        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            // Shuffle items are passed on to the base class.
            result = super.onOptionsItemSelected(menuItem);
            break;
        }

        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            result = super.onOptionsItemSelected(menuItem);
            break;
        }

        case R.id.repeat_mode_off:
            // Repeat items apply silently when a playlist exists; without one the base class gets
            // them.
            if (playlist != null) {
                Playlist.RepeatMode mode2;

                mode2 = Playlist.RepeatMode.OFF;
                setRepeatMode(mode2, null);
                result = true;
            }
            else {
                result = super.onOptionsItemSelected(menuItem);
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                Playlist.RepeatMode mode2;

                mode2 = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode2, null);
                result = true;
            }
            else {
                result = super.onOptionsItemSelected(menuItem);
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                Playlist.RepeatMode mode2;

                mode2 = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode2, null);
                result = true;
            }
            else {
                result = super.onOptionsItemSelected(menuItem);
            }
            break;

        case R.id.preferences:
            // Opens the podcast preferences screen.
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            result = true;
            break;

        case R.id.share: {
            // Share text prefers the service's now-playing text unless it equals the no_track
            // string, followed by the current item's URI; otherwise the playlist's current item
            // label; finally the app name. Example: now playing Ep 2 gives listening_to applied to
            // Ep 2, a space, then the URI.
            String status = "";
            if ((audioService != null) &&
                audioService.hasNowPlaying()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) &&
                    (title.length() > 0) &&
                    !title.equals(getString(R.string.no_track))) {
                    status = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (status.length() > 0) {
                        status += " ";
                    }
                    status += audioItem.uri;
                }
            }
            else if ((playlist != null) &&
                     (playlist.getCurrentIndex() != -1)) {
                status = buildTrackLabel(playlist.getCurrentItem());
            }

            if (status.length() == 0) {
                status = getString(R.string.listening_to,
                                   ResourceLookup.getAppName(this,
                                                            themeId));
            }

            // Plain-text send intent; the system picks the receiving app.
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, status);
            startActivity(intent);

            result = true;
            break;
        }

        default:
            result = super.onOptionsItemSelected(menuItem);
            break;
        }
        return result;
    }

    /**
     * Reads the row from the item id and the action from the group id; an item id of -1 or an
     * unknown group goes to the base class, and every other path reports the item as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        Intent intent = null;

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
        case PLAY_CONTEXT_MENU_ITEM_GROUP:
        case STREAM_CONTEXT_MENU_ITEM_GROUP:
            // Play and stream share one path; the service decides how the track is fetched.
            playTrack(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

        case TRACK_INFO_CONTEXT_MENU_ITEM_GROUP:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    // The dialog's onPrepareDialog starts the lookup for this item.
                    pendingAudioItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;

        case PAUSE_CONTEXT_MENU_ITEM_GROUP:
            // Pause and stop act only on the current row of the playlist the service is playing.
            if ((audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(trackIndex)) {
                audioService.playerType = 2;
                audioService.setActive(true);

                intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                startService(intent);
            }
            break;

        case STOP_CONTEXT_MENU_ITEM_GROUP:
            if ((audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(trackIndex)) {
                audioService.playerType = 2;
                audioService.setActive(true);

                intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                startService(intent);
            }
            break;

        case REWIND_CONTEXT_MENU_ITEM_GROUP: {
            boolean actionTaken = false;

            // The current playing row seeks to 0 and loses its saved progress; any other row only
            // loses saved progress. Both cases need the playback service to be bound.
            if ((audioService != null) &&
                (playlist != null)) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                    }
                    actionTaken = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                    actionTaken = true;
                }
                if (actionTaken) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }

        case DOWNLOAD_AND_PLAY_CONTEXT_MENU_ITEM_GROUP:
            if (playlist != null) {
                AudioItem audioItem;

                audioItem = playlist.getItem(trackIndex);
                // Only remote, non-live tracks can be downloaded.
                if ((audioItem != null) &&
                    audioItem.isRemote() &&
                    !audioItem.trackType.isLiveStream()) {
                    int requestCode;
                    PendingIntent playIntent;

                    requestCode = RequestCodes.next();
                    // The play request gets a fresh request code so it cannot merge with an
                    // earlier pending intent.
                    playIntent =
                        createPlayPendingIntent(this,
                                                     playlist,
                                                     trackIndex,
                                                     audioItem.title,
                                                     requestCode);
                    if (playIntent != null) {
                        // With the cache service bound the download starts directly; otherwise a
                        // DOWNLOAD intent starts the service with the same autoplay request as
                        // extras.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                        }
                        else {
                            intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI",
                                                 audioItem.uri);
                            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY",
                                                 true);
                            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY_INTENT",
                                                 playIntent);
                            startService(intent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this,
                                       R.string.error_unable_to_start_audio_service,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case DOWNLOAD_CONTEXT_MENU_ITEM_GROUP:
            if (playlist != null) {
                AudioItem audioItem;

                audioItem = playlist.getItem(trackIndex);
                if ((audioItem != null) &&
                    audioItem.isRemote() &&
                    !audioItem.trackType.isLiveStream()) {
                    // Plain download without autoplay, by direct call or by intent, as above.
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(audioItem.uri, false);
                    }
                    else {
                        intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI",
                                             audioItem.uri);
                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY",
                                             false);
                        startService(intent);
                    }
                }
            }
            break;

        case CANCEL_DOWNLOAD_CONTEXT_MENU_ITEM_GROUP:
            // Cancelling needs the bound service; without it the item is handled and nothing
            // happens.
            if ((playlist != null) &&
                (audioCacheService != null)) {
                AudioItem audioItem;

                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        case DELETE_CONTEXT_MENU_ITEM_GROUP:
            if (playlist != null) {
                AudioItem audioItem;

                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    // Deletion falls back to a DELETE intent when the service is not bound.
                    if (audioCacheService != null) {
                        audioCacheService.deleteFile(audioItem.uri);
                    }
                    else {
                        intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI",
                                             audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;

        case SHARE_CONTEXT_MENU_ITEM_GROUP:
            if (allowShare) {
                String message;

                if (playlist != null) {
                    AudioItem audioItem;

                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        message = buildTrackLabel(audioItem);

                        // buildTrackLabel always applies the listening_to format, so this fallback
                        // only matters if that format yields an empty string.
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to,
                                                ResourceLookup.getAppName(this,
                                                                         themeId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                    else {
                        Toast.makeText(this,
                                       R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
                // intent stays null when the row had no item, so nothing is launched after the
                // toast.
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        case SET_ALARM_MENU_ITEM_GROUP:
            if (allowSetAlarm) {
                // The write-settings grant is checked first; setRingtoneWithPermission then
                // handles the storage permission. The same two-step path serves notification and
                // ringtone.
                if (canWriteSettings()) {
                    setRingtoneWithPermission(SET_ALARM_MENU_ITEM_GROUP,
                                              trackIndex);
                }
                else {
                    requestWriteSettingsPermission(SET_ALARM_MENU_ITEM_GROUP,
                                                   trackIndex);
                }
            }
            break;

        case SET_NOTIFICATION_MENU_ITEM_GROUP:
            if (allowSetNotification) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(SET_NOTIFICATION_MENU_ITEM_GROUP,
                                              trackIndex);
                }
                else {
                    requestWriteSettingsPermission(SET_NOTIFICATION_MENU_ITEM_GROUP,
                                                   trackIndex);
                }
            }
            break;

        case SET_RINGTONE_MENU_ITEM_GROUP:
            if (allowSetRingtone) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(SET_RINGTONE_MENU_ITEM_GROUP,
                                              trackIndex);
                }
                else {
                    requestWriteSettingsPermission(SET_RINGTONE_MENU_ITEM_GROUP,
                                                   trackIndex);
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Reads the default play mode, binds the playback service, starts and binds the cache service,
     * and registers the four local receivers if they are not registered yet; onStop undoes each
     * step.
     */
    @Override
    public void onStart() {
        super.onStart();

        Intent intent;
        IntentFilter intentFilter;

        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding only; the playback service is started later by the play intents.
        if (!serviceBound &&
            !serviceStarted) {
            serviceStarted = true;
            intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.START",
                                null,
                                this,
                                AudioService.class);
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
            bindService(intent,
                        audioServiceConnection,
                        BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound &&
            !cacheServiceStarted) {
            cacheServiceStarted = true;

            intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.START", null,
                                getApplicationContext(), AudioCacheService.class);
            // Started before binding so the cache service keeps running after this screen unbinds
            // in onStop.
            startService(intent);
            // BIND_IMPORTANT raises the bound service's priority to that of this client.
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound &&
                 (audioCacheService != null)) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast28107_cache.dat");
        }

        if (audioCacheReceiver == null) {
            intentFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                // Local broadcasts reach only receivers in this app process.
                localBroadcastManager.registerReceiver(audioCacheReceiver,
                                                       intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                                                       intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                                                       intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28107.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28107.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28107.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                                                       intentFilter);
            }
        }
    }

    /**
     * After a stop, an expandable list is re-requested according to the manager's saved status:
     * EXPANDED triggers a new expansion, SAVED a load with a one-day max age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Ad state is reset only for expandable playlists, before the reload request.
            AdLoader.reset();
            PlaylistStatus status = Podcast28107_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping state; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause so a later refreshList returns to the same row.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Saves dialog, fetch, refresh and status state under keys onCreate reads back; the two must
     * stay in step.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is captured only while the info dialog is showing with its view.
        if (showingTrackInfo &&
            (trackInfoView != null)) {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText",
                           statusText);
    }

    /**
     * Saves an expandable list unless a save is already running, cancels reconciliation, unbinds
     * both services, asks the cache service to save its index, unregisters every receiver and
     * drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Podcast28107_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        // Unbinds even when only a bind request was made, and resets both flags so onStart binds
        // again.
        if (serviceBound || serviceStarted) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        PlaylistAdapter adapter;

        adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            // Rows stop reading cache state before the service goes away.
            adapter.setDataSource(null);
        }

        // Called before the field is nulled below, so the save request still sees the service.
        AudioCacheService.startSaveCache(this, audioCacheService);
        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            // Dropped so nothing uses the service after unbinding.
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
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Any spinner is removed, and the deferred flag cleared.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // A fetch still running is cancelled so its callback does not reach a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the banner into the same ad container that onCreate used.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; otherwise the episode
     * screen opens at that row after an interstitial ad, with the playlist handed through the
     * manager's static slot.
     */
    @Override
    public final void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast28107_Episode.class);
        // CLEAR_TOP reuses an episode screen that is already on the back stack instead of stacking
        // another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast28107_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }
}
