/*
 * Runs a podcast episode list screen. It builds or loads a playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and passes play, pause, stop, download, ringtone and share requests to
 * background services. onStart binds AudioService and AudioCacheService and registers four local
 * broadcast receivers; onStop undoes each of these, so the two methods must stay paired. When a
 * service connects, its callback either hands the playlist over or adopts the service's equal one,
 * then starts CacheSyncTask, which reconciles cache states off the main thread and redraws the
 * list. Playlist loading and expansion run in Podcast28120_PlaylistManager as a started service,
 * and its results come back as broadcasts that PlaylistManagerReceiver handles.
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

public class Podcast28120 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Gates the download entries in the item context menu. While it is false,
     * onCreateItemContextMenu offers only the stream, playback, rewind, delete, info and share
     * entries for a remote track.
     */
    private static boolean downloadOptionsEnabled;
    /**
     * Shared by every instance of this screen. isParentReachable asks it, with the "material" key,
     * whether the parent screen can be navigated to.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds -1 until onCreate fills it from ResourceLookup.getAppNameId. The share actions pass it
     * to ResourceLookup.getAppName to build the fallback text when no track can be described.
     */
    int themeResId = -1;
    /**
     * The most recently started background cache reconciliation. startCacheSync overwrites it on
     * each call, and onStop cancels and clears it so a finished sync cannot redraw a stopped
     * screen.
     */
    private Podcast28120.CacheSyncTask cacheSyncTask;
    /**
     * The trackInfo fields below hold a snapshot of the track info dialog. showTrackInfoDialog
     * fills them, onSaveInstanceState and onCreate carry them across recreation, and
     * onPrepareDialog reads them to fill and show or hide each row, so the dialog can be rebuilt
     * without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info lookup is running or pending. It is non-null between the info menu
     * choice and showTrackInfoDialog, and it is saved under "GettingTrackInfo" so a recreated
     * activity treats the lookup as still in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup: a Downloader, AssetInfoTask or RemoteInfoTask. Cancelling the
     * progress dialog or destroying the activity cancels it with interruption and clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml against a live stream's uri. When they are equal, onPrepareDialog
     * skips the metadata download and shows the dialog with empty stream metadata. The value is
     * also saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays call for an expanded playlist. It decides whether
     * onCreate loads a saved playlist, whether onRestart reloads, and whether onStop saves the
     * playlist.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was asked for before the options menu, and so
     * refreshMenuItem, existed. onCreateOptionsMenu checks it and starts the spinner once the item
     * is available.
     */
    private boolean progressWhenReady;
    /**
     * Keeps or removes the refresh entry when the options menu is built. onCreate sets it true for
     * expandable playlists, and it is saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen. Its OK button and cancel clear
     * it. onSaveInstanceState reads it to decide whether to record the scroll offset.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AdapterDataSource cacheItems;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private int toolbarColor;
    /**
     * pendingPermissionGroup and pendingPermissionTrack carry a ringtone request across the
     * permission dialog, the runtime permission prompt and the system write settings screen. -1
     * means no request is pending. Each exit path (grant, deny, cancel, negative button) resets
     * both to -1. Groups 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed in each onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Created lazily by setRepeatMode and reused, so repeated repeat-mode clicks replace the shown
     * text instead of queueing several toasts.
     */
    private Toast toast = null;
    private int windowColor = -536870913;
    private int windowDarkColor = -536870913;
    /**
     * serviceBound turns true only in the connection callback. serviceBindRequested is set before
     * bindService, so onStart and playTrack do not bind twice while a connection is pending.
     * onStop unbinds if either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate the ringtone, notification sound, alarm sound and share actions in
     * onContextItemSelected, and the share entry in the item context menu. Each action does
     * nothing while its flag is false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = false;
    private boolean shareActionShown = false;
    /**
     * Toggled by the blink runnable on each tick to alternate the current-time view between shown
     * and hidden.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Asks for track 0 to play once both the service and the playlist are ready. onCreate clears
     * it. onServiceConnected and refreshList consume it only when no explicit autoPlayTrackIndex
     * is set.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is being retained across a configuration change, and reset on every
     * onPause.
     */
    private boolean configChanging;
    /**
     * Constructed with the activity on the main thread, so runnables posted to it, such as the
     * dialog updates in showTrackInfoDialog, run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * The last text passed to setTrackTitle. It is saved under "StatusText" and reapplied in
     * onCreate, so an error message shown as the title survives rotation.
     */
    private String statusText;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. The first of
     * onServiceConnected and refreshList to run with both a playlist and a service plays it and
     * then resets it to -1, so it fires at most once.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Connection to AudioService. It reconciles this screen's playlist with the one the service
     * already holds, starts cache reconciliation, and performs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference. The null check below skips
            // the playlist handover if no service instance comes back.
            Podcast28120.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Podcast28120.this.serviceBound = true;
            if (Podcast28120.this.playlist != null && Podcast28120.this.audioService != null) {
                Playlist servicePlaylist;
                // The service already holds a non-empty playlist. It is adopted only when it is
                // the same playlist. A different non-empty playlist is left alone, so connecting
                // this screen does not interrupt another screen's playback.
                if ((servicePlaylist = Podcast28120.this.audioService.getPlaylist()) != null && servicePlaylist.size() != 0) {
                    if (Podcast28120.this.playlist.isSamePlaylist(servicePlaylist)) {
                        // Using the service's instance keeps the current index and playback state
                        // the player already has, and the adapter is pointed at it so rows show
                        // the live state.
                        Podcast28120.this.playlist = servicePlaylist;
                        Podcast28120.this.audioService.playerType = 2;
                        Podcast28120.this.audioService.setActive(true);
                        PlaylistAdapter adapter;
                        if ((adapter = (PlaylistAdapter) Podcast28120.this.recyclerView.getAdapter()) != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so this screen's playlist
                    // becomes the service's playlist.
                    Podcast28120.this.audioService.setPlaylist(Podcast28120.this.playlist);
                    Podcast28120.this.audioService.playerType = 2;
                    Podcast28120.this.audioService.setActive(true);
                }

                // The service reference is now set, so the sync can also update the current item's
                // playing, streaming or paused state.
                Podcast28120.this.startCacheSync();

                // An explicit track index wins over the generic pending flag, and both are cleared
                // after use so a later reconnect does not start playback again.
                if (Podcast28120.this.autoPlayTrackIndex >= 0) {
                    Podcast28120.this.playTrack(Podcast28120.this.autoPlayTrackIndex);
                    Podcast28120.this.autoPlayTrackIndex = -1;
                    Podcast28120.this.autoPlayPending = false;
                } else if (Podcast28120.this.autoPlayPending) {
                    Podcast28120.this.playTrack(0);
                    Podcast28120.this.autoPlayPending = false;
                }
            }

            // The goto_current_track entry depends on the service's playlist, so the menu is
            // rebuilt now that the service is known.
            Podcast28120.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, so other
            // code still null-checks it instead of checking serviceBound.
            Podcast28120.this.serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Connection to AudioCacheService. When it connects it loads cache data, becomes the adapter's
     * data source, and starts reconciliation. When it disconnects, the adapter loses its data
     * source.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Podcast28120.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Podcast28120.this.cacheBound = true;
            // The shared cache file is made current first, then this screen's own cache file is
            // merged into it. onStart repeats the same pair when the service is already bound.
            Podcast28120.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Podcast28120.this.audioCacheService.loadAndMerge("Podcast28120_cache.dat");
            // Reactivates the player when it is already playing this playlist, matching what the
            // audio connection does for an equal playlist.
            if (Podcast28120.this.audioService != null && Podcast28120.this.playlist != null && Podcast28120.this.playlist.isSamePlaylist(Podcast28120.this.audioService.getPlaylist())) {
                Podcast28120.this.audioService.setActive(true);
            }

            PlaylistAdapter adapter;
            // With the cache service as data source, rows can show per-episode download and
            // progress state.
            if ((adapter = (PlaylistAdapter) Podcast28120.this.recyclerView.getAdapter()) != null) {
                adapter.setDataSource(Podcast28120.this.audioCacheService);
            }

            // Either connection may finish first, so each one starts a sync. The sync skips work
            // until both the playlist and the cache service exist, and uses the audio service when
            // present.
            Podcast28120.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the adapter's data source so rows stop reading a
            // disconnected cache.
            Podcast28120.this.cacheBound = false;
            Podcast28120.this.cacheItems = null;
            PlaylistAdapter adapter;
            if ((adapter = (PlaylistAdapter) Podcast28120.this.recyclerView.getAdapter()) != null) {
                adapter.setDataSource(null);
            }
        }
    };
    private AudioService audioService;
    /**
     * Blink runnable for the current-time view. Each run sets VISIBLE when the flag is true and
     * INVISIBLE otherwise, then flips the flag. Starting from false, the first tick hides the view
     * and the next shows it. INVISIBLE keeps the view's layout space, so the row does not shift.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Podcast28120.this.currentTimeView != null) {
                int visibility;
                if (Podcast28120.this.timeBlinkVisible) {
                    visibility = 0;
                } else {
                    visibility = 4;
                }
                Podcast28120.this.currentTimeView.setVisibility(visibility);

                Podcast28120.this.timeBlinkVisible = !Podcast28120.this.timeBlinkVisible;
            }
        }
    });
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Progress updater. It copies the service position into the seek bar and time label, then
     * reposts itself every 1000 ms while the service reports playing, so ticking stops on its own
     * when playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast28120.this.audioService != null) {
                if (Podcast28120.this.seekBar != null) {
                    int position;
                    // A position of -1 means the service has none. The seek bar still receives the
                    // value, but the label shows "0:00" instead of a formatted time.
                    if ((position = Podcast28120.this.audioService.getPosition()) != -1) {
                        Podcast28120.this.seekBar.setProgress(position);
                        if (Podcast28120.this.currentTimeView == null) {
                            // The time label is looked up lazily and cached. onStop does not clear
                            // it, unlike seekBar and trackTitleView.
                            Podcast28120.this.currentTimeView = (TextView) Podcast28120.this.findViewById(R.id.time_current);
                        }

                        if (Podcast28120.this.currentTimeView != null) {
                            Podcast28120.this.currentTimeView.setText(TimeFormatter.formatMillis(position));
                        }
                    } else {
                        Podcast28120.this.seekBar.setProgress(position);
                        if (Podcast28120.this.currentTimeView == null) {
                            Podcast28120.this.currentTimeView = (TextView) Podcast28120.this.findViewById(R.id.time_current);
                        }

                        if (Podcast28120.this.currentTimeView != null) {
                            Podcast28120.this.currentTimeView.setText("0:00");
                        }
                    }

                    if (Podcast28120.this.audioService.isPlaying()) {
                        Podcast28120.this.seekBar.postDelayed(Podcast28120.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private LocalBroadcastManager localBroadcastManager;
    private TextView trackTitleView;
    private View trackInfoView;

    /**
     * Wraps the play intent in a service PendingIntent with flags 0. PendingIntents that differ
     * only in extras count as the same one, so callers pass a fresh RequestCodes.next() value to
     * keep each track's extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String text, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, text), 0);
    }

    /**
     * Builds an explicit PLAY intent for AudioService carrying the track index, player type,
     * playlist id (when there is a playlist), the manager's action prefix and an optional title.
     * It also carries a PendingIntent that asks the manager to load the saved playlist JSON, so
     * the service can reload the playlist when it is started by the download that used this
     * intent.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String text) {
        Intent playIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_ID", playlist.id);
        }

        playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_MANAGER_PREFIX", Podcast28120_PlaylistManager.getActionPrefix());
        // The title extra is left out for null or empty text rather than sent blank.
        if (text != null && !text.isEmpty()) {
            playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TITLE", text);
        }

        Intent loadIntent = Podcast28120_PlaylistManager.createLoadIntent(context, "Podcast28120_playlist.json");
        // Uses its own fresh request code so it does not collide with the outer play PendingIntent
        // or with earlier load intents.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return playIntent;
    }

    /**
     * Builds the share sentence for one item from its title, album, artist, date and uri, and
     * wraps it in the listening_to string. For title "Ep1", album "A", artist "B", no date and uri
     * "u", it gives "Ep1 (A, B) u". With no title it uses the uri alone. A null item, or an empty
     * title and uri, leaves an empty description inside the wrapper.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackDescription = "";
        String trackName;
        if (audioItem != null) {
            trackName = audioItem.title;
            if (trackName != null && trackName.length() > 0) {
                String album = audioItem.album;
                String ensemble = audioItem.artist;
                String dateString = audioItem.date;
                boolean hasAlbum = false;
                boolean hasEnsemble = false;
                boolean hasDate = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                if (ensemble != null && ensemble.length() > 0) {
                    hasEnsemble = true;
                }

                if (dateString != null && dateString.length() > 0) {
                    hasDate = true;
                }

                // The parentheses appear only when at least one of album, artist or date is
                // present, so a bare title becomes "Ep1 u" instead of "Ep1 () u".
                if (hasAlbum || hasEnsemble || hasDate) {
                    String openingMarker = trackName + " (";
                    String descriptionWithTextParts;
                    Date date;
                    // Parts always appear in the order album, artist, date, joined by ", ". Each
                    // one is skipped when empty, so artist plus date gives "Ep1 (B, <date>)".
                    if (hasAlbum) {
                        descriptionWithTextParts = openingMarker + album;
                        if (hasEnsemble) {
                            descriptionWithTextParts = descriptionWithTextParts + ", " + ensemble;
                        }

                        if (hasDate) {
                            // The date string goes through DateParser before DateUtils formats it
                            // with the app context's locale.
                            date = DateParser.parse(dateString);
                            descriptionWithTextParts = descriptionWithTextParts + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    } else if (hasEnsemble) {
                        descriptionWithTextParts = openingMarker + ensemble;
                        if (hasDate) {
                            date = DateParser.parse(dateString);
                            descriptionWithTextParts = descriptionWithTextParts + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    } else {
                        // With only a date, the date follows the opening parenthesis directly,
                        // with no separator.
                        descriptionWithTextParts = openingMarker;
                        if (hasDate) {
                            date = DateParser.parse(dateString);
                            descriptionWithTextParts = openingMarker + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    }

                    trackName = descriptionWithTextParts + ")";
                }

                trackDescription = (trackName.length() > 0 ? trackName + " " : trackName) + audioItem.uri;
            } else {
                // An untitled item falls back to its uri. If the uri is also empty, the
                // description stays empty.
                trackName = audioItem.uri;
                if (trackName != null && trackName.length() > 0) {
                    trackDescription = audioItem.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, trackDescription);
    }

    /**
     * Starts setting a ringtone for a context group once external storage write access is
     * confirmed. Without the permission, it shows a rationale dialog or asks directly, using the
     * group number as the request code so onRequestPermissionsResult can resume the same action.
     * With the permission, it sets the ringtone at once and clears the pending state.
     */
    private void saveRingtoneWithPermission(int contextGroup, int trackIndex) {
        this.pendingPermissionGroup = contextGroup;
        this.pendingPermissionTrack = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs only when write access is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String rationale = this.getString(R.string.file_save_permission_request);
                this.showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 is the negative button and -1 the positive one. Only the positive
                        // choice keeps the pending values, because onRequestPermissionsResult
                        // later needs the track index.
                        switch (which) {
                            case -2:
                                Podcast28120.this.pendingPermissionGroup = -1;
                                Podcast28120.this.pendingPermissionTrack = -1;
                                return;
                            case -1:
                                String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                                ActivityCompat.requestPermissions(Podcast28120.this, permissions, Podcast28120.this.pendingPermissionGroup);
                                break;
                            default:
                                Podcast28120.this.pendingPermissionGroup = -1;
                                Podcast28120.this.pendingPermissionTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast28120.this.pendingPermissionGroup = -1;
                        Podcast28120.this.pendingPermissionTrack = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt is shown directly. The pending
                // values set above stay in place for the result callback.
                String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
                ActivityCompat.requestPermissions(this, permissions, contextGroup);
            }
        } else {
            int type;
            // Maps context groups to ringtone types: 1 to 1 (ringtone), 2 to 2 (notification
            // sound), and 3 to 4 (alarm sound). These match the labels in getRingtoneTypeLabel.
            // Any other group sets nothing.
            switch (contextGroup) {
                case 1:
                    type = 1;
                    this.setAsRingtone(trackIndex, type);
                    break;
                case 2:
                    type = 2;
                    this.setAsRingtone(trackIndex, type);
                    break;
                case 3:
                    type = 4;
                    this.setAsRingtone(trackIndex, type);
                    break;
                default:
                    break;
            }

            this.pendingPermissionGroup = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist JSON, passing a maximum age in
     * milliseconds. The answer comes back as PLAYLIST_LOADED, which installs the playlist, or
     * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist. onCreate passes 86400000 (24 × 60 ×
     * 60 × 1000, one day) or 0.
     */
    private void loadPlaylist(long maxPlaylistAgeMillisec) {
        Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28120.PlaylistManager.action.LOAD", null, this, Podcast28120_PlaylistManager.class);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", "Podcast28120_playlist.json");
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillisec);
        this.startService(intent);
    }

    /**
     * Called when an info lookup completes. It first clears the task and item so the lookup counts
     * as finished, then on the main thread replaces the progress dialog (id 3) with the info
     * dialog (id 2). The title and stream status text come from the metadata, and artist, album
     * and year are emptied so onPrepareDialog hides those rows.
     */
    final void showTrackInfoDialog(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast28120.this.removeDialog(3);
                    String trackInfoShoutcast;
                    // The shared empty metadata object is compared by reference and treated the
                    // same as no metadata: the title is shown alone and the stream section stays
                    // empty.
                    if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
                        String trackTitle;
                        String newline = System.getProperty("line.separator");
                        // A known song title is appended after a blank line. Title "Radio" with
                        // song "Tune" becomes "Radio", two line separators, then "Tune".
                        if (streamMetadata.getSongTitle().length() > 0) {
                            trackTitle = audioItem.title + newline + newline + streamMetadata.getSongTitle();
                        } else {
                            trackTitle = audioItem.title;
                        }

                        Podcast28120.this.trackInfoTitle = trackTitle;
                        // The stream section has five lines: online or offline status, current and
                        // unique listeners, peak, maximum, and bitrate.
                        trackInfoShoutcast = Podcast28120.this.getString(streamMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline + Podcast28120.this.getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners)
                                + newline + Podcast28120.this.getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners)
                                + newline + Podcast28120.this.getString(R.string.metadata_max_listeners, streamMetadata.maxListeners)
                                + newline + Podcast28120.this.getString(R.string.metadata_bitrate, streamMetadata.bitrate);
                    } else {
                        Podcast28120.this.trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    Podcast28120.this.trackInfoShoutcast = trackInfoShoutcast;
                    Podcast28120.this.trackInfoArtist = "";
                    Podcast28120.this.trackInfoAlbum = "";
                    Podcast28120.this.trackInfoYear = "";
                    Podcast28120.this.trackInfoDescription = audioItem.description;
                    Podcast28120.this.trackInfoScrollY = 0;
                    Podcast28120.this.showingTrackInfo = true;
                    Podcast28120.this.showDialog(2);
                    Podcast28120.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * an outside tap goes to the cancel listener, which clears the pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A uri is new only when it is non-null and differs from lastBadHtml. While lastBadHtml is
     * null, every non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Used when the app cannot write system settings. It asks the user, and on OK opens the system
     * screen that grants the write settings permission to this package, with request code 50.
     * onActivityResult then checks canWriteSettings and resumes through saveRingtoneWithPermission
     * with the stored pending values.
     */
    private void requestWriteSettingsForRingtone(int contextGroup, int trackIndex) {
        this.pendingPermissionGroup = contextGroup;
        this.pendingPermissionTrack = trackIndex;
        final String message = this.getString(R.string.write_settings_permission_request);
        this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Podcast28120.this.pendingPermissionGroup = -1;
                        Podcast28120.this.pendingPermissionTrack = -1;
                        return;
                    case -1:
                        Intent manageIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        manageIntent.setData(Uri.parse("package:com.welmebex.Anasheed_Mishari_Alafasy"));
                        Podcast28120.this.startActivityForResult(manageIntent, 50);
                        return;
                    default:
                        Podcast28120.this.pendingPermissionGroup = -1;
                        Podcast28120.this.pendingPermissionTrack = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast28120.this.pendingPermissionGroup = -1;
                Podcast28120.this.pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Gives a newly loaded or expanded playlist to the audio service while keeping the service's
     * place in it. If the service is busy with a different playlist, it returns without touching
     * the service. Otherwise it carries over the current track and playback state, then installs
     * the new playlist.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds exactly this screen's playlist, no index repair
                // is needed and only the playback state is copied.
                if (!servicePlaylist.isIdenticalTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keep the track the service is on as the current one in the new playlist.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is kept only if it still points at the item
                    // the service is playing. Otherwise the item is looked up in the new list,
                    // first as an item and then by uri. For example, if one episode was inserted
                    // at the top, the playing episode moves from index 3 to 4, and the lookup
                    // finds 4.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index that the new playlist does not accept, such as -1 when the item is
                    // gone, leaves the new playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // Reached when the service had no playlist, or had the same playlist as the new one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Stores the title for instance state, then shows it if the track_title view exists. The view
     * is looked up lazily and cached. A layout without it only records the text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Plays one track of this screen's playlist. The item comes from the adapter, so nothing
     * happens until the list has an adapter and the audio service is known. It hands over the
     * playlist, sends PLAY with the index, resumes from the cached position when there is one, and
     * binds if no connection exists yet.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter;
        if ((adapter = (PlaylistAdapter) this.recyclerView.getAdapter()) != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }

        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", index);
            // Resume support: a stored position of 0 or more is sent as SEEK_TO. For example,
            // 90000 starts playback 90 seconds in. A negative value sends no seek, so playback
            // starts at the beginning.
            if (audioCacheService != null) {
                int lastPosition = audioCacheService.getProgress(audioItem.uri);
                if (lastPosition >= 0) {
                    playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", lastPosition);
                }
            }

            this.startService(playIntent);
            // Dropping the cached title view makes the next setTrackTitle look the view up again.
            this.trackTitleView = null;
            // The play intent doubles as the bind intent, so a screen that started playback before
            // any connection existed still gets the connection callback.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and for type 1 a phone. Each failure shows a long toast and sends
     * nothing to SetRingtoneService.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem selectedItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    selectedItem = this.playlist.getItem(trackIndex);
                }

                if (selectedItem != null) {
                    // Live streams cannot be saved as a sound, so the user is told which kind of
                    // sound could not be set.
                    if (selectedItem.trackType.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // isCellularAvailable returns false only when the device reports no phone
                    // type, so only the ringtone type is refused on such devices. Notification and
                    // alarm sounds still proceed.
                    if (!this.isCellularAvailable() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService receives the item, the playlist's asset folder and the
                    // type. Its result comes back through SetRingtoneReceiver.
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    setRingtoneIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    setRingtoneIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a ringtone type into its display label. Only 1, 2 and 4 are accepted; any other value
     * throws IllegalArgumentException. The callers in this class pass only these three values.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int label;
        switch (ringtoneType) {
            case 1:
                label = R.string.ringtone;
                break;
            case 2:
                label = R.string.notification_sound;
                break;
            case 4:
                label = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return this.getString(label);
    }

    /**
     * Returns "podcast_event", built from the lowercased word and a fixed suffix.
     */
    private static String getEventName() {
        StringBuilder eventName = new StringBuilder();
        eventName.append("Podcast".toLowerCase());
        eventName.append("_");
        eventName.append("event");
        return eventName.toString();
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. The result comes back as PLAYLIST_EXPANDED, or as ERROR with an ERROR_EXPANDING
     * status; both stop the refresh spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28120.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast28120_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander;
        (playlistExpander = new Playlist.PlaylistExpander(this)).id = "Podcast28120" + "/" + "podcast_playlist_13";
        // The shell uses the same id, kind, modes and episode activity as the playlist built
        // directly in onCreate, so both paths produce playlists with matching settings.
        playlistExpander.kind = Playlist.PlaylistKind.MANUAL;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.activityClassName = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28120_Episode";
        Playlist playlist = playlistExpander.build();
        // The shell playlist is installed as the manager's current playlist before the EXPAND
        // intent is sent.
        Podcast28120_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28120_track_files);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28120_track_titles);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28120_track_descriptions);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28120_track_types);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", "Podcast28120_playlist.json");
        // Asks the manager to write the expanded playlist to the JSON file, which loadPlaylist
        // later reads.
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the RecyclerView and scrolls to the saved position. It also
     * handles autoplay, which is why it runs after each playlist install. The first call creates
     * the adapter with the cache service as data source; later calls only swap the playlist and
     * refresh the data source.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            PlaylistAdapter adapter;
            if (this.recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast28120);
                this.recyclerView.setAdapter(adapter);
            } else if ((adapter = (PlaylistAdapter) this.recyclerView.getAdapter()) != null) {
                adapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    adapter.setDataSource(this.audioCacheService);
                }
            }

            this.restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                boolean conditionWhenIf;
                if (this.autoPlayTrackIndex >= 0) {
                    conditionWhenIf = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // && binds tighter than ||, so this plays when the service is stopped, or when
                    // it is paused on a different playlist. A service paused on this same playlist
                    // keeps its paused position instead of restarting.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !conditionWhenIf) {
                        this.playTrack(this.autoPlayTrackIndex);
                    }

                    // Cleared even when playback was skipped, so the intent's autoplay request is
                    // attempted only once.
                    this.autoPlayTrackIndex = -1;
                } else {
                    // Without an explicit index or the pending flag there is nothing to autoplay,
                    // and the method ends here.
                    if (!this.autoPlayPending) {
                        return;
                    }

                    conditionWhenIf = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !conditionWhenIf) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayPending = false;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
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
     * Scrolls to the "listIndex" value kept in this activity's private preferences, defaulting to
     * the top (0). saveListPosition writes it.
     */
    private void restoreListPosition() {
        SharedPreferences pref;
        int listIndex;
        if ((pref = this.getPreferences(0)) != null) {
            listIndex = pref.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible and the layout manager
     * reports -1. When a playlist exists, its playback state and current track are saved too.
     * commit writes synchronously, so the values are stored before the pause completes.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences pref;
            if ((pref = this.getPreferences(0)) != null) {
                SharedPreferences.Editor editor;
                if ((editor = pref.edit()) != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service and to the playlist, and stores its name under
     * REPEAT_MODE in a named shared preferences file. A non-empty message is shown through the
     * reused toast; the menu choices pass null and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences pref = this.getSharedPreferences("com.welmebex.Anasheed_Mishari_Alafasy.SoundBoardActivity", 0);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Returns false when the given cache service is null or the name is null or empty. Otherwise it
     * checks that the file exists at the cache service's path.
     */
    private boolean isCachedFileAvailable(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True only when a service exists and its playlist is the same as this screen's. The prev,
     * next and broadcast handlers use it to decide between controlling the player and acting on
     * the local list.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * The write settings permission has to be granted by the user only on API 23 and later. Older
     * versions always report true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Returns true when no TelephonyManager is available or when its phone type is not 0
     * (PHONE_TYPE_NONE). A device with no phone radio therefore returns false.
     */
    private boolean isCellularAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        boolean conditionWhenReturn = false;
        if (telephonyManager == null || telephonyManager.getPhoneType() != 0) {
            conditionWhenReturn = true;
        }

        return conditionWhenReturn;
    }

    /**
     * Only the exact "mounted" state counts, so read-only media is treated as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh menu item with an indeterminate ProgressBar. If the menu has not been
     * built yet, it records progressWhenReady so onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshAnimation() {
        boolean conditionWhenExpression = false;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, new android.widget.ProgressBar(this));
        } else {
            conditionWhenExpression = true;
        }

        this.progressWhenReady = conditionWhenExpression;
    }

    /**
     * Restores the refresh item's normal icon and drops any deferred spinner request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.progressWhenReady = false;
    }

    /**
     * Installs this screen's playlist as the manager's current playlist, then asks the manager to
     * write it to the JSON file. The PLAYLIST_SAVED reply needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28120.PlaylistManager.action.SAVE", null, this, Podcast28120_PlaylistManager.class);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", "Podcast28120_playlist.json");
        Podcast28120_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Creates a new sync task on each call. AsyncTask.execute runs tasks one at a time on its
     * serial executor, so overlapping calls queue up rather than running side by side.
     */
    private void startCacheSync() {
        this.cacheSyncTask = new Podcast28120.CacheSyncTask();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Negative indices are ignored. FLAG_ACTIVITY_CLEAR_TOP reuses an episode
     * screen already on the stack. The playlist is registered with the manager before launch.
     */
    @Override
    public final void onEpisodeClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast28120_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast28120_PlaylistManager.setCurrentPlaylist(this.playlist);
        // Launch goes through AdLoader, which may show an interstitial ad before running the
        // launch action.
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    /**
     * Builds the long-press menu for one row. Group ids match the cases in onContextItemSelected,
     * and the item id is the track index. Remote tracks that are not cached get download, stream
     * and playback entries driven by cache state. Local or cached tracks get play, pause, stop,
     * rewind and delete entries driven by the playlist's playback state. Nothing is added for an
     * index the playlist rejects.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = this.playlist.getItem(trackIndex);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service, no download or playback entries are offered; only
            // track info and share.
            if (this.audioCacheService != null) {
                boolean conditionWhenAnd = false;
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !this.audioCacheService.isCached(audioItem.uri)) {
                    if (downloadOptionsEnabled) {
                        CacheItem.CacheState downloadState = this.audioCacheService.getStatus(audioItem.uri);
                        // Download is offered only when nothing is queued, downloading, downloaded
                        // or playing for the uri. "Download and play" is also hidden while the
                        // item is streaming, so a track that is streaming offers plain download
                        // only.
                        if (downloadState != CacheItem.CacheState.QUEUED && downloadState != CacheItem.CacheState.DOWNLOADING && downloadState != CacheItem.CacheState.DOWNLOADED && downloadState != CacheItem.CacheState.PLAYING) {
                            if (this.audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                contextMenu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }

                            contextMenu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (this.audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        contextMenu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Stream is hidden while the item is already streaming, downloading,
                    // downloaded or playing.
                    CacheItem.CacheState streamState = this.audioCacheService.getStatus(audioItem.uri);
                    if (streamState != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING) {
                        contextMenu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }

                    // True only for the row the service is currently on within this same playlist.
                    // Pause, stop and live rewind apply only to that row.
                    if (this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        conditionWhenAnd = true;
                    }

                    if (conditionWhenAnd && this.audioService.isPlaying()) {
                        contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop is offered while playing or paused, and rewind only once the position
                    // is past 0. For any other row, rewind appears when the cache holds a saved
                    // position above 0, so a partly heard episode can be reset.
                    if (conditionWhenAnd && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
                        contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        conditionWhenAnd = true;
                    }

                    // This branch reads the playback state stored on the playlist rather than
                    // asking the service. Play is hidden only for the current row while it is
                    // playing.
                    AudioService.PlaybackState playbackState = this.playlist.playbackState;
                    if (!conditionWhenAnd || playbackState != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }

                    if (conditionWhenAnd) {
                        // Pause is offered while preparing as well as while playing, so a track
                        // that is still buffering can be paused.
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }

                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }

                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
                        contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only when the cache holds a copy of the uri.
                    if (audioItem != null && this.audioCacheService.isCached(audioItem.uri)) {
                        contextMenu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Track info is always added for a valid row. Share is added only when sharing is
            // enabled.
            contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            if (this.canShare) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast28120_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Passes the "material" key to the shared checker, which decides whether up-navigation to a
     * parent screen is possible.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write settings screen opened with request code 50. If the
     * permission was granted, the stored ringtone request resumes. Otherwise the pending values
     * are cleared so a later request starts fresh. Other request codes only reach the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both stored values must still be set. A cancel that already cleared them means
                // there is nothing to resume.
                if (this.pendingPermissionGroup != -1 && this.pendingPermissionTrack != -1) {
                    this.saveRingtoneWithPermission(this.pendingPermissionGroup, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionGroup = -1;
                this.pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play hands over this screen's playlist and plays its current
     * index. Pause and stop send the matching service action. Prev and next drive the service when
     * it is playing this playlist, otherwise they move the playlist's own position and redraw.
     * Repeat cycles through the repeat modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId;
            if ((viewId = view.getId()) == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts at 0, but a playlist's own current index replaces it, and that index
                    // may be -1 when no track is selected.
                    int index = 0;
                    if (this.playlist != null) {
                        index = this.playlist.getCurrentIndex();
                    }

                    playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
                    this.startService(playIntent);

                    Podcast28120.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When this screen's playlist is not the one playing, previous and next only move
                // the local selection and redraw the rows, without starting playback.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter;
                    if ((adapter = this.recyclerView.getAdapter()) != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter;
                    if ((adapter = this.recyclerView.getAdapter()) != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Playlist.ShuffleMode shuffleMode;
                Playlist.RepeatMode repeatMode;
                if (viewId == R.id.indicator_shuffle) {
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        this.getString(R.string.audio_shuffle_is_on);
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        this.getString(R.string.audio_shuffle_is_off);
                    }
                } else if (viewId == R.id.indicator_repeat) {
                    // Without a playlist, the cycle starts from OFF. The order is OFF, then
                    // ONE_TRACK, then ALL_TRACKS, then back to OFF. For example, a playlist set to
                    // ONE_TRACK moves to ALL_TRACKS and shows the "repeating all songs" message.
                    repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Dispatches a context menu choice by group id. The item id carries the track index, and an id
     * of -1 goes straight to the superclass. Each handled group returns true even when its guards
     * skip the work. Groups 5, 7 to 10 and unknown groups are passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex;
        if ((trackIndex = item.getItemId()) != -1) {
            String shareText;
            switch (item.getGroupId()) {
                // Ringtone groups 1 to 3 first need write settings permission, then storage
                // permission, before setAsRingtone runs. Each step keeps the group and index in
                // the pending fields.
                case 1:
                    if (this.canSetRingtone) {
                        if (this.canWriteSettings()) {
                            this.saveRingtoneWithPermission(1, trackIndex);
                        } else {
                            this.requestWriteSettingsForRingtone(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (this.canSetNotificationSound) {
                        if (this.canWriteSettings()) {
                            this.saveRingtoneWithPermission(2, trackIndex);
                        } else {
                            this.requestWriteSettingsForRingtone(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (this.canSetAlarmSound) {
                        if (this.canWriteSettings()) {
                            this.saveRingtoneWithPermission(3, trackIndex);
                        } else {
                            this.requestWriteSettingsForRingtone(3, trackIndex);
                        }
                    }
                    break;
                // Shares a description of the chosen track as plain text through ACTION_SEND,
                // falling back to the app name when the description is empty.
                case 4:
                    if (this.canShare) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                shareText = this.describeTrack(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, ResourceLookup.getAppName(this, this.themeResId));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    return super.onContextItemSelected(item);
                // Records the item and shows the progress dialog. onPrepareDialog for id 3 starts
                // the lookup that fills the info dialog.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            this.trackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download and play. The pending play intent is attached to the download so the
                // track starts when the file arrives. A bound cache service is called directly;
                // otherwise a DOWNLOAD intent with AUTOPLAY starts the cache service. Local files
                // and live streams are ignored.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            // A fresh request code keeps this track's play intent distinct from
                            // other pending downloads.
                            PendingIntent pendingIntent = createPlayPendingIntent(this, this.playlist, trackIndex, audioItem.title, requestCode);
                            if (pendingIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(cacheIntent);
                                }

                                Podcast28120.getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download without autoplay, with the same direct-call or start-intent split
                // as download and play.
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(audioItem.uri, false);
                            } else {
                                Intent cacheIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancel needs a bound cache service; there is no intent fallback as there is for
                // download and delete.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Stream and play both go through playTrack, which resumes from any cached
                // position.
                case 14:
                case 15:
                    this.playTrack(trackIndex);
                    Podcast28120.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the row the service is currently on in this same
                // playlist. For any other row they do nothing.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        boolean conditionWhenIf;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                            conditionWhenIf = this.playlist.isCurrentIndex(trackIndex);
                        } else {
                            conditionWhenIf = false;
                        }

                        if (conditionWhenIf) {
                            this.audioService.playerType = 2;
                            this.audioService.setActive(true);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean conditionWhenIf;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                            conditionWhenIf = this.playlist.isCurrentIndex(trackIndex);
                        } else {
                            conditionWhenIf = false;
                        }

                        if (conditionWhenIf) {
                            this.audioService.playerType = 2;
                            this.audioService.setActive(true);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // Rewind. For the current row of the playing playlist, the player seeks to 0 and
                // the cached position is reset. For other rows only the cached position is reset.
                // The list redraws whenever a position changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean outdatedlist = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.playerType = 2;
                            this.audioService.setActive(true);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                            }

                            outdatedlist = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                            outdatedlist = true;
                        }

                        if (outdatedlist) {
                            RecyclerView.Adapter<?> adapter;
                            if ((adapter = this.recyclerView.getAdapter()) != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Removes the cached copy, directly when the cache service is bound or through a
                // DELETE intent otherwise. The DELETED broadcast later shows a toast.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", audioItem.uri);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores the saved dialog and refresh state, reads the autoplay request,
     * then obtains a playlist in one of three ways. If the manager is already busy, its broadcast
     * will deliver the playlist. If the playlist is expandable, a saved copy is loaded. Otherwise
     * the playlist is built at once from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast28120_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);

        // Rows do not change the RecyclerView's own size, which lets it skip re-measuring itself
        // on adapter updates.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        if (this.themeResId == -1) {
            this.themeResId = ResourceLookup.getAppNameId(this);
        }

        boolean restoringTrackInfo;
        // A restored track info item forces restoringTrackInfo true even if the dialog flag was
        // false, because a lookup was still in progress when the state was saved.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restored status text is shown right away through setTrackTitle, for example an error
            // message from before rotation.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent;
        if ((intent = this.getIntent()) != null) {
            // Only the track index is kept; the notification flag is read but not used.
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // The manager is not loading or expanding, so this screen starts the work. If it were
        // busy, its broadcast would deliver the result, and only the refresh flags and spinner
        // need setting.
        if (!Podcast28120_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28120_track_types, R.array.Podcast28120_track_files);
            long maxPlaylistAgeMillisec;
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                maxPlaylistAgeMillisec = 86400000L;
                // A maximum age of 0 is passed while track info is showing or being restored;
                // otherwise the limit is one day, 86400000 ms.
                if (this.showingTrackInfo || restoringTrackInfo) {
                    maxPlaylistAgeMillisec = 0L;
                }

                this.loadPlaylist(maxPlaylistAgeMillisec);
            } else {
                Playlist.PlaylistExpander playlistExpander;
                (playlistExpander = new Playlist.PlaylistExpander(this)).id = "Podcast28120" + "/" + "podcast_playlist_13";
                // Builds the fixed playlist synchronously from the four resource arrays, so
                // refreshList can fill the list in onCreate without waiting for a broadcast.
                Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this, R.array.Podcast28120_track_files, R.array.Podcast28120_track_titles, R.array.Podcast28120_track_descriptions, R.array.Podcast28120_track_types);
                trackExpander.kind = Playlist.PlaylistKind.MANUAL;
                trackExpander.shuffleMode = this.getShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.activityClassName = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28120_Episode";
                this.playlist = trackExpander.build();
                this.refreshList();
            }
        } else {
            // On recreation the saved flags are kept. Only a fresh start computes them again while
            // the manager is busy.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28120_track_types, R.array.Podcast28120_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Podcast28120_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display;
        // The display's rotation at creation is stored in displayRotation.
        if ((display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay()) != null) {
            this.displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the managed dialogs. Id 2 is the track info dialog, whose view is kept in
     * trackInfoView for onPrepareDialog to fill. Id 3 is the indeterminate progress dialog shown
     * during a lookup. Closing the info dialog clears showingTrackInfo. Cancelling the progress
     * dialog cancels the lookup task and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Podcast28120.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast28120.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling only acts while a task exists. Once showTrackInfoDialog has
                        // cleared the task, the progress dialog is removed there instead.
                        if (Podcast28120.this.trackInfoTask != null) {
                            Podcast28120.this.trackInfoTask.cancel(true);
                            Podcast28120.this.trackInfoTask = null;
                            Podcast28120.this.trackInfoItem = null;
                            Podcast28120.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the list menu. Share is kept as an always-visible action only when shareActionShown
     * is set. The refresh item is kept and remembered only when needRefreshAction is set, and any
     * deferred spinner starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareActionShown) {
            MenuItem shareItem;
            if ((shareItem = menu.findItem(R.id.share)) != null) {
                shareItem.setShowAsAction(2);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info lookup and drops the item and service references before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu choices and falls back to the superclass for anything not marked
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Opens the episode screen for the playing track only when the service is on this
            // playlist and a current index exists; otherwise a toast says there is no current
            // track.
            case R.id.goto_current_track: {
                handled = true;
                boolean episodeOpened = false;
                if (this.playlist != null && this.audioService != null) {
                    boolean conditionWhenIf = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentTrack = this.playlist.getCurrentIndex();
                    if (conditionWhenIf && currentTrack != -1) {
                        Intent episodeIntent;
                        (episodeIntent = new Intent(this, Podcast28120_Episode.class)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast28120_PlaylistManager.setCurrentPlaylist(this.playlist);
                        this.startActivity(episodeIntent);
                        episodeOpened = true;
                    }
                }

                if (!episodeOpened) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.preferences: {
                handled = true;
                Intent prefIntent = new Intent(this, PodcastPreferences.class);
                this.startActivity(prefIntent);
                break;
            }
            // Saves the scroll position first, so the list returns to the same row after the
            // expanded playlist replaces the adapter data.
            case R.id.refresh:
                handled = true;
                this.saveListPosition();
                this.expandPlaylist();
                Podcast28120.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Repeat choices are handled only when a playlist exists; without one they fall
            // through to the superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.share: {
                handled = true;
                String shareText = "";
                Intent intent;
                // Prefers the service's now-playing text, unless it equals the no_track
                // placeholder, followed by the current item's uri. Without a service track, the
                // playlist's current item is described instead. Either way an empty result falls
                // back to the app name.
                if (this.audioService != null && this.audioService.hasNowPlaying()) {
                    String nowPlayingText;
                    if ((nowPlayingText = this.audioService.getNowPlayingText()) != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem;
                    if ((currentItem = this.audioService.getCurrentItem()) != null) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeTrack(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, ResourceLookup.getAppName(this, this.themeResId));
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop:
                handled = true;
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause and resets the configuration-change flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.configChanging = false;
    }

    /**
     * Fills the managed dialogs before they show. For id 2, each row of artist, album, year,
     * stream info and description is shown with its text when the text is non-empty, and hidden
     * with GONE otherwise. For id 3, the info lookup that suits the item is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View headingView;
        TextView textView;
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                if ((textView = (TextView) this.trackInfoView.findViewById(R.id.title_text)) != null) {
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // 0 is View.VISIBLE and 8 is View.GONE. GONE removes the heading, divider line and
                // text from the layout, so empty fields leave no gap.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(0);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(0);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(0);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(8);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(8);
                    }

                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(0);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(0);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(0);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(8);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(8);
                    }

                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(0);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(0);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(0);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(8);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(8);
                    }

                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(0);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(0);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(0);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(8);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(8);
                    }

                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(0);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(0);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(0);
                        final ScrollView scrollView;
                        if ((scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview)) != null) {
                            // The saved scroll offset is applied in a posted runnable, after the
                            // description text has been laid out. Scrolling before layout would be
                            // clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast28120.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(8);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(8);
                    }

                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            // No item means there is nothing to look up, so an error runnable is posted instead.
            AudioItem audioItem;
            if ((audioItem = this.trackInfoItem) != null) {
                // Live streams fetch stream metadata through Downloader unless the uri equals
                // lastBadHtml, in which case the dialog opens at once with empty metadata.
                if (audioItem.trackType.isLiveStream()) {
                    if (this.isNewHtml(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        Podcast28120TrackAudioCallback trackInfoListener = new Podcast28120TrackAudioCallback(this, audioItem);
                        Downloader downloader = new Downloader(trackInfoListener);
                        this.trackInfoTask = downloader;
                        downloader.execute(new String[]{audioItem.uri});
                    } else {
                        this.showTrackInfoDialog(audioItem, StreamMetadata.empty());
                    }
                } else {
                    this.trackInfoItem = audioItem;
                    Podcast28120TrackInfoCallback trackInfoListener = new Podcast28120TrackInfoCallback(this, audioItem);
                    // Bundled assets are opened from the playlist's folder, when it has one, and
                    // read by AssetInfoTask. Other items are read remotely by RemoteInfoTask.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                        this.trackInfoTask = assetInfoTask;

                        try {
                            String fileName = audioItem.uri;
                            String folderPath = this.playlist.folder;
                            if (folderPath != null && !"".equals(folderPath)) {
                                fileName = folderPath + "/" + fileName;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(fileName);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared and a
                            // runnable is posted that shows the dialog from the item's own fields.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new Podcast28120ShowTrackInfoTask(this, audioItem));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                if (this.mainHandler != null) {
                    this.mainHandler.post(new Podcast28120TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Shows the goto_current_track entry only while the service plays this playlist and a current
     * index exists, matching the check its handler makes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackItem;
        if ((gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track)) != null) {
            boolean condFlag = false;
            if (this.playlist != null && this.audioService != null) {
                boolean playingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentTrack = this.playlist.getCurrentIndex();
                if (playingThisPlaylist && currentTrack != -1) {
                    condFlag = true;
                }
            }

            gotoCurrentTrackItem.setVisible(condFlag);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone context groups passed to requestPermissions. A first
     * grant result of 0 (PERMISSION_GRANTED) sets the pending track as the matching type; group 3
     * maps to type 4. An empty result array, as on an interrupted request, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Pending values are cleared after every result, granted or not, so a stale request cannot
        // resume later.
        this.pendingPermissionGroup = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * For expandable playlists, returning to the screen resets the ad loader and reloads according
     * to the manager's last status. EXPANDED triggers a new expansion, SAVED loads the file with a
     * one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status;
            if ((status = Podcast28120_PlaylistManager.readStatus(this)) == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
     * Marks that the activity is being retained for a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and refresh state under the keys onCreate reads back. The scroll offset is
     * read from the live dialog only while it is showing; otherwise the key is not written, and
     * onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView;
            if ((scrollView = this.trackInfoView.findViewById(R.id.scrollview)) != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service and starts and binds the cache service when neither is bound or
     * pending, then registers the four local receivers that are missing. Each registration is
     * undone in onStop, so a stop-start cycle registers each receiver exactly once.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getDefaultPlayMode(this);
        // The START intent with the player type only creates or binds the service; playback begins
        // later through playTrack or the play button.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
            this.bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        Intent cacheIntent;
        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            // The cache service is both started and bound, so it keeps running after unbind.
            cacheIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(cacheIntent);
            this.bindService(cacheIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound && this.audioCacheService != null) {
            this.audioCacheService.setCurrentFile("audio_cache.dat");
            this.audioCacheService.loadAndMerge("Podcast28120_cache.dat");
        }

        IntentFilter intentFilter;
        // Cache broadcasts: download finished, status change, already cached, deleted, loaded,
        // cancelled and error. These keep the row states and toasts current.
        if (this.audioCacheServiceReceiver == null) {
            (intentFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED")).addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, intentFilter);
            }
        }

        // Player broadcasts: state, now-playing text, position, track change and error.
        // AudioServiceReceiver acts on them only while this playlist is playing.
        if (this.audioServiceReceiver == null) {
            (intentFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED")).addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            (intentFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_SET")).addAction("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        // Playlist manager broadcasts: loaded, not loaded, saved, expanded and error. These
        // deliver the results of loadPlaylist, expandPlaylist and savePlaylist.
        if (this.playlistManagerReceiver == null) {
            (intentFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28120.PlaylistManager.broadcast.PLAYLIST_LOADED")).addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28120.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28120.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Undoes onStart in order. It saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the sync, unbinds the audio service, and detaches the adapter
     * from the cache. It then asks the cache to save while the reference is still set, unbinds the
     * cache and drops the reference. Finally it unregisters the receivers, clears cached views and
     * stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast28120_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        // The adapter stops reading the cache before the cache service is unbound below.
        PlaylistAdapter adapter;
        if ((adapter = (PlaylistAdapter) this.recyclerView.getAdapter()) != null) {
            adapter.setDataSource(null);
        }

        // Called before audioCacheService is set to null, so the save receives the bound instance
        // when there is one.
        AudioCacheService.startSaveCache(this, this.audioCacheService);
        if (this.cacheBound || this.cacheBindRequested) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
            this.audioCacheService = null;
        }

        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * -1 is treated as no color, and the previous toolbar color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int darkVibrantColor) {
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles each playlist item's cache record with the files on storage and with the player,
     * off the main thread. It returns whether any record changed, and onPostExecute redraws the
     * list only in that case.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // The playlist and services are read once into locals at the start, so later changes
            // to the fields do not affect a running pass.
            Playlist playlist = Podcast28120.this.playlist;
            boolean changed = false;
            AudioCacheService cacheService = Podcast28120.this.audioCacheService;
            if (playlist != null && cacheService != null) {
                // Storage readability and download permission are checked once per pass, not once
                // per item.
                boolean storageMounted = StorageUtils.isExternalStorageReadable();
                boolean canDownload = StorageUtils.canDownload();
                if (Podcast28120.this.audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(Podcast28120.this.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands in as the
                    // current item, so isSameAs matches no row.
                    AudioItem currentItem = playingThisPlaylist ? Podcast28120.this.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks for cancellation on every item, so onStop's cancel ends a
                    // long pass early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // Sync rules per cached uri. A kept item whose file is missing, or
                                // whose storage is unreadable, is marked not kept. A downloaded
                                // item that is not yet kept becomes kept when its file exists, and
                                // is reset to NONE when it does not.
                                if (cacheItem.kept) {
                                    if (!(storageMounted && Podcast28120.this.isCachedFileAvailable(cacheService, cacheItem.fileName))) {
                                        cacheService.setItemKept(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageMounted && Podcast28120.this.isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                        cacheService.setItemKept(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A queued download is started again when downloading is allowed,
                                // but only for remote tracks that are not live streams.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                                        cacheService.downloadFile(audioItem.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrentItem)) {
                                    // A row still marked PLAYING or STREAMING but not currently
                                    // playing is set to STOPPED. For example, after switching
                                    // episodes, the old episode's row stops showing as playing.
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, depending on isStreaming, and PAUSED while
                            // paused. A stopped service leaves the record as it is.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (Podcast28120.this.audioService.isPlaying()) {
                                    if (Podcast28120.this.audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (Podcast28120.this.audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the kept and downloaded rules apply, with the same
                    // outcomes as above. continue skips items whose records need no change, so
                    // changed is set only when a record was updated.
                    int count = playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.kept) {
                                    if (storageMounted && Podcast28120.this.isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }

                                    cacheService.setItemKept(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageMounted && Podcast28120.this.isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                        cacheService.setItemKept(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = Podcast28120.this.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled or no-op pass leaves the list as it is; otherwise every row is redrawn to
         * show the new cache states.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!this.isCancelled() && changed) {
                RecyclerView.Adapter adapter;
                if (Podcast28120.this.recyclerView != null && (adapter = Podcast28120.this.recyclerView.getAdapter()) != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives playlist manager results. Loaded and expanded playlists replace this screen's
     * playlist, with repeat turned off and the current shuffle mode, are passed to the service,
     * and refresh the list. A failed load starts an expansion instead, and an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean needPlayerUpdate;
            Playlist.ShuffleMode shuffleMode;
            Playlist currentPlaylist;
            if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28120.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old playlist. It is true when the service has no playlist or has the
                // same one.
                needPlayerUpdate = Podcast28120.this.audioService != null && (Podcast28120.this.audioService.getPlaylist() == null || Podcast28120.this.audioService.getPlaylist().isSamePlaylist(Podcast28120.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = Podcast28120.this.getShuffleMode();
                if ((currentPlaylist = Podcast28120_PlaylistManager.getCurrentPlaylist()) != null) {
                    Podcast28120.this.playlist = currentPlaylist;
                    Podcast28120.this.playlist.repeatMode = repeatMode;
                    Podcast28120.this.playlist.shuffleMode = shuffleMode;
                    Podcast28120.this.applyPlaylist(Podcast28120.this.playlist);
                    Podcast28120.this.refreshList();
                    // The loaded playlist is written back right away, so the file reflects the
                    // repeat and shuffle settings applied here.
                    Podcast28120.this.savePlaylist();
                    if (needPlayerUpdate) {
                        Podcast28120.this.audioService.setPlaylist(Podcast28120.this.playlist);
                        Podcast28120.this.audioService.playerType = 2;
                    }

                    Podcast28120.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so the playlist is rebuilt from the resource
                // arrays.
                Podcast28120.this.expandPlaylist();
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28120.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                needPlayerUpdate = Podcast28120.this.audioService != null && (Podcast28120.this.audioService.getPlaylist() == null || Podcast28120.this.audioService.getPlaylist().isSamePlaylist(Podcast28120.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = Podcast28120.this.getShuffleMode();
                if ((currentPlaylist = Podcast28120_PlaylistManager.getCurrentPlaylist()) != null) {
                    Podcast28120.this.playlist = currentPlaylist;
                    Podcast28120.this.playlist.repeatMode = repeatMode;
                    Podcast28120.this.playlist.shuffleMode = shuffleMode;
                    Podcast28120.this.applyPlaylist(Podcast28120.this.playlist);
                    Podcast28120.this.refreshList();
                    if (needPlayerUpdate) {
                        Podcast28120.this.audioService.setPlaylist(Podcast28120.this.playlist);
                        Podcast28120.this.audioService.playerType = 2;
                    }

                    Podcast28120.this.supportInvalidateOptionsMenu();
                }

                // Stopped whether or not a playlist was delivered, so the spinner never outlives
                // the expansion.
                Podcast28120.this.stopRefreshAnimation();
            } else if (!"com.welmebex.Anasheed_Mishari_Alafasy.Podcast28120.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28120.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; PLAYLIST_SAVED needs no handling. Of
                // the error statuses, only ERROR_EXPANDING affects the screen, by stopping the
                // spinner.
                if ((action = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.STATUS")) != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(action);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Podcast28120.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts. A status change redraws the rows, a deletion of one of
     * this playlist's uris shows a toast, a reload of either cache file starts a new sync, and an
     * error with a message shows it. A cancellation needs no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RecyclerView.Adapter renewedAdapter;
            String message;
            if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                if ((renewedAdapter = Podcast28120.this.recyclerView.getAdapter()) != null) {
                    renewedAdapter.notifyDataSetChanged();
                }
            } else {
                String fromUri;
                if (!"com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED".equals(action)) {
                        fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                        if (fromUri != null && fromUri.length() > 0 && Podcast28120.this.playlist != null && Podcast28120.this.playlist.indexOfUri(fromUri) != -1) {
                            Toast.makeText(Podcast28120.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED".equals(action)) {
                        // Only the shared cache file and this screen's own file trigger a sync;
                        // loads of other screens' cache files are ignored.
                        if ((fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME")) != null && (fromUri.equals("audio_cache.dat") || fromUri.equals("Podcast28120_cache.dat"))) {
                            Podcast28120.this.startCacheSync();

                            if ((renewedAdapter = Podcast28120.this.recyclerView.getAdapter()) != null) {
                                renewedAdapter.notifyDataSetChanged();
                            }
                        }
                    } else if (!"com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED".equals(action)) {
                        if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR".equals(action)) {
                            message = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
                            if (message != null && message.length() > 0) {
                                Toast.makeText(Podcast28120.this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && Podcast28120.this.playlist != null) {
                        Podcast28120.this.playlist.indexOfUri(fromUri);
                    }
                }
            }
        }
    }

    /**
     * Receives player broadcasts, but only while the service plays this screen's playlist, so
     * another screen's playback cannot change these rows. State changes redraw the list, position
     * updates move the seek bar and time label, and errors replace the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Podcast28120.this.isPlayingThisPlaylist()) {
                if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATE");
                    intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = Podcast28120.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position is applied only while a seek bar is attached. onStop clears it,
                    // so updates stop while the screen is stopped.
                    if (Podcast28120.this.seekBar != null) {
                        int position = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_POSITION", 0);
                        Podcast28120.this.seekBar.setProgress(position);
                        if (Podcast28120.this.currentTimeView == null) {
                            Podcast28120.this.currentTimeView = (TextView) Podcast28120.this.findViewById(R.id.time_current);
                        }

                        if (Podcast28120.this.currentTimeView != null) {
                            Podcast28120.this.currentTimeView.setText(TimeFormatter.formatMillis(position));
                        }
                    }
                } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // The now-playing text is not shown on this screen.
                } else if (!"com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED".equals(action)) {
                    // Only a non-null error message replaces the title. It is also stored as
                    // statusText, so it survives recreation.
                    if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR".equals(action)) {
                        String message = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
                        if (message != null) {
                            Podcast28120.this.setTrackTitle(message);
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
            if (!"com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
