/*
 * Lists one podcast playlist's episodes and drives their playback and downloads through a bound
 * AudioService and AudioCacheService. onCreate builds the Playlist from resource arrays or asks
 * Podcast28114_PlaylistManager to load or expand it, and PlaylistManagerReceiver passes the result
 * to the adapter and the player. onStart binds both services and registers four local receivers,
 * and onStop saves, unbinds and unregisters them, so the service fields are usable only in
 * between. Row menus, toolbar items and buttons end in intents to the services, while
 * CacheSyncTask reconciles cache entries with files and player state. Set-as-sound requests pass a
 * write-settings check, a storage permission check and then SetRingtoneService.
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
import android.content.res.AssetFileDescriptor;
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
 * Acts as its own click listener for the player buttons and as the episode-click and context-menu
 * callback that PlaylistAdapter calls for each row, which is why refreshList builds the adapter
 * with this activity passed three times.
 */
public class Podcast28114 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuCreator {

    /**
     * Gates the download and download-and-play entries of the row context menu; while false,
     * remote uncached rows offer only the cancel, stream and playback entries.
     */
    private static boolean downloadOptionsEnabled = false;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent activity can be
     * reached for the material theme.
     */
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Most recent cache reconciliation task. Each audio or cache service connection and each cache
     * LOADED broadcast replaces it with a fresh task, and onStop cancels whichever one is current.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Delivers the in-app broadcasts from the services; all four receivers are registered on it in
     * onStart and removed from it in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Inflated layout of the track info dialog (id 2); onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Text shown by the track info dialog, kept in fields and saved to the instance state so the
     * dialog can be rebuilt with the same content after recreation; onPrepareDialog hides each
     * section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the description area, captured in onSaveInstanceState and
     * reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;

    /**
     * Item whose info lookup is running or about to run. It is set while the progress dialog (id
     * 3) is up and is saved as GettingTrackInfo, so a recreated activity still knows which item it
     * was fetching.
     */
    AudioItem pendingInfoItem;

    /**
     * Background lookup started from onPrepareDialog; cancelling the progress dialog or destroying
     * the activity cancels it, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask pendingInfoTask;

    /**
     * Live stream URI for which no metadata is fetched: a stream equal to it skips the download
     * and shows the info dialog without stream data. volatile makes a write from another thread
     * visible to the main thread, and the value is saved and restored under LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Taken from the binder when the audio service connects and cleared in onDestroy; almost every
     * playback path checks it for null because it stays null until the asynchronous bind
     * completes.
     */
    private AudioService audioService;
    /**
     * serviceBound is true once connected; serviceBindRequested is true from the bindService call
     * until onStop. Together they keep onStart and playFromIndex from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set when the cache service connects and cleared in onStop; the adapter reads per-row
     * download state from it as its data source.
     */
    private AudioCacheService cacheService;

    /**
     * Same bound and requested pair as the audio service flags, kept for the cache connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Permission request code (1 ringtone, 2 notification, 3 alarm) and track index of a
     * set-as-sound request that waits on a dialog, the system settings screen or the permission
     * prompt; -1 in both means no request is waiting.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Each receiver is created and registered in onStart only when its field is null, then
     * unregistered and nulled in onStop, so a non-null field means the receiver is live.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * True when the track resources need expanding by the playlist manager. It decides whether
     * onCreate loads or builds the list, whether onRestart reloads it and whether onStop saves it,
     * and it is kept across recreation.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Playlist this activity shows; it may be the very instance the audio service holds, which
     * onServiceConnected adopts when both are the same playlist.
     */
    private Playlist playlist;

    /**
     * Auto-play requests: autoPlayTrack comes from the launching intent's AutoPlayTrack extra and
     * autoPlayPending asks for track 0. Whichever of refreshList or onServiceConnected first has
     * both a playlist and a service consumes them, and autoPlayTrack wins when both are set.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Cleared when the cache service disconnects.
     */
    private AdapterDataSource cacheStatusProvider;

    /**
     * Refresh menu item, present only when needRefreshAction kept it in onCreateOptionsMenu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while the refresh item did not exist yet, so
     * onCreateOptionsMenu can show the spinner once the menu is built; saved across recreation as
     * StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel
     * listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * Index passed to ResourceLookup to get the app name; -1 means not yet looked up, which
     * onCreate fills in.
     */
    int themeIndex = -1;

    /**
     * Default play mode read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single toast reused by setRepeatMode, so a new repeat message replaces the text of the
     * previous one instead of queueing another toast.
     */
    private Toast toast = null;

    private int unsetSeekValue = -536870913;
    private int unsetPositionValue = -536870913;

    /**
     * Each flag gates one set-as-sound group in onContextItemSelected (groups 1, 2 and 3); while
     * false, choosing that group does nothing but still counts as handled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * shareEnabled adds the per-row share entry and lets group 4 run; shareMenuEnabled keeps the
     * toolbar share item.
     */
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;

    /**
     * Last status or error text shown in the title view, saved so onCreate can show it again after
     * recreation.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * on the main thread where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Toolbar color from the last swatch callback whose color was not -1.
     */
    private int toolbarColor;

    /**
     * Handles the audio service bind. If the service already holds a non-empty playlist that is
     * the same playlist as ours, the activity adopts the service's instance so its current index
     * and state show in the list; if the service holds nothing, our playlist is handed over. A
     * different non-empty playlist in the service is left alone. Afterwards the cache state is
     * re-synced and any auto-play request is served.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; if its reference yields null, the following
            // check skips all playlist work.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Sharing one instance means index and playback changes made by the
                        // service are seen directly by the adapter.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        // recyclerView is set in onCreate, before any bind started in onStart can
                        // complete, so only the adapter itself can still be missing here.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Runs a fresh reconciliation now that the player state is known, since the
                // playing and streaming marks depend on the service.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute(new Void[0]);
                }

                // An explicit track from the launching intent takes priority over the plain
                // request for track 0; both are cleared so refreshList does not start playback a
                // second time.
                if (autoPlayTrack >= 0) {
                    playFromIndex(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playFromIndex(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old service until
            // onDestroy, and serviceBindRequested stays true, so onStart does not bind again.
            serviceBound = false;
        }
    };

    /**
     * Handles the cache service bind: points the cache at the shared audio_cache.dat file, merges
     * this activity's own cache file into it, reactivates the audio service when it holds our
     * playlist, and gives the adapter the cache as the source of per-row download state before
     * starting a reconciliation.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast28114_cache.dat");
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setDataSource(cacheService);
            }

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute(new Void[0]);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The adapter loses its data source at once, so rows stop reading state from a service
            // that is gone.
            cacheBound = false;
            cacheStatusProvider = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setDataSource(null);
            }
        }
    };

    // Toggles the visibility of the current time label.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // titleBlinkVisible holds the state to apply on this tick, so starting from false the
            // first tick hides the label and the next one shows it again; with no label view
            // nothing toggles.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Mirrors the service's playback position onto the seek bar and time label and reposts itself
     * every 1000 ms while the service reports playing, so it stops on its own once playback pauses
     * or ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means no position: the label shows 0:00 and the seek bar receives -1,
                    // which a ProgressBar clamps to its minimum of 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast28114.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    /**
     * Wraps the play intent in a service PendingIntent. PendingIntents with different request
     * codes stay distinct, so callers pass a fresh code from RequestCodes to keep one track's
     * intent from replacing another's; flags 0 means a matching existing intent is returned as is.
     */
    static PendingIntent buildPlayPendingIntent(Context context,
                                                Playlist playlist, int trackIndex, String notificationTitle,
                                                int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(
                context, playlist, trackIndex, notificationTitle), 0);
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, player type, playlist id when
     * a playlist exists, the playlist manager's action prefix and an optional notification title.
     * It also nests, as PLAYLIST_LOAD_INTENT, a PendingIntent that sends the playlist manager a
     * load request for Podcast28114_playlist.json.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist,
                                          int trackIndex, String notificationTitle) {
        Intent playIntent = new Intent(
                "com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null,
                context, AudioService.class);
        playIntent.putExtra(
                "com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX",
                trackIndex);
        playIntent.putExtra(
                "com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE",
                2);
        if (playlist != null)
            playIntent.putExtra(
                    "com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_ID",
                    playlist.id);
        playIntent
                .putExtra(
                        "com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_MANAGER_PREFIX",
                        Podcast28114_PlaylistManager.getActionPrefix());
        // A null or empty title adds no TITLE extra at all.
        if (notificationTitle != null && !notificationTitle.isEmpty())
            playIntent
                    .putExtra(
                            "com.welmebex.Anasheed_Mishari_Alafasy.extra.TITLE",
                            notificationTitle);
        Intent loadIntent = Podcast28114_PlaylistManager.createLoadIntent(context,
                "Podcast28114_playlist.json");
        // A new request code on each call keeps the nested load intent separate from other
        // PendingIntents for the same component.
        PendingIntent loadPendingIntent = PendingIntent.getService(context,
                RequestCodes.next(), loadIntent, 0);
        playIntent
                .putExtra(
                        "com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_LOAD_INTENT",
                        loadPendingIntent);
        return playIntent;
    }


    /**
     * Builds the share text for one item: title, then any album, artist and date in parentheses,
     * then the URI, all wrapped in the listening_to string. For title Intro, no album, artist Ann
     * and no date the inner text is Intro (Ann), a space and the URI; an item without a title
     * gives only its URI, and a null item gives an empty inner text.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            String album;
            String artist;
            String year;
            if (title != null && title.length() > 0) {
                album = item.album;
                artist = item.artist;
                year = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Present parts are joined with a comma and space in album, artist, date order, so
                // album A, artist B and a date give Title (A, B, date).
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            // Dates are parsed by DateParser and formatted by DateUtils with the
                            // same fixed flag value in all three branches, so the date reads alike
                            // whichever parts precede it.
                            Date d = DateParser.parse(year);
                            title = title + ", "
                                    + DateUtils.formatDateTime(this, d.getTime(), 524304);
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            Date d = DateParser.parse(year);
                            title = title + ", "
                                    + DateUtils.formatDateTime(this, d.getTime(), 524304);
                        }
                    } else if (hasYear) {
                        Date d = DateParser.parse(year);
                        title = title + DateUtils.formatDateTime(this, d.getTime(), 524304);
                    }

                    title = title + ")";
                }

                if (title.length() > 0) {
                    title = title + " ";
                }

                text = title + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Storage step of a set-as-sound request that already has write-settings access. It stores the
     * request; if the write permission is missing it either explains with a dialog whose OK asks
     * the system and whose cancel or dismissal drops the request, or asks the system directly, and
     * the answer arrives in onRequestPermissionsResult with the same code. If the permission is
     * already granted, the request runs now and is cleared.
     */
    private void handleStoragePermission(int permissionCode, int trackIndex) {
        this.pendingPermissionCode = permissionCode;
        this.pendingTrackIndex = trackIndex;
        final int requestType;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other result means the permission is
        // missing.
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -2 is the negative button and -1 the positive one in
                            // DialogInterface; the code passed to the system is the stored pending
                            // code, so the result maps back to the same sound type.
                            case -2:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat
                                        .requestPermissions(
                                                Podcast28114.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionCode);
                                return;
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                permissionCode);
            }
        } else {
            // Request codes map to ringtone types: 1 to 1 (ringtone), 2 to 2 (notification) and 3
            // to 4 (alarm). The alarm mapping matters because soundTypeLabel throws for 3; an
            // alarm request on track 5 becomes setAsSound(5, 4). Any other code does nothing but
            // still clears the pending request.
            switch (permissionCode) {
                case 1:
                    requestType = 1;
                    setAsSound(trackIndex, requestType);
                    break;
                case 2:
                    requestType = 2;
                    setAsSound(trackIndex, requestType);
                    break;
                case 3:
                    requestType = 4;
                    setAsSound(trackIndex, requestType);
            }

            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the accepted age
     * in milliseconds; callers pass 86400000 (24 hours) or 0. The receiver registered in onStart
     * listens for the loaded and not-loaded broadcasts.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent(
                "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28114.PlaylistManager.action.LOAD",
                null, this, Podcast28114_PlaylistManager.class);
        intent.putExtra(
                "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME",
                "Podcast28114_playlist.json");
        intent.putExtra(
                "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Final step of a track info lookup, reached from the lookup callbacks and from
     * onPrepareDialog for a known live stream. It clears the pending task and item at once, then
     * posts the UI work to the main-thread handler: close the progress dialog, fill the info
     * fields and open the info dialog.
     */
    void showTrackInfo(final AudioItem item,
                               final StreamMetadata metadata) {
        this.pendingInfoTask = null;
        this.pendingInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String metaDataText;
                    // StreamMetadata.empty() is compared by reference, so only that shared empty
                    // instance counts as no metadata.
                    if (metadata != null
                            && metadata != StreamMetadata.empty()) {
                        String newLine = System
                                .getProperty("line.separator");
                        // With stream metadata the current song goes in its own paragraph: item
                        // Radio and song Song give Radio, a blank line, then Song; an empty song
                        // title leaves the item title alone.
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title
                                + newLine + newLine + metadata.getSongTitle()
                                : item.title;
                        // A non-zero status reads as online; the block then lists current and
                        // unique listeners, peak, max and bitrate on separate lines.
                        metaDataText = getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + newLine
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners)
                                + newLine
                                + getString(
                                R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        metaDataText = "";
                    }

                    // Only title, stream block and description are filled here; artist, album and
                    // year are cleared, so onPrepareDialog hides those sections.
                    trackInfoShoutcast = metaDataText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new info dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * Applies a repeat mode to the service and the local playlist, stores its enum name under
     * REPEAT_MODE in the shared preferences file named after SoundBoardActivity, and shows the
     * given text as a toast when it is non-empty; the options menu passes null to skip the toast.
     * commit writes synchronously before the toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this
                .getSharedPreferences(
                        "com.welmebex.Anasheed_Mishari_Alafasy.SoundBoardActivity",
                        0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String mode = repeatMode.name();
                editor.putString("REPEAT_MODE", mode);
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (this.toast != null) {
                    this.toast.setText(toastText);
                    this.toast.show();
                }

            }

        }

    }

    /**
     * The same listener serves both buttons, so it has to switch on the button id it receives;
     * dismissing without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml; a null URL or one equal to
     * lastBadHtml gives false, which onPrepareDialog treats as no stream metadata to fetch.
     */
    private boolean hasNewBadHtml(String url) {
        boolean result = false;
        if (url != null) {
            if (!url.equals(this.lastBadHtml)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Asks the user to allow writing system settings before a set-as-sound request. The request is
     * stored first; OK opens the system MANAGE_WRITE_SETTINGS screen for this package with request
     * code 50, and onActivityResult resumes with the storage step when access was given. Cancel,
     * dismissal or any other button drops the request.
     */
    private void handleWriteSettingsPermission(int permissionCode, int trackIndex) {
        this.pendingPermissionCode = permissionCode;
        this.pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case -2:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case -1:
                        intent = new Intent(
                                "android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri
                                .parse("package:com.welmebex.Anasheed_Mishari_Alafasy"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        };
        this.showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    // Hands the playlist to the audio service, carrying over the current track and player state.
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            // With no earlier playlist in the service there is nothing to carry over, and the new
            // one is handed over directly.
            if (oldPlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist is the very same object as ours no remapping is
                // needed; when it is a different playlist altogether the service is left untouched
                // and the method returns early.
                if (!oldPlaylist.isIdenticalTo(this.playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the old current index if it still points at the item the service is
                    // playing; otherwise finds that item in the new list, first by item equality
                    // and then by URI. If a refresh moved the playing episode from index 3 to
                    // index 5, the old index no longer matches and indexOf or indexOfUri yields 5.
                    int position = oldPlaylist.getCurrentIndex();
                    if (position == -1
                            || !AudioItem.areSame(oldPlaylist.getItem(position),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    // An index of -1, or one past the new list's end, leaves the new playlist's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }

                // The new playlist inherits the service's playback state, so rows keep showing
                // playing or paused after the swap.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Shows a message in the track title view and keeps it in statusText for saving; the view is
     * looked up once and cached until playFromIndex or onStop resets it.
     */
    private void showStatusText(String message) {
        this.statusText = message;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this
                    .findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(message);
        }

    }

    /**
     * Looks the current time label up once and caches it for later calls.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Starts playing the track at an adapter position. The local playlist's current index changes
     * first, even if playback cannot start; playback then needs both an item from the adapter and
     * a connected service. The PLAY intent carries the index and, when the cache holds a saved
     * position of 0 or more, a SEEK_TO so the episode resumes there; a stored 90000 resumes at
     * 1:30.
     */
    private void playFromIndex(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
            intent.putExtra(
                    "com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", index);
            if (this.cacheService != null) {
                int posn = this.cacheService.getProgress(item.uri);
                if (posn >= 0) {
                    intent.putExtra(
                            "com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO",
                            posn);
                }
            }

            // startService keeps the service running past this activity's binding; the bind that
            // follows happens only when no connection exists yet.
            this.startService(intent);
            // Forces the next status text to look the view up again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * holds an item, that the item is not a live stream and that a ringtone (type 1) is only set
     * on a device with phone service; each failure shows a long toast naming the reason. When all
     * pass, SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        String message;
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        message = getString(
                                R.string.unable_to_set_live_stream,
                                soundTypeLabel(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // Notification and alarm sounds (types 2 and 4) are allowed without
                        // telephony; only ringtones need it.
                        if (!this.hasPhoneService()
                                && ringtoneType == 1) {
                            message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra(
                                    "com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra(
                                    "com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.AUDIO_FOLDER",
                                    this.playlist.folder);
                            intent.putExtra(
                                    "com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            this.startService(intent);
                        }
                    }
                } else {
                    message = this
                            .getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                message = this.getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            message = getString(
                    R.string.unable_to_set_no_external_storage,
                    soundTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Only types 1, 2 and 4 have labels; any other value, such as the permission code 3, throws
     * IllegalArgumentException, so callers must map request codes to types first.
     */
    private String soundTypeLabel(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case 1:
                resourceId = R.string.ringtone;
                break;
            case 2:
                resourceId = R.string.notification_sound;
                break;
            case 4:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + String.valueOf(ringtoneType));
        }

        return getString(resourceId);
    }


    /**
     * Builds the analytics event name from the activity type, giving podcast_event.
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }


    /**
     * Starts a full expansion of the playlist from the track resource arrays. A playlist shell
     * with this id, manual kind, the current shuffle mode, repeat off and the episode activity
     * name is set as the manager's shared current playlist before the EXPAND intent goes out, and
     * the intent asks for the result to be saved to the JSON file. The refresh spinner runs until
     * PlaylistManagerReceiver sees an expanded broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28114.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(),
                Podcast28114_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The id matches the one onCreate uses when it builds the list directly.
        builder.id = "Podcast28114/podcast_playlist_7";
        builder.kind = Playlist.PlaylistKind.MANUAL;
        builder.shuffleMode = this.currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28114_Episode";
        Podcast28114_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast28114_track_files);
        intent.putExtra(
                "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast28114_track_titles);
        intent.putExtra(
                "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast28114_track_descriptions);
        intent.putExtra(
                "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast28114_track_types);
        intent.putExtra(
                "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME",
                "Podcast28114_playlist.json");
        intent.putExtra(
                "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        this.startService(intent);
        this.showRefreshSpinner();
    }

    /**
     * Puts the current playlist into the list: builds the adapter on first use, otherwise swaps in
     * the playlist and, when bound, the cache service as the row state source. It then restores
     * the saved scroll position and serves an auto-play request if a service is connected; without
     * one the request waits for onServiceConnected.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView
                        .setAdapter(new PlaylistAdapter(this, this, this,
                                this.playlist, this.cacheService,
                                R.layout.podcast_list_row_podcast28114));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                    if (this.cacheService != null) {
                        adapter.setDataSource(this.cacheService);
                    }
                }
            }

            this.restoreScrollPosition();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean isServicePlaylist = this.playlist
                            .isSamePlaylist(this.audioService.getPlaylist());
                    // && binds tighter than ||, so playback starts when the service is stopped, or
                    // when it is paused on another playlist; a service paused on this same
                    // playlist is left paused.
                    if (this.audioService.isStopped()
                            || this.audioService.isPaused()
                            && !isServicePlaylist) {
                        this.playFromIndex(this.autoPlayTrack);
                    }

                    // The explicit track is cleared whether or not playback started, so it is
                    // tried only once.
                    this.autoPlayTrack = -1;
                } else {
                    if (!this.autoPlayPending) {
                        // Nothing was requested, and autoPlayPending is already false.
                        return;
                    }

                    boolean isServicePlaylist1 = this.playlist
                            .isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped()
                            || this.audioService.isPaused()
                            && !isServicePlaylist1) {
                        this.playFromIndex(0);
                    }
                }

                this.autoPlayPending = false;
            }
        }

    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the first fully visible row that savePlaybackState stored under listIndex in this
     * activity's private preferences, or to the top when nothing was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Saves the first fully visible row and, with a playlist, the playback state name and current
     * index into this activity's preferences. findFirstCompletelyVisibleItemPosition gives -1 when
     * no row is fully visible, for example in an empty list, so 0 is stored instead.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstPosition = this.layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1) {
                firstPosition = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (this.playlist != null) {
                        String state = this.playlist.playbackState.name();
                        editor.putString("playerState", state);
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True when the service is connected and holds the same playlist this activity shows; the
     * player receiver and the previous and next buttons go through the service only then.
     */
    private boolean isPlaybackOfPlaylist() {
        return this.audioService != null
                && this.playlist != null
                && this.playlist
                .isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSystemSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * 0 is TelephonyManager.PHONE_TYPE_NONE, so a Wi-Fi-only tablet gives false; when the manager
     * is unavailable the device is assumed to have phone service.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) this
                .getSystemService("phone");
        if (tm != null) {
            result = tm.getPhoneType() != 0;
        }

        return result;
    }

    /**
     * mounted is the value of Environment.MEDIA_MOUNTED, meaning readable and writable storage.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * With the refresh item present, replaces its action view with an indeterminate ProgressBar
     * and clears the deferred flag; without it, only records the request for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, new android.widget.ProgressBar(this));
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }

    }

    /**
     * Restores the plain refresh icon and drops any deferred spinner request.
     */
    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.refreshSpinning = false;
    }

    /**
     * Publishes this playlist as the manager's shared current playlist and asks the manager to
     * write it to Podcast28114_playlist.json.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(
                "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28114.PlaylistManager.action.SAVE",
                null, this, Podcast28114_PlaylistManager.class);
        intent.putExtra(
                "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME",
                "Podcast28114_playlist.json");
        Podcast28114_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Opens the episode screen for a tapped row after any interstitial ad. Negative indices, such
     * as RecyclerView.NO_POSITION, are ignored; CLEAR_TOP reuses an episode activity already on
     * the stack, and the playlist is published first so the episode screen reads the same list.
     */
    @Override
    public final void onEpisodeClick(int trackIndex) {
        if (trackIndex >= 0) {
            Intent intent = new Intent(this,
                    Podcast28114_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackIndex);
            Podcast28114_PlaylistManager.setCurrentPlaylist(this.playlist);
            AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names an action handled in
     * onContextItemSelected and its item id carries the row index. Without a bound cache service
     * only Track info and Share appear. A remote item that is not a local file and not cached gets
     * download, cancel and stream entries plus pause, stop and rewind from the service's live
     * state; any other item gets play, pause, stop and rewind from the playlist's recorded state,
     * and delete when cached.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int menuItemIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(menuItemIndex)) {
            AudioItem item = this.playlist.getItem(menuItemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                // A null item at a valid index still gets a header, from the generic title string.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            boolean showOption;
            boolean isCurrentTrack;
            if (this.cacheService != null) {
                if (item != null && item.isRemote()
                        && !item.isLocalFile()
                        && !this.cacheService.isCached(item.uri)) {
                    if (downloadOptionsEnabled) {
                        String uri = item.uri;
                        showOption = false;
                        if (this.cacheService != null) {
                            CacheItem.CacheState status = this.cacheService
                                    .getStatus(uri);
                            // Download is offered only when the item is not already queued,
                            // downloading, downloaded or playing; download-and-play is further
                            // hidden while the item streams.
                            showOption = status != CacheItem.CacheState.QUEUED
                                    && status != CacheItem.CacheState.DOWNLOADING
                                    && status != CacheItem.CacheState.DOWNLOADED
                                    && status != CacheItem.CacheState.PLAYING;
                        }

                        if (showOption) {
                            if (this.cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, menuItemIndex, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, menuItemIndex, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    String uri1 = item.uri;
                    showOption = false;
                    if (this.cacheService != null) {
                        // Cancel appears only while a download is running.
                        showOption = this.cacheService
                                .getStatus(uri1) == CacheItem.CacheState.DOWNLOADING;
                    }

                    if (showOption) {
                        menu.add(13, menuItemIndex, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    String uri2 = item.uri;
                    showOption = false;
                    if (this.cacheService != null) {
                        CacheItem.CacheState status1 = this.cacheService
                                .getStatus(uri2);
                        // Stream is offered unless the item already streams, downloads, is
                        // downloaded or plays.
                        showOption = status1 != CacheItem.CacheState.STREAMING
                                && status1 != CacheItem.CacheState.DOWNLOADING
                                && status1 != CacheItem.CacheState.DOWNLOADED
                                && status1 != CacheItem.CacheState.PLAYING;
                    }

                    if (showOption) {
                        menu.add(14, menuItemIndex, 0,
                                R.string.audio_context_menu_stream);
                    }

                    // A row is the current track only when the service holds this playlist and the
                    // row is the playlist's current index.
                    if (this.audioService != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                        isCurrentTrack = this.playlist
                                .isCurrentIndex(menuItemIndex);
                    } else {
                        isCurrentTrack = false;
                    }

                    if (isCurrentTrack
                            && this.audioService.isPlaying()) {
                        menu.add(16, menuItemIndex, 0,
                                R.string.audio_context_menu_pause);
                    }

                    // Stop needs the current track to be playing or paused; rewind needs a player
                    // position past 0 for the current track, and a stored progress past 0 for any
                    // other row.
                    if (isCurrentTrack
                            && (this.audioService.isPlaying() || this.audioService
                            .isPaused())) {
                        menu.add(17, menuItemIndex, 0,
                                R.string.audio_context_menu_stop);
                        if (this.audioService != null
                                && this.audioService.getPosition() > 0) {
                            menu.add(18, menuItemIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, menuItemIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (this.audioService != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                        isCurrentTrack = this.playlist
                                .isCurrentIndex(menuItemIndex);
                    } else {
                        isCurrentTrack = false;
                    }

                    // This branch reads the playlist's recorded state rather than asking the
                    // service.
                    AudioService.PlaybackState state = this.playlist.playbackState;
                    // Play appears for every row except the current one while it plays; a paused
                    // current track shows Play and Stop but not Pause.
                    if (!isCurrentTrack
                            || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, menuItemIndex, 0,
                                R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, menuItemIndex, 0,
                                    R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, menuItemIndex, 0,
                                    R.string.audio_context_menu_stop);
                        }

                        if (this.audioService != null
                                && this.audioService.getPosition() > 0) {
                            menu.add(18, menuItemIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, menuItemIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for items with a cached file.
                    if (item != null
                            && this.cacheService.isCached(item.uri)) {
                        menu.add(19, menuItemIndex, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            // Track info is offered for every valid row, with or without the cache service.
            menu.add(6, menuItemIndex, 0, R.string.audio_context_menu_track_info);
            if (this.shareEnabled) {
                menu.add(4, menuItemIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast28114_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of parent activities, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by handleWriteSettingsPermission.
     * If access is now granted and a request is waiting, it continues to the storage permission
     * step with the stored code and index; otherwise the waiting request is dropped. The base
     * class always sees the result too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSystemSettings()) {
                if (this.pendingPermissionCode != -1
                        && this.pendingTrackIndex != -1) {
                    this.handleStoragePermission(this.pendingPermissionCode,
                            this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play hands this playlist to the service and asks it to play the
     * playlist's current index, or 0 without a playlist; pause and stop only send their actions.
     * Previous and next go through the service when it holds this playlist, otherwise they move
     * the local cursor and redraw. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back
     * to OFF, announcing each step in a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(),
                            null, this, this.audioService.getClass());
                    intent.putExtra(
                            "com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE",
                            2);
                    this.startService(intent);
                    analyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(),
                            null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (this.isPlaybackOfPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(),
                            null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    // Only the local cursor moves; the service keeps playing what it plays, and
                    // the redraw shows the new current row.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlaybackOfPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(),
                            null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist
                            .next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                String message;
                if (viewId == R.id.indicator_shuffle) {
                    if (this.currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        message = this.getString(R.string.audio_shuffle_is_on);
                    } else {
                        message = this.getString(R.string.audio_shuffle_is_off);
                    }
                } else if (viewId == R.id.indicator_repeat) {
                    // A missing playlist or a null repeat mode counts as OFF, so the first tap
                    // turns on repeat of one track.
                    Playlist.RepeatMode repeatMode = this.playlist != null
                            && this.playlist.repeatMode != null
                            ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            message = this
                                    .getString(R.string.repeating_current_song);
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    message);
                            break;
                        case ONE_TRACK:
                            message = this
                                    .getString(R.string.repeating_all_songs);
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    message);
                            break;
                        case ALL_TRACKS:
                            message = this.getString(R.string.repeat_is_off);
                            this.setRepeatMode(Playlist.RepeatMode.OFF, message);
                    }
                }
            }
        }

    }

    /**
     * Runs the action chosen from a row's menu: the group id selects the action and the item id is
     * the row index set by onCreateItemContextMenu. Groups handled here return true even when a
     * guard such as a disabled flag makes them do nothing; unknown groups and item id -1 go to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        Intent shareIntent = null;
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // Set-as-sound requests need write-settings access first and storage permission
                // second; with access already granted the flow goes straight to the storage step.
                if (this.ringtoneAllowed) {
                    if (this.canWriteSystemSettings()) {
                        this.handleStoragePermission(1,
                                trackIndex);
                    } else {
                        this.handleWriteSettingsPermission(1,
                                trackIndex);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (this.canWriteSystemSettings()) {
                        this.handleStoragePermission(2,
                                trackIndex);
                    } else {
                        this.handleWriteSettingsPermission(2,
                                trackIndex);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (this.canWriteSystemSettings()) {
                        this.handleStoragePermission(3,
                                trackIndex);
                    } else {
                        this.handleWriteSettingsPermission(3,
                                trackIndex);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist
                                .getItem(trackIndex);
                        if (selected != null) {
                            // The row is shared as plain text with ACTION_SEND, using the text
                            // built by describeTrack.
                            String text = this
                                    .describeTrack(selected);
                            if (text.length() == 0) {
                                String label = ResourceLookup
                                        .getAppName(this,
                                                this.themeIndex);
                                text = this.getString(
                                        R.string.listening_to,
                                        label);
                            }

                            shareIntent = new Intent(
                                    "android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(
                                    "android.intent.extra.TEXT", text);
                        } else {
                            String error = this
                                    .getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, error,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String error = this
                                .getString(R.string.error_no_playlist);
                        Toast.makeText(this, error,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem infoItem = this.playlist
                            .getItem(trackIndex);
                    if (infoItem != null) {
                        // Showing dialog 3 makes onPrepareDialog start the lookup for this stored
                        // item.
                        this.pendingInfoItem = infoItem;
                        this.showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist
                            .getItem(trackIndex);
                    // Only remote items that are not live streams can be downloaded; other items
                    // are ignored without a message.
                    if (selected != null && selected.isRemote()
                            && !selected.trackType.isLiveStream()) {
                        // Each download-and-play request gets a fresh request code, so the
                        // PendingIntent for one track does not replace another that is still
                        // waiting on its download.
                        int requestCode = RequestCodes.next();
                        PendingIntent playPendingIntent = buildPlayPendingIntent(
                                this, this.playlist, trackIndex,
                                selected.title, requestCode);
                        // With the cache bound the download starts directly with auto-play
                        // requested and the play intent attached; otherwise the cache service is
                        // started with a DOWNLOAD intent carrying the same intent as
                        // AUTOPLAY_INTENT.
                        if (playPendingIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(
                                        selected.uri, false, true,
                                        playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI",
                                        selected.uri);
                                downloadIntent.putExtra(
                                        "com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra(
                                        "com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                this.startService(downloadIntent);
                            }
                            analyticsEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            String error = this
                                    .getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, error, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            // Like group 11, but the download is started without auto-play.
            case 12:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist
                            .getItem(trackIndex);
                    if (selected != null && selected.isRemote()
                            && !selected.trackType.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(
                                    selected.uri, false);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent
                                    .putExtra(
                                            "com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI",
                                            selected.uri);
                            downloadIntent
                                    .putExtra(
                                            "com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY",
                                            false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache; without it nothing happens.
                if (this.playlist != null
                        && this.cacheService != null) {
                    AudioItem selected = this.playlist
                            .getItem(trackIndex);
                    if (selected != null) {
                        this.cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            // Stream and Play share one path through playFromIndex.
            case 14:
            case 15:
                this.playFromIndex(trackIndex);
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row that is the current track of this playlist in the
            // service, so a menu opened for another row does nothing.
            case 16:
                if (this.audioService != null
                        && this.playlist != null
                        && this.playlist
                        .isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    Intent pauseIntent = new Intent(
                            this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass());
                    this.startService(pauseIntent);
                }
                break;
            case 17:
                if (this.audioService != null
                        && this.playlist != null
                        && this.playlist
                        .isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    Intent stopIntent = new Intent(
                            this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            // Rewind on the current track seeks the player to 0 and clears the stored progress; on
            // any other row it only clears the stored progress, which needs the cache service.
            // Either change redraws the list.
            case 18:
                if (this.audioService != null
                        && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist
                            .isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this
                                    .playlist.getUri(trackIndex), 0);
                        }

                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this
                                .playlist.getUri(trackIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly, or by starting the cache service with a DELETE
            // intent when it is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist
                            .getItem(trackIndex);
                    if (selected != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteFile(selected.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent
                                    .putExtra(
                                            "com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI",
                                            selected.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the list, restores dialog and spinner state, reads the auto-play track and then
     * obtains the playlist. If the manager is idle, an expandable playlist is requested from the
     * saved file while a plain one is built at once from the resource arrays and shown. If the
     * manager is already loading or expanding, no new request is sent and the result arrives by
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager
                .getInstance(this);
        this.setToolbarTitle(R.string.Podcast28114_activity_title);
        this.recyclerView = (RecyclerView) this
                .findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 means the app name index has not been looked up yet.
        if (this.themeIndex == -1) {
            this.themeIndex = ResourceLookup.getAppNameId(this);
        }

        boolean dialogShowing = false;
        // Every key read here is written by onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState
                    .getString("LastBad7Html");
            this.pendingInfoItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // A saved pending info item means the progress dialog was up, which also changes the
            // accepted file age below.
            if (this.pendingInfoItem != null) {
                dialogShowing = true;
            }

            this.trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status text back into the title view right away.
            if (this.statusText != null) {
                this.showStatusText(this.statusText);
            }

            // Restored so a refresh started before recreation still shows its spinner and keeps
            // its menu item.
            this.refreshSpinning = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 is the default and means no auto-play.
            this.autoPlayTrack = intent.getIntExtra(
                    "AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only the explicit AutoPlayTrack extra can start playback after creation.
        this.autoPlayPending = false;
        if (!Podcast28114_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast28114_track_types,
                    R.array.Podcast28114_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Accepts a saved file up to 24 hours old, but passes 0 while either info dialog
                // is being restored.
                long maxAge = !this.showingTrackInfo && !dialogShowing ? 86400000L : 0L;
                this.requestPlaylistLoad(maxAge);
            } else {
                // Builds the playlist directly from the four resource arrays, with the same id,
                // kind and modes that expandPlaylist uses.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
                        this);
                builder.id = "Podcast28114/podcast_playlist_7";
                builder = builder
                        .addTracks(this, R.array.Podcast28114_track_files,
                                R.array.Podcast28114_track_titles,
                                R.array.Podcast28114_track_descriptions,
                                R.array.Podcast28114_track_types);
                builder.kind = Playlist.PlaylistKind.MANUAL;
                builder.shuffleMode = this.currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClassName = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28114_Episode";
                this.playlist = builder.build();
                this.refreshList();
            }
        } else {
            // The expandable flags are only recomputed on a fresh launch; after recreation the
            // saved flags stand.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast28114_track_types,
                        R.array.Podcast28114_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // Shows the spinner for an expansion already running, so a recreated screen still
            // shows progress.
            if (Podcast28114_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        this.setVolumeControlStream(3);
        AdLoader.loadBanner(this,
                (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

    }

    /**
     * Creates the two managed dialogs. Id 2 is the track info dialog, whose OK and cancel clear
     * showingTrackInfo; its inflated view is kept for onPrepareDialog. Id 3 is an indeterminate
     * progress dialog whose cancel stops the running lookup and removes the dialog so it is
     * created fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                final Dialog trackInfoDialog = (new AlertDialog.Builder(
                        this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

                result = trackInfoDialog;
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog
                        .setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancel only stops work while a lookup is running; without one the dialog
                        // just closes.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }

                    }
                });
                result = progressDialog;
                break;
            default:
                result = super.onCreateDialog(id);
        }

        return result;
    }

    /**
     * Inflates the options menu. The share item is shown as an action when enabled and removed
     * otherwise; the refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                shareItem.setShowAsAction(2);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the item existed is applied now.
            if (this.refreshSpinning) {
                this.showRefreshSpinner();
            }
        } else {
            // Without the refresh item, refreshMenuItem is null, so later spinner calls only
            // record requests.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this,
                (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info lookup and drops the pending item and the service reference before
     * the base teardown.
     */
    @Override
    public void onDestroy() {
        if (this.pendingInfoTask != null) {
            this.pendingInfoTask.cancel(true);
            this.pendingInfoTask = null;
        }

        this.pendingInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar items. Go-to-current-track opens the episode screen only when the
     * service holds this playlist and it has a current index, otherwise it shows a toast; both
     * count as handled. Refresh saves state, then expands the playlist. The repeat items set a
     * mode without a toast and need a playlist. Share builds text from what the service plays, or
     * from the playlist's current item, falling back to the app name. The shuffle items fall
     * through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int currentIndex;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (this.playlist != null && this.audioService != null
                        && this.playlist
                        .isSamePlaylist(this.audioService.getPlaylist())) {
                    currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        Intent episodeIntent = new Intent(this,
                                Podcast28114_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent
                                .putExtra("TRACK_INDEX", currentIndex);
                        Podcast28114_PlaylistManager
                                .setCurrentPlaylist(this.playlist);
                        this.startActivity(episodeIntent);
                        handled = true;
                    }
                }

                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                            .show();
                }

                handled = true;
                break;
            case R.id.preferences:
                Intent preferencesIntent = new Intent(this,
                        PodcastPreferences.class);
                this.startActivity(preferencesIntent);
                handled = true;
                break;
            case R.id.refresh:
                // Saving first keeps the scroll row and track index that restoreScrollPosition
                // uses once the expanded list replaces the current one.
                this.savePlaybackState();
                this.expandPlaylist();
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                break;
            case R.id.shuffle_mode_on:
                break;
            case R.id.share:
                String track = "";
                String nowPlaying;
                if (this.audioService != null
                        && this.audioService.hasNowPlaying()) {
                    nowPlaying = this.audioService.getNowPlayingText();
                    // The service's now-playing text counts only when it is non-empty and not the
                    // no-track placeholder; the current item's URI is then appended after a space.
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(this
                            .getString(R.string.no_track))) {
                        track = this.getString(R.string.listening_to,
                                nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (track.length() > 0) {
                            track = track + " ";
                        }

                        track = track + currentItem.uri;
                    }
                } else if (this.playlist != null
                        && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    track = this.describeTrack(currentItem);
                }

                // With nothing to describe, shares a listening-to line naming the app.
                if (track.length() == 0) {
                    String label = ResourceLookup.getAppName(this,
                            this.themeIndex);
                    track = this.getString(R.string.listening_to, label);
                }

                Intent shareIntent = new Intent(
                        "android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", track);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(
                            this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * Saves scroll and playback state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * For id 2 fills the info dialog: each section (artist, album, year, stream data, description)
     * has a heading view, a second view and a text view that are shown only when its string is
     * non-empty, and a missing title shows the no-title string.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleView = (TextView)
                            this.trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String titleText;
                        if (this.trackInfoTitle != null
                                && this.trackInfoTitle.length() > 0) {
                            titleText = this.trackInfoTitle;
                        } else {
                            titleText = this
                                    .getString(R.string.track_has_no_title);
                        }

                        titleView.setText(titleText);
                    }

                    View headingView = this.trackInfoView
                            .findViewById(R.id.artist_heading);
                    View textView1 = this.trackInfoView
                            .findViewById(R.id.artist_line);
                    TextView textView2 = (TextView)
                            this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null
                            && this.trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (textView1 != null) {
                            textView1.setVisibility(View.VISIBLE);
                        }

                        if (textView2 != null) {
                            textView2.setText(this.trackInfoArtist);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (textView1 != null) {
                            textView1.setVisibility(View.GONE);
                        }

                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView
                            .findViewById(R.id.album_heading);
                    textView1 = this.trackInfoView
                            .findViewById(R.id.album_line);
                    textView2 = (TextView)
                            this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null
                            && this.trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (textView1 != null) {
                            textView1.setVisibility(View.VISIBLE);
                        }

                        if (textView2 != null) {
                            textView2.setText(this.trackInfoAlbum);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (textView1 != null) {
                            textView1.setVisibility(View.GONE);
                        }

                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView
                            .findViewById(R.id.year_heading);
                    textView1 = this.trackInfoView
                            .findViewById(R.id.year_line);
                    textView2 = (TextView)
                            this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null
                            && this.trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (textView1 != null) {
                            textView1.setVisibility(View.VISIBLE);
                        }

                        if (textView2 != null) {
                            textView2.setText(this.trackInfoYear);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (textView1 != null) {
                            textView1.setVisibility(View.GONE);
                        }

                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    textView1 = this.trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    textView2 = (TextView) this.trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null
                            && this.trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (textView1 != null) {
                            textView1.setVisibility(View.VISIBLE);
                        }

                        if (textView2 != null) {
                            textView2.setText(this.trackInfoShoutcast);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (textView1 != null) {
                            textView1.setVisibility(View.GONE);
                        }

                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView
                            .findViewById(R.id.description_heading);
                    textView1 = this.trackInfoView
                            .findViewById(R.id.description_line);
                    textView2 = (TextView) this.trackInfoView
                            .findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null
                            && this.trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (textView1 != null) {
                            textView1.setVisibility(View.VISIBLE);
                        }

                        if (textView2 != null) {
                            textView2.setText(this.trackInfoDescription);
                            textView2.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the new text is laid out,
                            // restoring the saved offset.
                            final ScrollView scrollView = (ScrollView)
                                    this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0,
                                                trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (textView1 != null) {
                            textView1.setVisibility(View.GONE);
                        }

                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Starts the lookup that fits the item: stream metadata for live streams, a file
                // descriptor for assets, and a fetch by URI for everything else. The stream path
                // ends in showTrackInfo, the file paths in TrackInfoLoadedCallback.
                if (this.pendingInfoItem != null) {
                    final AudioItem item = this.pendingInfoItem;
                    if (item.trackType.isLiveStream()) {
                        String html = item.uri;
                        // A stream equal to lastBadHtml skips the download and shows the dialog
                        // with empty metadata.
                        if (this.hasNewBadHtml(html)) {
                            this.pendingInfoItem = item;
                            StreamMetadataCallback callback = new TrackAudioCallback(this, item);
                            Downloader downloader = new Downloader(
                                    callback);
                            this.pendingInfoTask = downloader;
                            downloader
                                    .execute(new String[]{html});
                        } else {
                            this.showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        this.pendingInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoLoadedCallback(this, item);
                        // Assets are opened through a file descriptor; the playlist folder, when
                        // set, is prefixed, so folder audio and URI a.mp3 open audio/a.mp3.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(
                                    callback);
                            this.pendingInfoTask = assetTask;

                            try {
                                String path = item.uri;
                                String folderName = this.playlist.folder;
                                if (folderName != null
                                        && !"".equals(folderName)) {
                                    path = folderName + "/" + path;
                                }

                                AssetFileDescriptor afd = this
                                        .getAssets().openFd(path);
                                assetTask
                                        .execute(new AssetFileDescriptor[]{
                                                afd});
                            } catch (IOException e) {
                                // A missing asset clears the pending lookup and posts
                                // TrackInfoFallbackTask to the handler instead.
                                e.printStackTrace();
                                this.pendingInfoTask = null;
                                this.pendingInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new TrackInfoFallbackTask(this, item));
                                }
                            }
                        } else {
                            // Any other item is looked up in the background by its URI.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(
                                    callback);
                            this.pendingInfoTask = remoteTask;
                            remoteTask
                                    .execute(new String[]{item.uri});
                        }
                    }
                } else if (this.handler != null) {
                    // With no pending item there is nothing to look up, so the progress dialog is
                    // closed on the next loop pass and a toast says so.
                    this.handler.post(new TrackInfoErrorTask(this));
                }
        }

    }

    /**
     * Shows the go-to-current-track item only while the service holds this playlist and it has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean shouldShowTrackMenu = false;
        MenuItem trackMenuItem = menu.findItem(R.id.goto_current_track);
        if (trackMenuItem != null) {
            if (this.playlist != null && this.audioService != null
                    && this.playlist
                    .isSamePlaylist(this.audioService.getPlaylist())) {
                int index = this.playlist.getCurrentIndex();
                if (index != -1) {
                    shouldShowTrackMenu = true;
                }
            }

            trackMenuItem.setVisible(shouldShowTrackMenu);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission request. Codes 1, 2 and 3 become ringtone types 1, 2 and 4
     * for the stored track when the first result is granted; an empty result array, which arrives
     * when the request is interrupted, does nothing. The pending request is cleared for every
     * code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int requestType;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    requestType = this.pendingTrackIndex;
                    this.setAsSound(requestType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    requestType = this.pendingTrackIndex;
                    this.setAsSound(requestType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    requestType = this.pendingTrackIndex;
                    this.setAsSound(requestType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }

        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
    }


    /**
     * On return to the activity, an expandable playlist is refreshed according to the manager's
     * stored status: EXPANDED runs a new expansion and SAVED reloads the file if it is at most 24
     * hours old. Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast28114_PlaylistManager
                    .readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                this.requestPlaylistLoad(maxAge);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that state is being handed to the next instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog and refresh state under the keys onCreate reads back. The dialog's
     * scroll offset is read from the live view only while the dialog shows; otherwise the last
     * stored offset is saved. The pending item is saved only when set.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }

        // The key spelling must match the one onCreate reads.
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Connects to the services and broadcasts each time the activity becomes visible. The audio
     * service is bound only, while the cache service is both started and bound with
     * BIND_IMPORTANT; if the cache is still bound from before, its files are reloaded instead.
     * Each receiver is registered once, with the DEFAULT category, on the local broadcast manager.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The requested flag stops a second bind while the first one is still pending.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.welmebex.Anasheed_Mishari_Alafasy.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra(
                    "com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE",
                    2);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            Intent startIntent = new Intent(
                    "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.START",
                    null,
                    this.getApplicationContext(),
                    AudioCacheService.class);
            // startService keeps the cache running beyond this binding, and BIND_IMPORTANT asks
            // the system to treat it as important to this client while bound.
            this.startService(startIntent);
            this.bindService(startIntent, this.cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound && this.cacheService != null) {
            // Already bound: the cache files are re-read and merged, as on the first connection.
            this.cacheService.setCurrentFile("audio_cache.dat");
            this.cacheService
                    .loadAndMerge("Podcast28114_cache.dat");
        }

        IntentFilter filter;
        // Cache broadcasts: download finished, status change, already cached, deleted, cache file
        // loaded, cancelled and error.
        if (this.cacheReceiver == null) {
            filter = new IntentFilter(
                    "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED");
            filter
                    .addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE");
            filter
                    .addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter
                    .addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED");
            filter
                    .addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED");
            filter
                    .addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED");
            filter
                    .addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new Podcast28114.AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheReceiver,
                        filter);
            }
        }

        // Player broadcasts: state, now-playing text, position, track change and error.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter(
                    "com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED");
            filter
                    .addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter
                    .addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED");
            filter
                    .addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED");
            filter
                    .addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Podcast28114.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver,
                        filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter(
                    "com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_SET");
            filter
                    .addAction("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Podcast28114.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver,
                        filter);
            }
        }

        // Playlist manager broadcasts: loaded, not loaded, saved, expanded and error.
        if (this.playlistReceiver == null) {
            filter = new IntentFilter(
                    "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28114.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter
                    .addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter
                    .addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28114.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter
                    .addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28114.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter
                    .addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28114.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Podcast28114.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver,
                        filter);
            }
        }

    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds the audio service, detaches the adapter's data
     * source, asks the cache to save, unbinds it, unregisters all receivers and drops cached
     * views. The cache save is requested before cacheService is nulled, since it takes that
     * reference.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast28114_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds even if the connection never completed, because bindService was already called;
        // both flags reset so onStart binds again.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        // Rows stop reading from the cache before it is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setDataSource(null);
        }

        AudioCacheService.startSaveCache(this, this.cacheService);
        if (this.cacheBound || this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
            this.cacheService = null;
        }

        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // These views are looked up again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int swatchIndex) {
        // -1 means no color was picked, leaving the previous one.
        if (color != -1) {
            this.toolbarColor = color;
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    // Brings the cache entries of the playlist in line with the stored files and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        /**
         * Runs off the main thread and reads the activity's playlist and audio service directly,
         * and the cache service captured when the task starts. It checks isCancelled before
         * each item, so onStop can stop it between items.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            final AudioCacheService cache = Podcast28114.this.cacheService;
            Playlist playlist = Podcast28114.this.playlist;
            boolean changed = false;
            if (playlist != null
                    && cache != null) {
                // Storage state is read once per run; unreadable storage makes every kept or
                // downloaded file look missing.
                boolean storageReadable = StorageUtils.isExternalStorageReadable();
                boolean storageWritable = StorageUtils
                        .isExternalStorageWritable();
                if (Podcast28114.this.audioService != null) {
                    boolean servicePlaylist = playlist
                            .isSamePlaylist(Podcast28114.this.audioService
                                    .getPlaylist());
                    // When the service plays another playlist, the empty placeholder is used and
                    // no row is treated as current below, since those branches also need
                    // servicePlaylist.
                    AudioItem currentTrack = servicePlaylist ? Podcast28114.this.audioService
                            .getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    for (int index = 0; index < count
                            && !this.isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (cache.hasItem(uri)) {
                                CacheItem cacheItem = cache
                                        .getCacheItem(uri);
                                boolean fileExists;
                                // A kept item whose file is gone loses its kept mark.
                                if (cacheItem.kept) {
                                    fileExists = false;
                                    if (storageReadable
                                            && cache != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(cache
                                            .getFilePath(cacheItem.fileName)))
                                            .exists()) {
                                        fileExists = true;
                                    }

                                    if (!fileExists) {
                                        cache
                                                .setItemKept(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = false;
                                    if (storageReadable
                                            && cache != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(cache
                                            .getFilePath(cacheItem.fileName)))
                                            .exists()) {
                                        fileExists = true;
                                    }

                                    if (fileExists) {
                                        cache
                                                .setItemKept(uri, true);
                                    } else {
                                        cache
                                                .setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads of remote, non-live items are started again
                                // when storage is writable.
                                if (storageWritable && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote()
                                            && !item.trackType.isLiveStream()) {
                                        cache.downloadFile(
                                                item.uri, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) {
                                    boolean stillActive = false;
                                    if (servicePlaylist && isCurrentTrack) {
                                        stillActive = true;
                                    }

                                    if (!stillActive) {
                                        cache.setStatus(
                                                uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays and PAUSED while paused.
                            if (servicePlaylist && isCurrentTrack) {
                                if (Podcast28114.this.audioService.isPlaying()) {
                                    if (Podcast28114.this.audioService
                                            .isStreaming()) {
                                        cache.setStatus(
                                                uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setStatus(
                                                uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (Podcast28114.this.audioService
                                        .isPaused()) {
                                    cache.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected audio service only the file checks run; continue skips
                    // the redraw flag when a kept file still exists or the entry is neither kept
                    // nor downloaded.
                    int count = playlist.size();

                    for (int index = 0; index < count
                            && !this.isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (cache.hasItem(uri)) {
                                CacheItem cacheItem = cache
                                        .getCacheItem(uri);
                                boolean fileExists;
                                if (cacheItem.kept) {
                                    fileExists = false;
                                    if (storageReadable
                                            && cache != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(cache
                                            .getFilePath(cacheItem.fileName)))
                                            .exists()) {
                                        fileExists = true;
                                    }

                                    if (fileExists) {
                                        continue;
                                    }

                                    cache
                                            .setItemKept(uri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = false;
                                    if (storageReadable
                                            && cache != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(cache
                                            .getFilePath(cacheItem.fileName)))
                                            .exists()) {
                                        fileExists = true;
                                    }

                                    if (fileExists) {
                                        cache
                                                .setItemKept(uri, true);
                                    } else {
                                        cache
                                                .setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Redraws the list only when the run changed something and was not cancelled.
            if (!this.isCancelled()) {
                if (changed) {
                    if (Podcast28114.this.recyclerView != null) {
                        RecyclerView.Adapter adapter = Podcast28114.this.recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.ERROR"
                        .equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists replace the
     * activity's playlist with repeat reset to OFF and the current shuffle mode, go to the service
     * with the current track carried over, and fill the list; a loaded playlist is also saved back
     * to the file. Not loaded starts an expansion, and an ERROR_EXPANDING status hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist newPlaylist1;
            if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28114.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean reattach = true;
                // && binds tighter than ||: reattaching is skipped when there is no service, or
                // when the service holds a different playlist; a service with no playlist at all
                // is reattached.
                if (Podcast28114.this.audioService == null
                        || Podcast28114.this.audioService.getPlaylist() != null
                        && !Podcast28114.this.audioService
                        .getPlaylist()
                        .isSamePlaylist(Podcast28114.this.playlist)) {
                    reattach = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast28114.this
                        .currentShuffleMode();

                // The result is read from the manager's shared current playlist; a null result
                // leaves everything unchanged.
                newPlaylist1 = Podcast28114_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist1 != null) {
                    Podcast28114.this.playlist = newPlaylist1;
                    Podcast28114.this.playlist.repeatMode = repeatMode;
                    Podcast28114.this.playlist.shuffleMode = shuffleMode;
                    Podcast28114.this.attachPlaylistToService(Podcast28114.this.playlist);
                    Podcast28114.this.refreshList();
                    // Writes the loaded list back with the repeat and shuffle modes just set.
                    Podcast28114.this.savePlaylistFile();
                    if (reattach) {
                        Podcast28114.this.audioService
                                .setPlaylist(Podcast28114.this.playlist);
                        Podcast28114.this.audioService.playerType = 2;
                    }

                    Podcast28114.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A file that could not be loaded is replaced by a fresh expansion from the
                // resources.
                Podcast28114.this.expandPlaylist();
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28114.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean reattach = true;
                if (Podcast28114.this.audioService == null
                        || Podcast28114.this.audioService.getPlaylist() != null
                        && !Podcast28114.this.audioService
                        .getPlaylist()
                        .isSamePlaylist(Podcast28114.this.playlist)) {
                    reattach = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast28114.this
                        .currentShuffleMode();
                newPlaylist1 = Podcast28114_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist1 != null) {
                    Podcast28114.this.playlist = newPlaylist1;
                    Podcast28114.this.playlist.repeatMode = repeatMode;
                    Podcast28114.this.playlist.shuffleMode = shuffleMode;
                    Podcast28114.this.attachPlaylistToService(Podcast28114.this.playlist);
                    Podcast28114.this.refreshList();
                    if (reattach) {
                        Podcast28114.this.audioService
                                .setPlaylist(Podcast28114.this.playlist);
                        Podcast28114.this.audioService.playerType = 2;
                    }

                    Podcast28114.this.supportInvalidateOptionsMenu();
                }

                // The spinner stops on every expanded broadcast, even when no playlist could be
                // read.
                Podcast28114.this.hideRefreshSpinner();
            } else if (!"com.welmebex.Anasheed_Mishari_Alafasy.Podcast28114.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28114.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent
                        .getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws IllegalArgumentException for an unknown status name.
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            Podcast28114.this.hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Reacts to cache broadcasts: status changes redraw the list, a deleted file from this
     * playlist shows a toast, reloading either cache file restarts the sync and redraws, and an
     * error with a message shows that message as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RecyclerView.Adapter adapter;
            String fileName;
            if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE"
                    .equals(action)) {
                adapter = Podcast28114.this.recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (!"com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED"
                    .equals(action)
                    && !"com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE"
                    .equals(action)) {
                if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED"
                        .equals(action)) {
                    fileName = intent
                            .getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                    // The toast appears only when the deleted URI belongs to this playlist.
                    if (fileName != null && fileName.length() > 0
                            && Podcast28114.this.playlist != null
                            && Podcast28114.this.playlist
                            .indexOfUri(fileName) != -1) {
                        Toast.makeText(
                                Podcast28114.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED"
                        .equals(action)) {
                    fileName = intent
                            .getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");
                    // Only the two cache files this activity uses trigger a resync.
                    if (fileName != null
                            && (fileName.equals("audio_cache.dat") || fileName
                            .equals("Podcast28114_cache.dat"))) {
                        Podcast28114.this.cacheSyncTask = Podcast28114.this
                                .new CacheSyncTask();
                        if (Podcast28114.this.cacheSyncTask != null) {
                            Podcast28114.this.cacheSyncTask
                                    .execute(new Void[0]);
                        }

                        adapter = Podcast28114.this.recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if (!"com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED"
                        .equals(action)
                        && "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR"
                        .equals(action)) {
                    // Cancelled needs no reaction; an error shows its message only when non-empty.
                    fileName = intent
                            .getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
                    if (fileName != null && fileName.length() > 0) {
                        Toast.makeText(Podcast28114.this, fileName, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else {
                fileName = intent
                        .getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0
                        && Podcast28114.this.playlist != null) {
                    Podcast28114.this.playlist.indexOfUri(fileName);
                }
            }

        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. State changes redraw the
     * list, position changes move the seek bar and time label, and an error message replaces the
     * title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Podcast28114.this.isPlaybackOfPlaylist()) {
                if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED"
                        .equals(action)) {
                    intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATE");
                    intent.getIntExtra(
                            "com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = Podcast28114.this.recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int currentTime;
                    if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED"
                            .equals(action)) {
                        if (Podcast28114.this.seekBar != null) {
                            // The position extra is in milliseconds and defaults to 0 when absent.
                            currentTime = intent
                                    .getIntExtra(
                                            "com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_POSITION",
                                            0);
                            Podcast28114.this.seekBar.setProgress(currentTime);
                            if (Podcast28114.this.currentTimeView == null) {
                                Podcast28114.this.currentTimeView = (TextView) Podcast28114.this
                                        .findViewById(R.id.time_current);
                            }

                            if (Podcast28114.this.currentTimeView != null) {
                                String name = TimeFormatter
                                        .formatMillis(currentTime);
                                Podcast28114.this.currentTimeView.setText(name);
                            }
                        }
                    } else if (!"com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED"
                            .equals(action)
                            && !"com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED"
                            .equals(action)
                            && "com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR"
                            .equals(action)) {
                        String error = intent
                                .getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
                        if (error != null) {
                            // The error goes to the title view and into statusText, so it is shown
                            // again after recreation.
                            Podcast28114.this.showStatusText(error);
                        }
                    }
                }

            }
        }
    }
}
