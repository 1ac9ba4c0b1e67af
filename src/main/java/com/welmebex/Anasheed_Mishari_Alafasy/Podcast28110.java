/*
 * Shows a podcast episode list and controls playback through a bound AudioService, while a bound
 * AudioCacheService tracks downloads, cached files and resume positions. The playlist is either
 * built at once from resource arrays or, when those arrays need expanding, loaded or expanded by
 * Podcast28110_PlaylistManager and delivered back by local broadcast. onStart binds both services
 * and registers four local receivers, and onStop saves, cancels CacheSyncTask, unbinds and
 * unregisters. The service connections adopt a matching service playlist, start CacheSyncTask to
 * reconcile cache records, and run any auto-play asked for by the launching intent. Buttons, menus
 * and row context menus send actions to the services, and dialogs 3 and 2 fetch and show track
 * info.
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

import com.welmebex.Anasheed_Mishari_Alafasy.Playlist.AdvanceMode;
import com.welmebex.Anasheed_Mishari_Alafasy.Playlist.RepeatMode;
import com.welmebex.Anasheed_Mishari_Alafasy.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click listener, episode click listener and context-menu creator. That is
 * why PlaylistAdapter is constructed with this three times, and why row taps and long presses come
 * back to onEpisodeClick and onCreateItemContextMenu.
 */
public class Podcast28110 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Static flag read by onCreateItemContextMenu. Only when it is true do the download and
     * download-and-play entries appear for remote, uncached tracks.
     */
    private static boolean downloadMenuEnabled;
    /**
     * Shared by all instances and created in the static block. isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    /**
     * Last text put into the track title view by setStatusText. It is saved under "StatusText" so
     * onCreate can show it again after recreation.
     */
    private String statusText;
    /**
     * Filled from the binder in audioServiceConnection and cleared in onDestroy. Binding is
     * asynchronous, so almost every playback path tests it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * audioCacheBound turns true only when the cache connection fires. audioCacheBindRequested is
     * set as soon as bindService is called, so onStart does not bind twice while the bind is
     * pending, and onStop still unbinds a pending bind.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBindRequested;
    /**
     * Live cache service while bound. It is set to null in onStop after the cache is saved and the
     * service is unbound.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Most recent reconciliation task. A new one replaces it on each service connection and on
     * cache LOADED broadcasts, and onStop cancels it.
     */
    private Podcast28110.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. It is read from the dialog's ScrollView in
     * onSaveInstanceState and applied again after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track-info dialog (id 2). showTrackInfo and the lookup callbacks fill them,
     * onPrepareDialog reads them, and onSaveInstanceState keeps them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. When it is non-null after restore, onCreate treats the
     * lookup as needing a restart and passes a max age of 0 to the playlist load.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running lookup task. It is kept so that cancelling the progress dialog and onDestroy can
     * cancel it with interruption.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared with a stream uri in isNewTrackInfo. It is volatile, so a write from one thread is
     * visible to readers on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays must be expanded by the playlist manager. Then the
     * playlist arrives by broadcast, onRestart reloads or expands it, and onStop saves it.
     */
    private boolean playlistIsExpandable;
    /**
     * Asks for track 0 to be played once playlist and service are both ready. setupAdapter or the
     * service connection clears it after use.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh spinner that was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner once it finds the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AdapterDataSource playlistSource;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarSwatchColor;
    /**
     * A value of -1 means not looked up yet. onCreate fills it from ResourceLookup.getAppNameId,
     * and the share paths pass it to ResourceLookup.getAppName for the fallback label.
     */
    int themeColor;
    /**
     * Ringtone request code (1 ringtone, 2 notification, 3 alarm) and track index held while
     * permission prompts or the settings screen are open. -1 in both means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private PlayerType playerType;
    private Toast toast;
    private int seekPosition;
    private int lastSeekPosition;
    /**
     * serviceBound turns true in onServiceConnected. serviceBindRequested is set when bindService
     * is called, so onStart and playTrack do not issue a second bind while one is outstanding.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Gates for the set-ringtone, set-notification and set-alarm context actions.
     * onContextItemSelected checks them before starting any permission flow.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    /**
     * shareContextEnabled adds and allows the per-row share entry. shareMenuEnabled keeps the
     * share item in the options menu.
     */
    private boolean shareContextEnabled;
    private boolean shareMenuEnabled;
    private boolean titleVisible;
    /**
     * Created on the thread that builds the activity. showTrackInfo and the lookup failure paths
     * post to it so that dialog work runs there.
     */
    private final Handler handler;
    /**
     * Rotation of the default display, read once in onCreate. It stays -1 if no display was
     * returned.
     */
    private int displayRotation;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, where -1 means none. setupAdapter
     * and the service connection each play it once both the playlist and the service exist, then
     * reset it.
     */
    private int autoPlayTrack;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection audioCacheServiceConnection;
    private BlinkTimer titleBlinker;
    private Runnable progressUpdater;

    /**
     * Field defaults are set here. The service connections and runnables are anonymous classes, so
     * they read and write this activity's fields directly.
     */
    public Podcast28110() {
        this.themeColor = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.seekPosition = -536870913;
        this.lastSeekPosition = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareContextEnabled = false;
        this.shareMenuEnabled = false;
        this.titleVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Bound in onStart with the START action and in playTrack when not already bound. On
        // connect it reconciles playlists, starts a cache sync and runs any pending auto-play.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The service instance is taken from the binder's serviceReference. The test below
                // tolerates a null result by skipping all playlist work.
                audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
                serviceBound = true;
                Podcast28110 podcast28110;
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // When the service already holds a non-empty playlist that isSamePlaylist
                    // matches, the service's instance replaces the activity's. The list then shows
                    // the service's current index and state. A non-empty playlist for some other
                    // list is left alone.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            Podcast28110.this.playlist = servicePlaylist;
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            PlaylistAdapter podcastRecyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (podcastRecyclerAdapter != null) {
                                podcastRecyclerAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // The service has no playlist or an empty one, so it is given the
                        // activity's playlist and made active with player type 2.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setActive(true);
                    }
                    // Reconciles cache records now that the playing item is known. The task
                    // returns false at once if the cache service is not bound yet.
                    cacheSyncTask = new Podcast28110.CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute(new Void[0]);
                    }
                    // An explicit auto-play index wins over the pending track 0. Both markers are
                    // cleared so setupAdapter will not start playback a second time.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }

                // Rebuilds the options menu so that goto_current_track visibility reflects the
                // newly bound service.
                podcast28110 = Podcast28110.this;
                podcast28110.supportInvalidateOptionsMenu();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the bound flag is cleared. audioService keeps pointing at the old instance
                // until onDestroy.
                serviceBound = false;
            }
        };
        // Bound with BIND_IMPORTANT in onStart after the service is also started. On connect it
        // selects and merges cache files, attaches the cache to the adapter and starts a sync.
        this.audioCacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
                audioCacheBound = true;
                // Selects the shared cache file, then merges this list's own cache file into it.
                // onStart repeats the same pair when the service is already bound.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast28110_cache.dat");
                // Reactivates the audio service only when it is playing this same playlist.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }

                // Lets the adapter read download and progress state for each row from the cache
                // service.
                PlaylistAdapter podcastRecyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (podcastRecyclerAdapter != null) {
                    podcastRecyclerAdapter.setDataSource(audioCacheService);
                }

                cacheSyncTask = new Podcast28110.CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute(new Void[0]);
                }

            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Detaches the adapter from the cache. The audioCacheService field itself stays
                // set until onStop clears it.
                audioCacheBound = false;
                Podcast28110.this.playlistSource = null;
                PlaylistAdapter podcastRecyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (podcastRecyclerAdapter != null) {
                    podcastRecyclerAdapter.setDataSource(null);
                }

            }
        };
        // Each run flips currentTimeView between visible and invisible. titleVisible holds the
        // state to apply on the next run, so two runs make one full blink.
        this.titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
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
        // Copies the service position into the seek bar and time label. It reposts itself every
        // 1000 ms only while the service reports playing, so the loop ends when playback stops or
        // seekBar is null.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int currentPosition = audioService.getPosition();
                        // A position of -1 still goes into the seek bar, but the label shows
                        // "0:00" instead of a formatted time.
                        if (currentPosition != -1) {
                            seekBar.setProgress(currentPosition);
                            if (currentTimeView == null) {
                                // The time view is looked up lazily and cached, so each tick does
                                // not search the view tree again.
                                currentTimeView = (TextView) findViewById(R.id.time_current);
                            }

                            if (currentTimeView != null) {
                                currentTimeView.setText(TimeFormatter.formatMillis(currentPosition));
                            }
                        } else {
                            seekBar.setProgress(currentPosition);
                            if (currentTimeView == null) {
                                currentTimeView = (TextView) findViewById(R.id.time_current);
                            }

                            if (currentTimeView != null) {
                                currentTimeView.setText("0:00");
                            }
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }

                    }
                }
            }
        };
    }

    static {
        // One ParentChecker is shared by every instance of this activity.
        parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Wraps createPlayIntent in a service PendingIntent. The request code keeps intents for
     * different tracks apart, since Android treats PendingIntents with equal request codes and
     * equal intents as the same one and ignores their extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        final Intent playIntent = createPlayIntent(context, playlist, index, title);
        final PendingIntent playPendingIntent = PendingIntent.getService(context, requestCode, playIntent, 0);
        return playPendingIntent;
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
     * id when there is a playlist, the manager's action prefix, an optional title and a nested
     * PendingIntent. The nested intent loads "Podcast28110_playlist.json" through the playlist
     * manager, with its own request code from RequestCodes.next().
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
        final Intent playIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_ID", playlist.id);
        }

        playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_MANAGER_PREFIX", Podcast28110_PlaylistManager.getActionPrefix());
        // A null or empty title is left out, so the intent then has no TITLE extra.
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TITLE", title);
        }

        // Pending intent that loads the saved playlist
        playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context,
                        RequestCodes.next(),
                        Podcast28110_PlaylistManager.createLoadIntent(context, "Podcast28110_playlist.json"),
                        0
                )
        );
        return playIntent;
    }

    /**
     * Builds the share text as the title, then in parentheses whichever of album, artist and
     * formatted date exist, comma separated, then the uri, all wrapped by listening_to. Example:
     * title "Ep 1", artist "A", no album and a date give "Ep 1 (A, <date>) <uri>". With no title
     * the label is the uri alone, or empty if the uri is empty.
     */
    private String buildTrackLabel(AudioItem track) {
        // Build the share text for a track
        String label = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of album, artist or date is
                // present. A bare title goes straight to the uri.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            // The date string goes through DateParser.parse and then DateUtils
                            // with FORMAT_SHOW_DATE and FORMAT_ABBREV_ALL, so only an abbreviated
                            // date is shown, with no time of day.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title += ")";
                }

                // A single space separates the title part from the uri that follows.
                if (title.length() > 0) {
                    label = title + " ";
                }

                label += track.uri;
            } else {
                String filename = track.uri;
                if (filename != null && filename.length() > 0) {
                    label = track.uri;
                }
            }
        }

        final String listeningTo = getString(R.string.listening_to, label);
        return listeningTo;
    }

    /**
     * Stores the request first so the permission callback can recover it. Without
     * WRITE_EXTERNAL_STORAGE it shows a rationale dialog or asks directly, and the answer arrives
     * in onRequestPermissionsResult. With the permission it calls setRingtoneFromItem at once for
     * code 1, 2 or 3 and clears the pending pair.
     */
    private void setRingtoneWithPermission(final int requestCode, final int itemPosition) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemPosition;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Explain why the app wants to save the file
                String permissionRequest = getString(R.string.file_save_permission_request);
                showPermissionDialog(permissionRequest, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is reused as the permission request code, so
                                // onRequestPermissionsResult's switch maps it back to the ringtone
                                // type.
                                ActivityCompat.requestPermissions(Podcast28110.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // The negative button, any other button and dialog cancel all clear
                            // the pending pair, so a grant that comes later does not act on a
                            // stale track.
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation is needed; request the permission
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission has been granted
            switch (requestCode) {
                // Request codes map to RingtoneManager types: 1 to ringtone, 2 to notification, 3
                // to alarm. Any other code does nothing but still clears the pending pair.
                case 1:
                    setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Starts the playlist manager's LOAD action for the saved JSON file, passing maxAgeMillis as
     * its maximum-age extra. onCreate passes 0 or one day (86,400,000 ms), and onRestart passes
     * one day. The result returns to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(final long maxAgeMillis) {
        // Ask the playlist service to load a saved playlist if one is available
        final Intent loadIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28110.PlaylistManager.action.LOAD", null, this, Podcast28110_PlaylistManager.class);
        loadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", "Podcast28110_playlist.json");
        loadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Receives a lookup result, which may be empty metadata, and clears the in-flight markers at
     * once. On the handler's thread it closes progress dialog 3, fills the track-info fields and
     * opens dialog 2. Artist, album and year are blanked because this path carries none of them.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String extraInfo;
                    // Metadata counts as real only when it is non-null and not the very object
                    // returned by StreamMetadata.empty(), because the comparison is by reference.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String dateString;
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Radio" and song "Tune" give "Radio", a blank line,
                        // then "Tune". An empty song title leaves just "Radio".
                        if (metadata.getSongTitle().length() > 0) {
                            dateString = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            dateString = item.title;
                        }

                        trackInfoTitle = dateString;
                        StreamMetadata streamMetadata = metadata;
                        String statusString;
                        // A status of 0 shows the offline text, and any other value shows online.
                        if (streamMetadata.status != 0) {
                            statusString = getString(R.string.metadata_status_online);
                        } else {
                            statusString = getString(R.string.metadata_status_offline);
                        }

                        // The stream text has five lines, each separated by the platform line
                        // separator: status, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        extraInfo = statusString + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(metadata.peakListeners)) + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                Integer.valueOf(metadata.maxListeners)) + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                Integer.valueOf(metadata.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        extraInfo = "";
                    }

                    trackInfoShoutcast = extraInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons, so callers tell OK from cancel by the which argument.
     * Dismissing the dialog without a button goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);
        b.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml, so a null uri never counts as
     * new.
     */
    private boolean isNewTrackInfo(String streamHtml) {
        boolean newTrackInfo = streamHtml != null && !streamHtml.equals(lastBadHtml);
        return newTrackInfo;
    }

    /**
     * On OK it opens the system write-settings screen for this package with request code 50.
     * onActivityResult then checks canWriteSettings again and, if allowed, continues with the
     * storage permission step for the saved request.
     */
    private void showWriteSettingsPermission(final int requestCode, final int itemPosition) {
        // Save request code and item position so they can be retrieved later
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemPosition;

        // Explain why the app wants to change system settings
        String permissionRequest = getString(R.string.write_settings_permission_request);
        showPermissionDialog(permissionRequest, new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri addresses this app's own entry on the settings screen.
                        writeSettingsIntent.setData(Uri.parse("package:com.welmebex.Anasheed_Mishari_Alafasy"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }

            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Stores the text even when the layout has no track_title view, so it can still be saved in
     * onSaveInstanceState.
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
     * Moves the playlist's current index, then, if the adapter has an item at that index and the
     * service is bound, hands over the playlist and sends a play intent. The intent includes the
     * saved resume position when the cache has one (>= 0). Nothing is sent when the adapter has no
     * item there or the service is not bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
                if (audioCacheService != null) {
                    // Resume from the saved position
                    int savedPosition = audioCacheService.getProgress(audioItem.uri);
                    if (savedPosition >= 0) {
                        playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", savedPosition);
                    }
                }

                // startService keeps the service running beyond this binding. The bind below is
                // only issued if none is active or pending.
                startService(playIntent);
                // Clears the cached title view so the next setStatusText looks it up again.
                titleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, item at a valid index,
     * not a live stream, and a phone radio when the type is TYPE_RINGTONE. Each failure shows its
     * own toast. On success SetRingtoneService receives the item, the playlist folder and the
     * type.
     */
    private void setRingtoneFromItem(int itemPosition, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem DOWNLOAD_DIRECTORY_PATH = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemPosition)) {
                    DOWNLOAD_DIRECTORY_PATH = playlist.getItem(itemPosition);
                }

                if (DOWNLOAD_DIRECTORY_PATH != null) {
                    if (DOWNLOAD_DIRECTORY_PATH.trackType.isLiveStream()) {
                        // The selected track is a stream
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs a phone radio. Notification and alarm
                        // sounds go ahead on devices without one.
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            // Wifi device
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.AUDIO_ITEM", DOWNLOAD_DIRECTORY_PATH);
                            setRingtoneIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings. Any other value throws
     * IllegalArgumentException, and every caller in this class passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        final String typeName = getString(typeNameId);
        return typeName;
    }

    /**
     * Lower-cases "Podcast" and appends "_event", giving "podcast_event".
     */
    private static String getAnalyticsEventName() {
        final String eventName = "Podcast".toLowerCase() + "_event";
        return eventName;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        final String title = getString(R.string.Podcast28110_activity_title);
        return title;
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
        // The parent activity class names come from the activity_000_classes string array.
        final String[] array = getResources().getStringArray(R.array.activity_000_classes);
        return array;
    }

    /**
     * Rebuilds the playlist from resources. It publishes the expander's playlist, with the same
     * id, kind, modes and episode activity as onCreate, as the loaded playlist. It then sends
     * EXPAND with the four resource arrays and SAVE_AFTER_EXPANDING, so the manager fills, saves
     * and broadcasts PLAYLIST_EXPANDED.
     */
    private void refreshPlaylist() {
        final Context context = getApplicationContext();
        final Intent expandIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28110.PlaylistManager.action.EXPAND", null, context, Podcast28110_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // This id matches the one onCreate uses for the list built directly from resources.
        expander.id = "Podcast28110/podcast_playlist_3";
        expander.kind = Playlist.PlaylistKind.MANUAL;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28110_Episode";
        Playlist expandablePlaylist = expander.build();
        Podcast28110_PlaylistManager.setLoadedPlaylist(expandablePlaylist);
        expandIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28110_track_files);
        expandIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28110_track_titles);
        expandIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28110_track_descriptions);
        expandIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28110_track_types);
        expandIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", "Podcast28110_playlist.json");
        expandIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides it.
        showRefreshing();
    }

    /**
     * Creates the adapter only once and afterwards just swaps in the playlist and cache source, so
     * the row listeners stay attached. After restoring the saved scroll it runs pending auto-play.
     * It returns early when none is pending.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                audioCacheService,
                                R.layout.podcast_list_row_podcast28110));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    // A null cache service is not pushed into an existing adapter, so the data
                    // source it already has is kept.
                    if (audioCacheService != null) {
                        adapter.setDataSource(audioCacheService);
                    }

                }
            }

            restoreScrollPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Grouping is isStopped() || (isPaused() && !samePlaylist). A stopped service
                    // always starts the track, a paused one only when it holds another playlist,
                    // and a playing one never.
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }

                    // The explicit auto-play index is used up even when the check above skipped
                    // playback.
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                } else {
                    return;
                }

                autoPlayPending = false;
            }

        }
    }

    private ShuffleMode getPlaybackOrder() {
        ShuffleMode playbackOrder = ShuffleMode.SEQUENTIAL;
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playbackOrder = audioService.getShuffleMode();
            } else {
                playbackOrder = ShuffleMode.SEQUENTIAL;
            }
        }

        return playbackOrder;
    }

    private void restoreScrollPosition() {
        // Reads "listIndex" from this activity's own preferences and defaults to the first row.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }

        }
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current
     * index. A result of -1, meaning no fully visible row, is saved as 0. commit writes
     * synchronously, so the values are on disk before refresh or pause goes on.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * True when the service holds a playlist that matches this one. It does not mean audio is
     * actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return playing;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 there is no runtime check for writing settings, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            boolean canWriteSettings = Settings.System.canWrite(this);
            canWrite = canWriteSettings;
        }

        return canWrite;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop send the service's action intents. Previous and next let the service
     * move when it is playing this playlist; otherwise they move the local index and redraw the
     * rows, or show a toast when there is no playlist. The repeat indicator cycles OFF, ONE_TRACK,
     * ALL_TRACKS.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the playlist's current index, or at 0 when there is no
                    // playlist.
                    final int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", startIndex);
                    playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    final String eventName = getAnalyticsEventName();
                    final String label = getActivityTitleForAnalytics();
                    return;
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Only the local index moves here. No playback starts, and the redraw shows
                    // the new current row.
                    playlist.previous();
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(AdvanceMode.MANUAL);
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else {
                if (viewId == R.id.indicator_shuffle) {
                    if (getPlaybackOrder() == ShuffleMode.SEQUENTIAL) {
                        final ShuffleMode mode = ShuffleMode.SHUFFLE;
                        final String shuffleOn = getString(R.string.audio_shuffle_is_on);
                    } else {
                        final ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                        final String shuffleOff = getString(R.string.audio_shuffle_is_off);
                    }
                } else if (viewId == R.id.indicator_repeat) {
                    // A missing playlist or repeat mode counts as OFF, so the first tap turns on
                    // ONE_TRACK.
                    RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Restores dialog and refresh state, reads the auto-play index from the intent, then gets a
     * playlist. A playlist that needs expanding is loaded through the manager, a plain one is
     * built at once, and no new load starts while the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast28110_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only looked up when still at the -1 default.
        if (themeColor == -1) {
            themeColor = ResourceLookup.getAppNameId(this);
        }

        // Turns true when a lookup was in flight before recreation. That forces a max age of 0 for
        // the playlist load below.
        boolean needTrackInfoRestore = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                needTrackInfoRestore = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the restored status text again in the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = this.getIntent();
        if (intent != null) {
            // A missing extra gives -1, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, the flags are worked out fresh and a load or a direct build
        // starts. When it is busy, for example after a rotation, no second request is sent.
        if (!Podcast28110_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast28110_track_types, R.array.Podcast28110_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                long maxAge = 0L;
                // maxAge is 0 while the track-info dialog is showing or must be restored, and one
                // day otherwise.
                if (!showingTrackInfo && !needTrackInfoRestore) {
                    maxAge = 86400000L;
                }

                requestPlaylistLoad(maxAge);
            } else {
                // The playlist is not expandable, so tracks come straight from the four resource
                // arrays and the adapter is set up at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast28110/podcast_playlist_3";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Podcast28110_track_files,
                        R.array.Podcast28110_track_titles,
                        R.array.Podcast28110_track_descriptions,
                        R.array.Podcast28110_track_types);
                trackExpander.kind = Playlist.PlaylistKind.MANUAL;
                trackExpander.shuffleMode = getPlaybackOrder();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.activityClassName = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28110_Episode";
                playlist = trackExpander.build();
                setupAdapter();
            }

        } else {
            // The flags are recomputed only on a fresh start. After recreation the saved values
            // already hold.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast28110_track_types, R.array.Podcast28110_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // Shows the refresh spinner again when an expansion is still running.
            if (Podcast28110_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }

        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Id 3 is an indeterminate progress dialog whose cancel stops the running lookup. Id 2 is the
     * track-info dialog built around an inflated view that onPrepareDialog fills. Other ids go to
     * the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                final ProgressDialog trackInfoDialog = new ProgressDialog(this);
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            TrackInfoTask task = metadataTask;
                            boolean mayInterruptIfRunning = true;
                            task.cancel(mayInterruptIfRunning);
                            metadataTask = null;
                            gettingTrackInfo = null;
                            // Removing the dialog makes the next showDialog(3) build a new one and
                            // run onPrepareDialog again, which starts a fresh lookup.
                            Podcast28110.this.removeDialog(3);
                        }

                    }
                });
                dialog = trackInfoDialog;
                break;
            case 2:
                final LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its text and scroll views.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                final Dialog trackInfoAlert = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // Both OK and cancel mark the dialog as no longer showing, so
                                // onSaveInstanceState stops saving its scroll position.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                dialog = trackInfoAlert;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share item stays in the menu as an always-shown action only when shareMenuEnabled is
        // set; otherwise it is removed.
        if (shareMenuEnabled) {
            android.view.MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set. If a spinner was asked for
        // before the menu existed, it starts now that the item is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and menu to add its own items.
        final boolean hasMenu = super.onCreateOptionsMenu(menuInflater, menu, true);
        return hasMenu;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    @Override
    public void onDestroy() {
        // Cancels any running lookup with interruption before the activity goes away.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves scroll and state first, then rebuilds. Share sends plain text describing the
     * current track. goto_current_track opens the episode screen only when the service is on this
     * playlist with a current index, and otherwise shows a toast. Repeat items need a playlist to
     * count as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        Intent intent;
        switch (itemId) {
            case R.id.refresh:
                savePlaybackState();
                refreshPlaylist();
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.share:
                String label = "";
                // The share label prefers the service's now-playing text plus the current item's
                // uri. It falls back to buildTrackLabel for the local current item, and then to
                // the app name.
                if (audioService != null && audioService.hasNowPlaying()) {
                    String trackName = audioService.getNowPlayingText();
                    // The no_track placeholder text is not shared as a track name.
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        label = getString(R.string.listening_to, trackName);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (label.length() > 0) {
                            label = label + " ";
                        }

                        label += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    label = buildTrackLabel(playlist.getCurrentItem());
                }

                if (label.length() == 0) {
                    String plugLabel = ResourceLookup.getAppName(this, themeColor);
                    label = getString(R.string.listening_to, plugLabel);
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, label);
                startActivity(intent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (isPlaying && trackIndex != -1) {
                        intent = new Intent(this, Podcast28110_Episode.class);
                        // CLEAR_TOP brings back an existing episode activity instead of stacking a
                        // new one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        // The playlist goes to the episode activity through
                        // Podcast28110_PlaylistManager.setLoadedPlaylist, while the intent carries
                        // only the index.
                        Podcast28110_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    }
                }

                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            default:
                handled = false;
                break;
        }

        // Items not handled here go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and playback state each time the activity leaves the
        // foreground.
        savePlaybackState();
        configurationChanging = false;
    }

    /**
     * Runs on every showDialog. For id 3 it starts a lookup for gettingTrackInfo: stream metadata
     * for live streams with a new uri, a remote task for remote files, or an asset task for
     * bundled files. For id 2 it fills each section of the info view. Results or errors reach
     * showTrackInfo through callbacks and posted runnables.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                AudioItem track = gettingTrackInfo;
                if (track != null) {
                    if (track.trackType.isLiveStream()) {
                        // The item is streaming media
                        if (isNewTrackInfo(track.uri)) {
                            gettingTrackInfo = track;
                            StreamMetadataCallback metadataListener = new Podcast28110AudioCallback(this, track);
                            Downloader downloader = new Downloader(metadataListener);
                            metadataTask = downloader;
                            downloader.execute(new String[]{track.uri});
                        } else {
                            StreamMetadata streamMetadata = StreamMetadata.empty();
                            showTrackInfo(track, streamMetadata);
                        }
                    } else {
                        gettingTrackInfo = track;
                        TrackInfoCallback trackInfoListener = new Podcast28110TrackInfoCallback(this, track);
                        // Non-asset tracks are read by RemoteInfoTask from their uri. Assets are
                        // opened by file descriptor from the APK.
                        if (!track.isAsset()) {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoListener);
                            metadataTask = remoteTask;
                            remoteTask.execute(new String[]{track.uri});
                        } else {
                            AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                            metadataTask = assetTask;
                            try {
                                String filename = track.uri;
                                // The asset path is prefixed with the playlist folder when it has
                                // one. Example: folder "audio" and uri "ep1.mp3" give
                                // "audio/ep1.mp3".
                                String audioFolder = playlist.folder;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    filename = audioFolder + "/" + filename;
                                }

                                AssetFileDescriptor descriptor = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the markers are cleared so a
                                // later request starts fresh, and a runnable is posted that shows
                                // info for the track.
                                e.printStackTrace();
                                metadataTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    Runnable infoFailureRunner = new Podcast28110ShowTrackInfoTask(this, track);
                                    handler.post(infoFailureRunner);
                                }
                            }
                        }
                    }
                } else if (handler != null) {
                    // With no track to look up, an error runnable is posted instead.
                    Runnable infoNotFoundRunner = new Podcast28110TrackInfoErrorTask(this);
                    handler.post(infoNotFoundRunner);
                }
                break;
            case 2:
                // Each section (title, artist, album, year, stream text, description) is filled
                // only when it has text. Empty sections hide their heading, rule and text with
                // GONE so no gap is left. A missing title shows track_has_no_title.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleText.setText(trackInfoTitle);
                            } else {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }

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
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the description text
                                    // has been laid out. Scrolling before layout would land short
                                    // of the saved offset.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0,  trackInfoScrollY);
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
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is shown only when the service plays this playlist and it has a
        // current index. This matches the check in onOptionsItemSelected.
        android.view.MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null) {
            boolean isPlaying = false;
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (samePlaylist && trackIndex != -1) {
                    isPlaying = true;
                }
            }

            gotoCurrentTrack.setVisible(isPlaying);
        }

        final boolean hasMenu = super.onPrepareOptionsMenu(menu);
        return hasMenu;
    }

    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission. A first result of 0, which is
     * PERMISSION_GRANTED, sets that ringtone type for the pending track. The pending pair is
     * cleared for every code, so a denial or an unrelated result also drops it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist it resets ads and acts on the manager's last status. EXPANDED
     * rebuilds the list, SAVED reloads the saved copy, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdLoader.reset();
            PlaylistStatus lastStatus = Podcast28110_PlaylistManager.readStatus(this);
            if (lastStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (lastStatus == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is no older than a day
                requestPlaylistLoad(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress. onPause clears the flag.
        configurationChanging = true;
        final Object super_object = super.onRetainCustomNonConfigurationInstance();
        return super_object;
    }

    /**
     * Saves the in-flight track, the dialog fields and the refresh flags under the same keys
     * onCreate reads. The scroll offset is read and saved only while the info dialog shows with
     * its view, so otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the default play mode, binds AudioService with the START action, and starts and binds
     * AudioCacheService unless they are already bound or pending. When the cache is already bound,
     * its files are selected and merged again. Each receiver is registered only while its field is
     * null, so a repeated onStart does not register it twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent startIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBindRequested) {
            audioCacheBindRequested = true;
            final Intent cacheIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds.
            startService(cacheIntent);
            bindService(cacheIntent, audioCacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (audioCacheBound) {
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast28110_cache.dat");
            }

        }

        // Receives cache broadcasts about downloads, deletions, loads and errors, which are
        // handled by AudioCacheServiceReceiver.
        if (audioCacheServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE");
            broadcastFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
            broadcastFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED");
            broadcastFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED");
            broadcastFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED");
            broadcastFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, broadcastFilter);
            }
        }

        // Receives playback broadcasts for state, now-playing text, position, track and errors.
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }

        // Receives the playlist manager's load, save, expand and error broadcasts.
        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28110.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28110.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28110.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28110.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the sync task and unbinds the audio service. It also detaches and unbinds the cache after
     * asking it to save, and unregisters all four receivers, setting their fields to null so
     * onStart registers them again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Podcast28110_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that is only requested is unbound too, which also stops a connection still in
        // flight.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setDataSource(null);
        }

        // The cache is saved while audioCacheService still refers to the bound instance, before
        // the unbind clears it.
        AudioCacheService.startSaveCache(this, audioCacheService);
        if (audioCacheBound || audioCacheBindRequested) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drops view references so they are looked up again after the next start.
        titleView = null;
        seekBar = null;
        hideRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyColor) {
        // A swatch of -1 is ignored and the previous colour is kept.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the "material" parent can be reached.
        boolean reachable = parentChecker.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Uses the audio_main layout for this screen.
        setContentView(R.layout.audio_main);
    }

    /**
     * A device counts as having phone service unless TelephonyManager reports PHONE_TYPE_NONE. A
     * missing TelephonyManager is treated as having service.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService;
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephony != null) {
            int phoneType = telephony.getPhoneType();
            hasPhoneService = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            hasPhoneService = true;
        }

        return hasPhoneService;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        boolean mounted = "mounted".equals(Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * Applies the mode to the service and to the playlist, and saves its enum name under
     * "REPEAT_MODE" in the named preferences file. A single Toast is reused so quick taps replace
     * its text instead of queueing. The menu path passes null text and shows nothing.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        Context context = Podcast28110.this;
        String prefsName = "com.welmebex.Anasheed_Mishari_Alafasy.SoundBoardActivity";
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, MODE_PRIVATE);
        if (sharedPreferences != null) {
            String prefsKey = "REPEAT_MODE";
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(prefsKey, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0 && toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Podcast28110.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }

        }
    }

    /**
     * Shows a ProgressBar in place of the refresh icon. If the menu is not built yet,
     * startProgressWhenReady defers the spinner until onCreateOptionsMenu.
     */
    private void showRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and cancels any deferred spinner.
     */
    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Publishes the current playlist as the manager's loaded playlist, then asks it to save to the
     * JSON file. PLAYLIST_SAVED follows.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28110.PlaylistManager.action.SAVE", null, this, Podcast28110_PlaylistManager.class);
        saveIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", "Podcast28110_playlist.json");
        Podcast28110_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands the new playlist to the audio service, keeping the track the service is on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs only when the service is bound and the playlist is present. If the service holds a
        // playlist that is not identical to the activity's, it must still be the same list as
        // newPlaylist, or the method returns without handing over anything. The index is then set
        // to where the service is playing, the service's playback state is copied in, and the
        // service is given newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item actually
                    // playing. Otherwise the playing item is looked up in newPlaylist by item,
                    // then by uri. Example: service index 4 with a different item playing that
                    // sits at 6 in newPlaylist gives 6.
                    if (serviceTrackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                        AudioItem playingTrack = audioService.getCurrentItem();
                        if (playingTrack != null) {
                            serviceTrackIndex = newPlaylist.indexOf(playingTrack);
                            if (serviceTrackIndex == -1) {
                                String playingUri = playingTrack.uri;
                                serviceTrackIndex = newPlaylist.indexOfUri(playingUri);
                            }

                        } else {
                            serviceTrackIndex = -1;
                        }
                    }

                    // A result of -1, or any invalid index, leaves newPlaylist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    public void onEpisodeClick(int trackIndex) {
        // Negative indices, such as a click on no position, are ignored.
        if (trackIndex < 0) {
            return;
        } else {
            Intent detailIntent = new Intent(this, Podcast28110_Episode.class);
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            detailIntent.putExtra("TRACK_INDEX", trackIndex);
            // The playlist goes through the manager's static slot, and the episode screen opens
            // only after the interstitial step run by AdLoader.showInterstitial.
            Podcast28110_PlaylistManager.setLoadedPlaylist(playlist);
            ActivityLaunchAction launchAction = new ActivityLaunchAction(this, detailIntent);
            AdLoader.showInterstitial(this, launchAction);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int tracIndex) {
        // Each entry's group id names the action and its item id carries the track index;
        // onContextItemSelected reads both back. Remote tracks that are neither local nor cached
        // get download, stream, pause, stop and rewind entries. Other tracks get play, pause,
        // stop, rewind and delete. Info and share are added for any valid index.
        if (playlist != null && playlist.isValidIndex(tracIndex)) {
            AudioItem track = playlist.getItem(tracIndex);
            if (track != null) {
                menu.setHeaderTitle(track.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                boolean playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean trackIsPlaying = playing && playlist.isCurrentIndex(tracIndex);
                AudioService.PlaybackState playlistState = playlist.playbackState;
                if (track != null && track.isRemote() && !track.isLocalFile() && !audioCacheService.isCached(track.uri)) {
                    // The track is neither on the device nor in the cache
                    if (downloadMenuEnabled) {
                        CacheItem.CacheState downloadState = audioCacheService.getStatus(track.uri);
                        // Download is offered unless the track is queued, downloading, downloaded
                        // or playing. Download-and-play is also hidden while the track streams.
                        boolean canDownload = downloadState != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(track.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11,
                                        tracIndex,
                                        Menu.NONE,
                                        R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12,
                                    tracIndex,
                                    Menu.NONE,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    if (audioCacheService != null && audioCacheService.getStatus(track.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13,
                                tracIndex,
                                Menu.NONE,
                                R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamState = audioCacheService.getStatus(track.uri);
                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14,
                                tracIndex,
                                Menu.NONE,
                                R.string.audio_context_menu_stream);
                    }

                    if (trackIsPlaying && audioService.isPlaying()) {
                        menu.add(16,
                                tracIndex,
                                Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }

                    // Stop appears while this track is current and playing or paused. Rewind
                    // appears when the playback position or the saved cache progress is past 0.
                    if (trackIsPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17,
                                tracIndex,
                                Menu.NONE,
                                R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18,
                                    tracIndex,
                                    Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }

                    } else if (audioCacheService.getProgress(track.uri) > 0) {
                        menu.add(18,
                                tracIndex,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }

                } else {
                    // Play is offered unless this track is current and the playlist state is
                    // Playing.
                    if (!trackIsPlaying || playlistState != AudioService.PlaybackState.Playing) {
                        menu.add(15,
                                tracIndex,
                                Menu.NONE,
                                R.string.audio_context_menu_play);
                    }

                    if (trackIsPlaying) {
                        if (playlistState == AudioService.PlaybackState.Playing ||
                                playlistState == AudioService.PlaybackState.Preparing) {
                            menu.add(16,
                                    tracIndex,
                                    Menu.NONE,
                                    R.string.audio_context_menu_pause);
                        }

                        if (playlistState != AudioService.PlaybackState.Stopped) {
                            menu.add(17,
                                    tracIndex,
                                    Menu.NONE, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18,
                                    tracIndex,
                                    Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }

                    } else if (audioCacheService.getProgress(track.uri) > 0) {
                        menu.add(18,
                                tracIndex,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only when the cache holds a file for the track.
                    if (track != null && audioCacheService.isCached(track.uri)) {
                        menu.add(19,
                                tracIndex,
                                Menu.NONE,
                                R.string.audio_context_menu_delete);
                    }
                }

            }

            menu.add(6, tracIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            if (shareContextEnabled) {
                menu.add(4,
                        tracIndex,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        // The item id is the track index set in onCreateItemContextMenu, and -1 is passed to the
        // base class.
        final int tracIndex = menuItem.getItemId();
        boolean handled = true;
        if (tracIndex != -1) {
            switch (menuItem.getGroupId()) {
                // Pause and stop act only when the service holds this playlist and the chosen
                // track is its current one.
                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean trackIsPlaying = playing && playlist.isCurrentIndex(tracIndex);
                        if (trackIsPlaying) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                // Stream and play both go through playTrack, which resumes from any saved
                // position.
                case 14: // Stream
                case 15: // Play
                    playTrack(tracIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean trackIsPlaying = playing && playlist.isCurrentIndex(tracIndex);
                        if (trackIsPlaying) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // Deletes through the bound cache service, or by a DELETE intent when it is not
                // bound.
                case 19: // Delete an audio file
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(tracIndex);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(track.uri);
                            } else {
                                final Intent deleteIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Only remote tracks that are not live streams are downloaded. A play
                // PendingIntent with a fresh request code is handed to the cache as the autoplay
                // intent, directly or through a DOWNLOAD intent with AUTOPLAY set.
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(tracIndex);
                        if (track != null && track.isRemote() && !track.trackType.isLiveStream()) {
                            // The item is remote and not a live stream
                            int notificationId = RequestCodes.next();
                            PendingIntent playIntent = createPlayPendingIntent(this, playlist, tracIndex, track.title, notificationId);
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(track.uri, false, true, playIntent);
                                } else {
                                    final Intent downloadIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 13: // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(tracIndex);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 12: // Download
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(tracIndex);
                        if (track != null && track.isRemote() && !track.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(track.uri, false);
                            } else {
                                final Intent downloadIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // For the current track of the playing playlist it seeks to 0 and clears the saved
                // progress. For other tracks only the saved progress is cleared. Rows are redrawn
                // whenever either happened.
                case 18: // Rewind
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean trackIsPlayer = playlist.isCurrentIndex(tracIndex);
                        if (isPlaying && trackIsPlayer) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                // Reset the saved position of this track
                                audioCacheService.setProgress(playlist.getUri(tracIndex), 0);
                            }

                            isPlaying = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(tracIndex), 0);
                            isPlaying = true;
                        } else {
                            isPlaying = false;
                        }

                        if (isPlaying) {
                            // Refresh the list rows
                            final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                        }
                    }
                    break;
                case 4: // Share
                    if (shareContextEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(tracIndex);
                            if (track != null) {
                                String label = buildTrackLabel(track);
                                if (label.length() == 0) {
                                    String plugLabel = ResourceLookup.getAppName(this, themeColor);
                                    label = getString(R.string.listening_to, plugLabel);
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, label);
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
                // Sets the track to look up, then showDialog(3) causes onPrepareDialog to start
                // the lookup.
                case 6: // Show track info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(tracIndex);
                        if (track != null) {
                            gettingTrackInfo = track;
                            showDialog(3);
                        }

                    }
                    break;
                // Ringtone, notification and alarm first need write-settings access on API 23 and
                // up, then storage permission. Both steps keep the request code and track index.
                case 1: // Set ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, tracIndex);
                        } else {
                            showWriteSettingsPermission(1, tracIndex);
                        }
                    }
                    break;
                case 2: // Set notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, tracIndex);
                        } else {
                            showWriteSettingsPermission(2, tracIndex);
                        }
                    }
                    break;
                case 3: // Set alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, tracIndex);
                        } else {
                            showWriteSettingsPermission(3, tracIndex);
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }

        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Ignores every broadcast while the service is not playing this playlist. STATE_CHANGED
     * redraws the rows, POSITION_CHANGED moves the seek bar and time label, and ERROR shows the
     * message as status text. Other actions do nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED".equals(action)) {
                final String newStateName = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATE");
                final int playerType = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra shows as 0.
                        int seekPosition = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                        }

                    }
                } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Nothing to update
                } else if (!"com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED".equals(action)
                        && "com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR".equals(action)) {
                    // Only ERROR reaches this branch. TRACK_CHANGED is filtered out by the
                    // condition above.
                    String error = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setStatusText(error);
                    }

                }
            }
        }
    }

    /**
     * STATUS_CHANGE redraws the rows. DELETED toasts when the uri belongs to this playlist. LOADED
     * for either cache file starts a new sync and redraws. ERROR toasts any non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else {
                if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        if (playlist != null) {
                            int trackIndex = playlist.indexOfUri(fromUri);
                            if (trackIndex != -1) {
                                Toast.makeText(Podcast28110.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                            }

                        }
                    }
                } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED".equals(action)) {
                    String trackUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");
                    if (trackUri != null) {
                        // Only the two cache files this activity selects and merges trigger a
                        // resync. Loads of other files are ignored.
                        if (trackUri.equals("audio_cache.dat") || trackUri.equals("Podcast28110_cache.dat")) {
                            cacheSyncTask = new Podcast28110.CacheSyncTask();
                            if (cacheSyncTask != null) {
                                cacheSyncTask.execute(new Void[0]);
                            }

                            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                        }
                    }
                } else if (!"com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast28110.this, errorMessage, Toast.LENGTH_LONG).show();
                    }

                }
            }
        }
    }

    /**
     * LOADED and EXPANDED install the manager's playlist with repeat OFF and the current shuffle
     * order, sync it to the service and refresh the adapter. NOT_LOADED triggers a rebuild from
     * resources, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Playlist newPlaylist;
            if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28110.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // with the old list. It is true when the service has no playlist or holds that
                // same list.
                boolean restartPlayback = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode playbackOrder = getPlaybackOrder();
                newPlaylist = Podcast28110_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    // A loaded playlist is saved back at once. The expanded path skips this step
                    // because its EXPAND request already asked for a save.
                    savePlaylist();
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist could not be loaded, so build it again from the resources
                refreshPlaylist();
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28110.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist is ready to use
                boolean restartPlayback = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode playbackOrder = getPlaybackOrder();
                newPlaylist = Podcast28110_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops after an expansion even when no playlist came back.
                hideRefreshing();
            } else if (!"com.welmebex.Anasheed_Mishari_Alafasy.Podcast28110.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28110.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must be a PlaylistStatus constant, because valueOf throws
                // IllegalArgumentException for any other text.
                String status = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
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

    /**
     * Background pass that reconciles cache records with files on storage and with what the
     * service is playing. It returns true when any record changed, so onPostExecute redraws the
     * list. With a bound audio service it also queues auto-downloads and sets playing states;
     * without one it only checks files.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] voids) {
            // The cache and playlist are copied to locals at the start, so a later reassignment of
            // the fields does not switch lists in the middle of the loop.
            final AudioCacheService audioCacheService = Podcast28110.this.audioCacheService;
            Playlist playlist = Podcast28110.this.playlist;
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {

                // useCache requires readable external storage, and every file check below needs
                // it. autoDownload decides whether queued items start downloading.
                boolean useCache = StorageUtils.isExternalStorageReadable();
                boolean autoDownload = StorageUtils.canDownload();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, playbackItem is AudioItem.empty(),
                    // and the isSameAs test below is used to pick the current track.
                    AudioItem playbackItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    changed = false;

                    for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
                        // Cancellation is checked before each track, so onStop's cancel ends the
                        // pass early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {

                            String itemUri = audioItem.uri;
                            boolean playbackCache = audioItem.isSameAs(playbackItem);
                            if (audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(itemUri);
                                // A kept item keeps its flag only while its cache file still
                                // exists on readable storage. Otherwise the flag is cleared.
                                if (cacheItem.kept) {
                                    boolean preserveCache = useCache &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!preserveCache) {
                                        audioCacheService.setItemKept(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean preserveCache = useCache &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (preserveCache) {
                                        audioCacheService.setItemKept(itemUri, true);
                                    } else {
                                        audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued remote tracks that are not live streams start downloading
                                // only when StorageUtils.canDownload allows it.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                                        audioCacheService.downloadFile(audioItem.uri, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A track left in PLAYING or STREAMING state that is no longer
                                    // the service's current item is set to STOPPED.
                                    if (!samePlaylist || !playbackCache) {
                                        // Not the current track any more
                                        changed = true;
                                        audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves it
                            // unchanged.
                            if (samePlaylist && playbackCache) {
                                // This is the current track; set state accordingly
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the kept-flag and file checks run. Playing states are
                    // left as they are.
                    int trackCount = playlist.size();
                    changed = false;

                    for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            if (audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(itemUri);
                                if (!cacheItem.kept) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean preserveCache = useCache &&
                                                audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                        if (preserveCache) {
                                            audioCacheService.setItemKept(itemUri, true);
                                        } else {
                                            audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                } else {
                                    boolean preserveCache = useCache &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!preserveCache) {
                                        audioCacheService.setItemKept(itemUri, false);
                                        changed = true;
                                    }

                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheSource = audioCacheService;
            }

            Boolean booleanChanged = changed;
            return booleanChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object booleanChanged) {
            // Redraws only when the pass was not cancelled and reported a change.
            boolean changed = (Boolean) booleanChanged;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }
}
