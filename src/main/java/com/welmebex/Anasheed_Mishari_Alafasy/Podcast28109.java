/*
 * Shows a podcast track list and drives playback and downloads through two bound services,
 * AudioService and AudioCacheService. onStart binds both and registers four local broadcast
 * receivers, and onStop undoes all of it. For an expandable playlist, Podcast28109_PlaylistManager
 * loads or expands it on request, and PlaylistManagerReceiver picks the result up from the
 * manager's static current playlist; otherwise it is built directly from resource arrays.
 * Per-track context menu commands fan out to play, download, rewind, share, info and set-as-sound
 * actions. CacheSyncTask reconciles cache entries with files on disk and with the player's current
 * track.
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
 * Implements the adapter's click and context-menu callbacks. populateTrackList passes this
 * activity to PlaylistAdapter as both, so row events reach onEpisodeClick and menu building
 * reaches onCreateItemContextMenu.
 */
public class Podcast28109 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuCreator {

    // ------------------------------
    // Constants
    // ------------------------------

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for showDialog and removeDialog. onCreateDialog builds, and onPrepareDialog
     * fills, the track-info dialog (2) and the indeterminate progress dialog shown while track
     * info is fetched (3).
     */
    private static final int DIALOG_GATHERING_TRACK_INFO = 3;

    /**
     * Request code for startActivityForResult when requestWriteSettingsThenSet opens the system
     * write-settings screen. onActivityResult matches on it to resume the pending set-as-sound
     * request.
     */
    private static final int REQUESTING_WRITE_SETTINGS = 50;

    /**
     * Codes naming which sound is being set. The same value is stored in m_permissionType and
     * passed as the request code to requestPermissions. onRequestPermissionsResult and
     * setSoundWithPermission then map it back to a RingtoneManager type, so the three values must
     * stay distinct.
     */
    private static final int REQUEST_CODE_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_PERMISSION_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_PERMISSION_SET_ALARM = 3;

    /**
     * Context menu group ids. onCreateItemContextMenu adds each entry with one of these as its
     * group and the track index as its item id. onContextItemSelected switches on the group to
     * pick the command and reads the index back from the item id, so every id here must be unique.
     */
    private static final int CONTEXT_MENU_GROUP_TRACK_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_TRACK_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_TRACK_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_TRACK_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_TRACK_DOWNLOAD_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_TRACK_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_TRACK_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_TRACK_STREAM = 14;
    private static final int CONTEXT_MENU_GROUP_TRACK_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_TRACK_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_TRACK_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_TRACK_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_TRACK_DELETE = 19;

    // ------------------------------
    // Static fields
    // ------------------------------

    private static boolean s_downloadOptionsEnabled;
    /**
     * Shared by all instances; isParentReachable asks it with the key material.
     */
    private static ParentChecker s_parentChecker = new ParentChecker();

    // ------------------------------
    // Private fields
    // ------------------------------

    private AudioService m_audioService;
    /**
     * Playlist currently shown. onCreate builds it from resources, and it is replaced by the
     * manager's static playlist on PLAYLIST_LOADED or PLAYLIST_EXPANDED. When the audio service
     * already holds the same playlist, it is swapped for the service's instance, so the adapter,
     * the service and this field can end up sharing one object.
     */
    private Playlist m_playlist;
    /**
     * Defaults to STREAM in the constructor and is read again from PodcastPreferences in every
     * onStart.
     */
    private PlayerType m_playerType;
    /**
     * Last text passed to setTrackTitle. It is saved as StatusText and reapplied to the title view
     * in onCreate after a restart.
     */
    private String m_statusText;

    /**
     * Bound cache service, set by m_cacheConnection and set back to null in onStop. Several
     * context menu paths send intents to AudioCacheService instead while it is null.
     */
    private AudioCacheService m_cacheService;
    private AdapterDataSource m_cacheSource;

    /**
     * m_audioBound turns true only in onServiceConnected, while m_audioBindRequested turns true as
     * soon as bindService is called. onStart binds only when both are false, and onStop unbinds
     * when either is true, so a bind still in flight is also undone.
     */
    private boolean m_audioBound = false;
    private boolean m_audioBindRequested = false;
    /**
     * Cache-service counterparts. m_cacheServiceStarted is set when onStart starts and binds the
     * service, and m_cacheServiceBound when the connection arrives; onStop clears both after
     * unbinding.
     */
    private boolean m_cacheServiceBound;
    private boolean m_cacheServiceStarted;

    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity. prepareTrackInfo and the track-info fetch paths use it to run dialog work there.
     */
    private final Handler m_mainHandler;

    /**
     * Local broadcast receivers. onStart creates and registers each one only while its field is
     * null, and onStop unregisters each one and nulls the field, so there is one registration per
     * start and stop cycle.
     */
    private PlaylistManagerReceiver m_playlistReceiver;
    private LocalBroadcastManager m_localBroadcastManager;
    private AudioServiceReceiver m_audioServiceReceiver;
    private AudioCacheServiceReceiver m_cacheReceiver;
    private SetRingtoneReceiver m_ringtoneReceiver;
    /**
     * Most recently started cache sync; onStop cancels it.
     */
    private CacheSyncTask m_cacheSyncTask;

    /**
     * Views looked up lazily. setCurrentTimeText and setTrackTitle find their views on first use.
     * onStop drops the title view and the seek bar, and playTrack drops the title view, so the
     * next use looks them up again.
     */
    private SeekBar m_seekBar;
    private TextView m_currentTimeView;
    private TextView m_trackTitleView;
    /**
     * Single toast reused by setRepeatMode, so successive repeat messages change the text of one
     * toast object instead of creating new ones.
     */
    private Toast m_toast = null;
    private int m_toolbarColor;
    /**
     * Runs the constructor's runnable, which toggles the current-time view between visible and
     * invisible.
     */
    private BlinkTimer m_blinkTimer;
    private boolean m_titleBlinkOn = false;
    /**
     * Display rotation captured in onCreate; it stays -1 when no default display is returned.
     */
    private int m_displayRotation;
    private int m_lastPlayedPosition;
    private int m_lastKnownPosition;
    /**
     * The list and its layout manager. saveScrollPosition and restoreScrollPosition read and set
     * the row position through the layout manager.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * Refresh item, kept by onCreateOptionsMenu only when m_needRefreshAction is set and null
     * otherwise. While it is null, startRefreshSpinner only records the request in
     * m_startProgressWhenActionReady.
     */
    private MenuItem m_refreshMenuItem;

    /**
     * Resource id of the app name, looked up once in onCreate and used for the fallback share
     * texts.
     */
    int appNameId = -1;

    /**
     * Flags gating the set-as-ringtone, notification and alarm actions and the share entries in
     * onContextItemSelected and the menus; all start false.
     */
    private boolean m_ringtoneEnabled = false;
    private boolean m_notificationEnabled = false;
    private boolean m_alarmEnabled = false;
    private boolean m_canShareTrack = false;
    private boolean m_shareInMenu = false;
    /**
     * True when the playlist comes from Podcast28109_PlaylistManager rather than fixed resource
     * arrays. It is restored from saved state and decides whether onStop saves the playlist file
     * and whether onRestart reloads or re-expands it.
     */
    private boolean m_playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the audio service are available.
     * onCreate resets it to false, and populateTrackList or the audio connection consume it.
     */
    private boolean m_playFirstOnLoad;
    /**
     * Set when a refresh spinner was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu starts it then. It is saved and restored with the instance state.
     */
    private boolean m_startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh action; onCreate sets it whenever the playlist is
     * expandable.
     */
    private boolean m_needRefreshAction;

    /**
     * Content view of the track-info dialog. onCreateDialog inflates it, onPrepareDialog fills it,
     * and onSaveInstanceState reads the scroll offset from it.
     */
    private View m_trackInfoView;
    /**
     * Texts and scroll offset shown by the track-info dialog. prepareTrackInfo fills them,
     * onSaveInstanceState writes them and onCreate reads them back, so a recreated dialog shows
     * the same content.
     */
    int m_trackInfoScrollY;
    String m_trackInfoTitle;
    String m_trackInfoAlbum;
    String m_trackInfoArtist;
    String m_trackInfoYear;
    String m_trackInfoShoutcast;
    String m_trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null from the info menu choice until a result, a
     * failure or a cancel. It is parcelled on save, and its presence in restored state makes
     * onCreate load the playlist file with max age 0.
     */
    AudioItem m_gatheringTrackInfo;
    /**
     * Fetch task in flight. onDestroy or cancelling the progress dialog cancels it with
     * interruption.
     */
    TrackInfoTask m_trackInfoTask;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean m_configChanging;

    /**
     * URL that hasNewHtml compares against; a live stream whose URL matches it skips the metadata
     * download. It is volatile, so a write on one thread is seen by reads on another, and it is
     * saved as LastBad7Html.
     */
    volatile String m_lastBad7Html;
    /**
     * True while the track-info dialog should be showing. Its OK and cancel handlers clear it, and
     * it is saved across restarts.
     */
    boolean m_showingTrackInfo;

    /**
     * Track index from the AutoPlayTrack intent extra, or -1. populateTrackList or the audio
     * service connection uses it once and then resets it to -1.
     */
    private int m_autoPlayTrack = -1;

    /**
     * Pending set-as-sound request: the REQUEST_CODE_PERMISSION_* type and the track index, both
     * -1 when nothing is pending. They carry the request across the write-settings and
     * runtime-permission round trips and are cleared on completion or refusal.
     */
    private int m_permissionType = -1;
    private int m_permissionTrack = -1;

    // ------------------------------
    // Constructor
    // ------------------------------

    public Podcast28109() {
        // The player type is only a default until onStart reads the preference.
        m_playerType = PlayerType.STREAM;
        m_lastPlayedPosition = -536870913;
        m_lastKnownPosition = -536870913;
        m_mainHandler = new Handler();
        // Each tick shows the current-time view if the flag is on and hides it otherwise, then
        // flips the flag. Before the time view exists, ticks do nothing.
        m_blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (m_currentTimeView != null) {
                    m_currentTimeView.setVisibility(m_titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    m_titleBlinkOn = !m_titleBlinkOn;
                }
            }
        });
        m_displayRotation = -1;
    }

    // Updates the seek bar and current time once a second while playing.
    private Runnable m_positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (m_audioService != null) {
                if (m_seekBar != null) {
                    // A position of -1 is shown as 0:00, and any other value is formatted by
                    // TimeFormatter. The bar receives the raw value in both cases.
                    int position = m_audioService.getPosition();
                    if (position != -1) {
                        m_seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        m_seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedules itself one second later only while the service reports playing.
                    // The loop therefore ends on its own once playback pauses or stops and must be
                    // posted again to resume.
                    if (m_audioService.isPlaying()) {
                        m_seekBar.postDelayed(Podcast28109.this.m_positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the list view, restores saved fields, then picks the playlist source. An expandable
     * playlist gets a manager load, any other is built directly from resource arrays, and nothing
     * is started when the manager is already busy and will deliver the playlist by broadcast.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set when a track-info fetch was under way before the restart. Like m_showingTrackInfo,
        // it forces the playlist load below to use max age 0.
        boolean restoredHidden = false;
        Intent intent;

        m_localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28109_activity_title);

        trackList = (RecyclerView)findViewById(R.id.recycler);
        // The layout manager is kept in a field because the scroll save and restore methods go
        // through it.
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        if (appNameId == -1) {
            appNameId = ResourceLookup.getAppNameId(this);
        }

        // These keys must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            m_showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            m_lastBad7Html = savedInstanceState.getString("LastBad7Html");
            m_gatheringTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (m_gatheringTrackInfo != null) {
                restoredHidden = true;
            }

            m_trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            m_trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            m_trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            m_trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            m_trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            m_trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            m_trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            m_statusText = savedInstanceState.getString("StatusText");
            if (m_statusText != null) {
                setTrackTitle(m_statusText);
            }

            m_startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            m_needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            m_playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is -1 when absent; the track is played once both the playlist and the
        // audio service are ready.
        if ((intent = getIntent()) != null) {
            m_autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        m_playFirstOnLoad = false;

        // Only one load or expand is started at a time; when the manager is idle, the activity
        // starts one itself.
        if (!Podcast28109_PlaylistManager.isLoadingOrExpanding(this)) {
            m_playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast28109_track_types,
                    R.array.Podcast28109_track_files);
            if (m_playlistExpandable) {
                m_needRefreshAction = true;
                // The max age is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, or 0 when the
                // track-info dialog was showing or a fetch is being restored.
                // PlaylistManagerReceiver then handles the LOADED or NOT_LOADED broadcast.
                loadPlaylistFile((m_showingTrackInfo || restoredHidden) ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // A non-expandable playlist is built at once from four parallel resource arrays.
                // It gets a fixed id, the manual kind, repeat off and the shuffle order from
                // getPlaylistOrder, and is shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast28109/podcast_playlist_2";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Podcast28109_track_files,
                        R.array.Podcast28109_track_titles,
                        R.array.Podcast28109_track_descriptions,
                        R.array.Podcast28109_track_types);
                tracks.kind = Playlist.PlaylistKind.MANUAL;
                tracks.shuffleMode = getPlaylistOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.activityClassName = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28109_Episode";
                m_playlist = tracks.build();

                populateTrackList();
            }
        } else {
            // With saved state these flags were already restored above, so only a fresh start
            // recomputes them. If an expand is running, the spinner starts, and the manager's
            // broadcast delivers the playlist later.
            if (savedInstanceState == null) {
                m_needRefreshAction = m_playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast28109_track_types,
                        R.array.Podcast28109_track_files);
            }
            if (Podcast28109_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Routes the hardware volume keys to the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Puts an AdLoader banner into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager winman = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

        Display display = winman.getDefaultDisplay();
        // getDefaultDisplay may return null, in which case the rotation stays at -1.
        if (display != null) {
            m_displayRotation = display.getRotation();
        }
    }

    /**
     * Cancels any track-info fetch with interruption and drops the pending item and service
     * references. Results that arrive later then find no pending request.
     */
    @Override
    public void onDestroy() {
        if (m_trackInfoTask != null) {
            m_trackInfoTask.cancel(true);
            m_trackInfoTask = null;
        }
        m_gatheringTrackInfo = null;
        m_audioService = null;
        super.onDestroy();
    }

    /**
     * Reloads the banner when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Removes the share and refresh items unless their flags ask for them. If a spinner was
     * requested before the refresh item existed, it is started here, which clears
     * m_startProgressWhenActionReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (m_shareInMenu) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (m_needRefreshAction) {
            m_refreshMenuItem = menu.findItem(R.id.refresh);
            if (m_startProgressWhenActionReady) {
                startRefreshSpinner();
            }
        } else {
            m_refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Each branch either fills intent, which is started at the end and counts as handled, or acts
     * directly and sets processed. Anything left unhandled falls through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        int command;
        boolean processed = false;

        command = item.getItemId();

        switch (command) {
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }
            case R.id.share: {
                String title;
                String localTitle;

                title = "";

                // With a now-playing entry, its text goes through the listening_to string unless
                // it is empty or the no-track placeholder, then a space and the current item's uri
                // are added. Example: text Ep 3 and uri ep3.mp3 give listening_to(Ep 3) followed
                // by " ep3.mp3". Otherwise describeTrack of the current playlist item is used, and
                // an empty result falls back to the app name.
                if (m_audioService != null && m_audioService.hasNowPlaying()) {
                    localTitle = m_audioService.getNowPlayingText();
                    if (localTitle != null && localTitle.length() > 0 && !localTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, localTitle);
                    }

                    AudioItem item2 = m_audioService.getCurrentItem();
                    if (item2 != null) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += item2.uri;
                    }
                } else if (m_playlist != null && m_playlist.getCurrentIndex() != -1) {
                    title = describeTrack(m_playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, ResourceLookup.getAppName(this, appNameId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);

                processed = true;
                break;
            }
            case R.id.goto_current_track: {
                // Allowed only when the service holds this same playlist and it has a current
                // index. The playlist is published statically before the episode screen starts,
                // and FLAG_ACTIVITY_CLEAR_TOP reuses an existing episode screen by finishing the
                // activities above it.
                if (m_playlist != null && m_audioService != null) {
                    boolean isCurrent = m_playlist.isSamePlaylist(m_audioService.getPlaylist());
                    int trackIndex = m_playlist.getCurrentIndex();

                    if (isCurrent && trackIndex != -1) {
                        intent = new Intent(this, Podcast28109_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast28109_PlaylistManager.setCurrentPlaylist(m_playlist);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        processed = true;
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    processed = true;
                }
                break;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            case R.id.stop:
                // Stop goes through startService with the service's stop action rather than a
                // direct call, and is ignored until the service is bound.
                if (m_audioService != null) {
                    startService(new Intent(m_audioService.getStopAction(), null, this, m_audioService.getClass()));
                }

                processed = true;
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            // Menu repeat choices change the mode without a toast, and only when a playlist
            // exists.
            case R.id.repeat_mode_single:
                if (m_playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (m_playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (m_playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
        }

        if (intent != null) {
            startActivity(intent);
            processed = true;
        }

        if (processed) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * requestCode is the sound type that setSoundWithPermission passed to requestPermissions. An
     * empty grantResults array means the request was cancelled, and nothing is set. The pending
     * type and track are cleared afterwards on every path, including codes handed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(m_permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case REQUEST_CODE_PERMISSION_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(m_permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case REQUEST_CODE_PERMISSION_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(m_permissionTrack, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        m_permissionType = -1;
        m_permissionTrack = -1;
    }

    /**
     * Called on return from the system write-settings screen. Access is checked again through
     * canWriteSettings rather than the result code. On success the request moves on to the
     * storage-permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUESTING_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (m_permissionType != -1 && m_permissionTrack != -1) {
                    setSoundWithPermission(m_permissionType, m_permissionTrack);
                }
            } else {
                m_permissionType = -1;
                m_permissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates a dialog once per id. The track-info dialog keeps its inflated view in
     * m_trackInfoView so onPrepareDialog can fill it, and the progress dialog is indeterminate and
     * cancellable.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                m_trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(m_trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                            // Closing the dialog either way clears m_showingTrackInfo, so a later
                            // state save no longer reopens it.
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                m_showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                m_showingTrackInfo = false;
                            }
                        });

                result = builder.create();
                break;
            }
            case DIALOG_GATHERING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);

                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling aborts the fetch and removes the dialog, so the next showDialog
                // creates a fresh one and onPrepareDialog starts a new fetch.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (m_trackInfoTask != null) {
                            m_trackInfoTask.cancel(true);
                            m_trackInfoTask = null;
                            m_gatheringTrackInfo = null;

                            removeDialog(DIALOG_GATHERING_TRACK_INFO);
                        }
                    }
                });

                break;
            }
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Runs on every showDialog. The track-info dialog is refilled from the saved fields each time,
     * and preparing the progress dialog is what starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled when the dialog is not meant to be showing or its view was
                // never inflated.
                if (!m_showingTrackInfo || m_trackInfoView == null) {
                    return;
                }

                TextView titleView = (TextView)m_trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(m_trackInfoTitle != null && m_trackInfoTitle.length() > 0 ?
                            m_trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each optional field (artist, album, year, shoutcast, description) shows its
                // heading, divider line and text only when non-empty. Otherwise all three are set
                // to GONE, so an empty field leaves no gap.
                View row = m_trackInfoView.findViewById(R.id.artist_heading);
                View line = m_trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)m_trackInfoView.findViewById(R.id.artist_text);

                if (m_trackInfoArtist != null && m_trackInfoArtist.length() > 0) {
                    if (row != null) {
                        row.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(m_trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (row != null) {
                        row.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                row = m_trackInfoView.findViewById(R.id.album_heading);
                line = m_trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)m_trackInfoView.findViewById(R.id.album_text);

                if (m_trackInfoAlbum != null && m_trackInfoAlbum.length() > 0) {

                    if (row != null) {
                        row.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(m_trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (row != null) {
                        row.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                row = m_trackInfoView.findViewById(R.id.year_heading);
                line = m_trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)m_trackInfoView.findViewById(R.id.year_text);

                if (m_trackInfoYear != null && m_trackInfoYear.length() > 0) {

                    if (row != null) {
                        row.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(m_trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (row != null) {
                        row.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                row = m_trackInfoView.findViewById(R.id.shoutcast_heading);
                line = m_trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)m_trackInfoView.findViewById(R.id.shoutcast_text);

                if (m_trackInfoShoutcast != null && m_trackInfoShoutcast.length() > 0) {

                    if (row != null) {
                        row.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(m_trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (row != null) {
                        row.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                row = m_trackInfoView.findViewById(R.id.description_heading);
                line = m_trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)m_trackInfoView.findViewById(R.id.description_text);

                if (m_trackInfoDescription != null && m_trackInfoDescription.length() > 0) {

                    if (row != null) {
                        row.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(m_trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once the layout is done.
                        final ScrollView scrollView = (ScrollView) m_trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the layout pass, once the
                            // description text has its height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, m_trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (row != null) {
                        row.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GATHERING_TRACK_INFO:
                if (m_gatheringTrackInfo != null) {
                    AudioItem item = m_gatheringTrackInfo;

                    // A live stream whose URL equals m_lastBad7Html skips the Downloader and
                    // opens the dialog with StreamMetadata.empty().
                    if (item.trackType.isLiveStream()) {
                        // This is a streaming URL.
                        if (hasNewHtml(item.uri)) {
                            m_gatheringTrackInfo = item;

                            StreamMetadataCallback callback = new Podcast28109AudioCallback(this, item);
                            Downloader task = new Downloader(callback);

                            m_trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            prepareTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        // Non-stream tracks use the track-info callback. Assets are read through a
                        // file descriptor, and anything else is fetched by URI.
                        m_gatheringTrackInfo = item;

                        TrackInfoCallback callback =
                                new Podcast28109TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);

                            m_trackInfoTask = task;

                            try {
                                String path;
                                String file = item.uri;
                                String folder = m_playlist.folder;

                                // The asset path is folder + "/" + uri when the playlist has a
                                // folder, and the uri alone otherwise. Example: folder audio and
                                // uri ep1.mp3 give audio/ep1.mp3.
                                if (folder != null && ! "".equals(folder)) {
                                    path = folder + "/" + file;
                                } else {
                                    path = file;
                                }

                                AssetFileDescriptor fd = getAssets().openFd(path);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                m_trackInfoTask = null;
                                m_gatheringTrackInfo = null;

                                if (m_mainHandler != null) {
                                    m_mainHandler.post(new Podcast28109ShowTrackInfoTask(this, item));
                                }

                            }
                        } else {
                            // Remote files go to RemoteInfoTask by URI. The task is kept in
                            // m_trackInfoTask so cancelling the dialog or onDestroy can stop it.
                            RemoteInfoTask task = new RemoteInfoTask(callback);

                            m_trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // The dialog or the task was already dismissed before the dialog was ready.
                    if (m_mainHandler != null) {
                        m_mainHandler.post(new Podcast28109TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    /**
     * Second step of setting a sound, after write-settings access. If storage write permission is
     * missing, a rationale dialog or the system prompt asks for it, using the type as the request
     * code so onRequestPermissionsResult finishes the job. If it is already granted, the sound is
     * set at once. Any other type sets nothing but still clears the pending request.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        m_permissionType = type;
        m_permissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Podcast28109.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                m_permissionType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        m_permissionType = -1;
                                        m_permissionTrack = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                m_permissionType = -1;
                                m_permissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case REQUEST_CODE_PERMISSION_SET_ALARM: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                case REQUEST_CODE_PERMISSION_SET_NOTIFICATION: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_CODE_PERMISSION_SET_RINGTONE: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
            }

            m_permissionType = -1;
            m_permissionTrack = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the file name and the oldest
     * acceptable age in milliseconds. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28109.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast28109_PlaylistManager.class);

        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", "Podcast28109_playlist.json");
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Result path for live-stream metadata. The pending fields are cleared at once on the calling
     * thread, and the UI work is posted to m_mainHandler: remove the progress dialog, fill the
     * track-info fields and show the info dialog.
     */
    void prepareTrackInfo(final AudioItem item, final StreamMetadata result) {
        m_trackInfoTask = null;
        m_gatheringTrackInfo = null;

        if (m_mainHandler != null) {
            m_mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GATHERING_TRACK_INFO);

                    String description;
                    String trackInfo;
                    // The check is by reference, so only the very instance returned by
                    // StreamMetadata.empty() counts as no result.
                    if (result != null && result != StreamMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");

                        // Example: title Radio and song Track 9 give Radio, two line separators,
                        // then Track 9, while an empty song title leaves just Radio. The
                        // description lists status, current and unique listeners, peak, maximum
                        // and bitrate on five lines.
                        if (result.getSongTitle().length() > 0) {
                            trackInfo = item.title + lineSep + lineSep + result.getSongTitle();
                        } else {
                            trackInfo = item.title;
                        }
                        description = getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfo = item.title;
                        description = "";
                    }

                    // Stream metadata has no artist, album or year, so those are blanked and
                    // onPrepareDialog hides their rows; the scroll starts at the top.
                    m_trackInfoTitle = trackInfo;
                    m_trackInfoShoutcast = description;
                    m_trackInfoArtist = "";
                    m_trackInfoAlbum = "";
                    m_trackInfoYear = "";
                    m_trackInfoDescription = item.description;
                    m_trackInfoScrollY = 0;

                    m_showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons call okListener, which branches on the button code, and cancelListener handles
     * dismissal by cancel. Callers use these listeners to clear the pending request on refusal.
     */
    private void showPermissionRationale(String msg,
                                         DialogInterface.OnClickListener okListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * True for a non-null URL that differs from m_lastBad7Html. A null URL never counts as new,
     * and while m_lastBad7Html is null every non-null URL does.
     */
    private boolean hasNewHtml(String htmlUrl) {
        return htmlUrl != null && ! htmlUrl.equals(m_lastBad7Html);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28109_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected  boolean getHandleCustomWindowColor() { return false; }

    /**
     * Parent navigation is decided by the shared ParentChecker with the key material.
     */
    @Override
    protected boolean isParentReachable() { return s_parentChecker.isReachable(this, "material"); }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags a configuration change in progress; onPause clears it.
        m_configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int color) {
        // A value of -1 means no toolbar color, so the previous value is kept.
        if (toolbarColor != -1) {
            m_toolbarColor = toolbarColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onEpisodeClick(int trackIndex) {
        // Negative indices are ignored.
        if (trackIndex < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast28109_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        // The playlist is handed over statically and the launch is passed to
        // AdLoader.showInterstitial with an ActivityLaunchAction.
        Podcast28109_PlaylistManager.setCurrentPlaylist(m_playlist);
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    /**
     * Transport buttons. Play, pause and stop go to the audio service as start-service actions and
     * are ignored until it is bound.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if (m_audioService != null) {
                        // Play first hands this playlist to the service so the index refers to it;
                        // with no playlist, index 0 is sent. Player type 2 is set both on the
                        // service and as an extra.
                        m_audioService.setPlaylist(m_playlist);
                        m_audioService.playerType = 2;

                        Intent intent = new Intent(m_audioService.getPlayAction(), null, this, m_audioService.getClass());
                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", m_playlist != null ? m_playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);

                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (m_audioService != null) {
                        startService(new Intent(m_audioService.getPauseAction(), null, this, m_audioService.getClass()));
                    }
                    break;
                }
                case R.id.stop: {
                    if (m_audioService != null) {
                        startService(new Intent(m_audioService.getStopAction(), null, this, m_audioService.getClass()));
                    }
                    break;
                }
                case R.id.prev: {
                    // Prev and next act on the service only when it holds this playlist. Otherwise
                    // only the local current index moves and the list redraws, without starting
                    // playback.
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(m_audioService.getPreviousAction(), null, this, m_audioService.getClass()));
                    } else {
                        if (m_playlist != null) {
                            m_playlist.previous();

                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(m_audioService.getNextAction(), null, this, m_audioService.getClass()));
                    } else {
                        if (m_playlist != null) {
                            m_playlist.next(Playlist.AdvanceMode.MANUAL);

                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and toasts
                    // the new mode; with no playlist, the cycle starts from OFF.
                    switch (m_playlist != null ? m_playlist.repeatMode : Playlist.RepeatMode.OFF)
                    {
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
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        getString(R.string.audio_shuffle_is_on);
                    } else {
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        getString(R.string.audio_shuffle_is_off);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the shown playlist, then stores its enum name under
     * REPEAT_MODE in a private preferences file; commit writes synchronously. A null or empty
     * message skips the toast, which is how the menu choices call it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (m_audioService != null) {
            m_audioService.setRepeatMode(repeatMode);
        }

        if (m_playlist != null) {
            m_playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences =
                getSharedPreferences("com.welmebex.Anasheed_Mishari_Alafasy.SoundBoardActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            if (toastMsg != null && toastMsg.length() > 0) {
                if (m_toast == null) {
                    m_toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (m_toast != null) {
                    m_toast.setText(toastMsg);
                    m_toast.show();
                }
            }
        }
    }

    /**
     * Yields podcast_event: Podcast lowered to podcast, plus the _event suffix.
     */
    private static String getEventName() {
        String className = "Podcast";
        return className.toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expand. An empty playlist with the fixed id, manual kind, current shuffle
     * order and repeat off is published as the manager's current playlist before the EXPAND intent
     * is sent. The intent carries the four resource array ids, the file name and a flag to save
     * after expanding. The spinner then runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or
     * onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28109.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast28109_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast28109/podcast_playlist_2";
        expander.kind = Playlist.PlaylistKind.MANUAL;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28109_Episode";
        Podcast28109_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28109_track_files);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28109_track_titles);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28109_track_descriptions);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28109_track_types);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", "Podcast28109_playlist.json");
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter once, with this activity as context, click listener and context menu
     * creator. Later calls only swap the playlist and, when the cache is bound, its data source.
     * The saved scroll position is then reapplied.
     */
    private void populateTrackList() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, m_playlist, m_cacheService, R.layout.podcast_list_row_podcast28109);

            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(m_playlist);

                if (m_cacheService != null) {
                    adapter.setDataSource(m_cacheService);
                }
            }
        }

        restoreScrollPosition();

        // Autoplay needs both the playlist and the service; otherwise the audio connection handles
        // the same flags later. The track plays only when the service is stopped, or paused on a
        // different playlist, but m_autoPlayTrack is consumed either way. With neither request
        // pending, the method returns before touching m_playFirstOnLoad.
        if (m_playlist != null && m_audioService != null) {
            if (m_autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = m_playlist.isSamePlaylist(m_audioService.getPlaylist());

                if (m_audioService.isStopped() || (m_audioService.isPaused() && ! isCurrentPlaylist)) {
                    playTrack(m_autoPlayTrack);
                }

                m_autoPlayTrack = -1;

            } else if (m_playFirstOnLoad) {
                boolean isCurrentPlaylist = m_playlist.isSamePlaylist(m_audioService.getPlaylist());

                if (m_audioService.isStopped() || (m_audioService.isPaused() && ! isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            m_playFirstOnLoad = false;
        }
    }

    /**
     * Shuffle order used for every playlist this screen builds or installs. The local starts as
     * SEQUENTIAL, and that is the value returned.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode playlistOrder = Playlist.ShuffleMode.SEQUENTIAL;

        if (playlistOrder == null) {
            if (m_playlist != null) {
                playlistOrder = m_playlist.shuffleMode;
            } else if (m_audioService != null) {
                playlistOrder = m_audioService.getShuffleMode();
            } else {
                playlistOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistOrder;
    }

    /**
     * Reads listIndex from this activity's own preferences (getPreferences) and defaults to 0, the
     * top row.
     */
    private void restoreScrollPosition() {
        int itemIndex;
        android.content.SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            itemIndex = prefs.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(itemIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when there is none (NO_POSITION), plus the
     * playlist's playback state name and current index. Called from onPause and before a refresh.
     */
    private void saveScrollPosition() {
        if (trackLayoutManager != null) {
            int index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (m_playlist != null) {
                        editor.putString("playerState", m_playlist.playbackState.name());
                        int track = m_playlist.getCurrentIndex();
                        editor.putInt("currentTrack", track);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks the view up on first use and does nothing when the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (m_currentTimeView == null) {
            m_currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (m_currentTimeView != null) {
            m_currentTimeView.setText(text);
        }
    }

    // Carries the current track and state over from the audio service's playlist to the given one,
    // then hands the given playlist to the audio service.
    private void syncWithServicePlaylist(Playlist playlist) {
        if (m_audioService != null && playlist != null) {
            Playlist oldPlaylist = m_audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.ensureInitialized();

                // When the service's playlist is the same object as m_playlist, no index is
                // carried over. When it is a different playlist altogether, the method returns
                // before anything is handed over.
                if (! oldPlaylist.isIdenticalTo(m_playlist)) {
                    if (! oldPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // Index to carry: the service playlist's current index if its item is the
                    // service's current item. Otherwise the service's current item is looked up in
                    // the new playlist by item, then by uri, giving -1 when the service has no
                    // item. Only a valid index is applied.
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || ! AudioItem.areSame(oldPlaylist.getItem(currentIndex), m_audioService.getCurrentItem())) {
                        AudioItem audioItem = m_audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = playlist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }

                // Playback state is copied whenever the service already had a playlist; with none,
                // the new playlist is handed over directly.
                playlist.playbackState = m_audioService.getPlaybackState();
            }

            m_audioService.setPlaylist(playlist);
            m_audioService.playerType = 2;
        }
    }

    /**
     * Each call starts a new CacheSyncTask and keeps only the newest one in m_cacheSyncTask, which
     * onStop cancels.
     */
    private void startCacheSync() {
        m_cacheSyncTask = new CacheSyncTask();
        if (m_cacheSyncTask != null) {
            m_cacheSyncTask.execute();
        }
    }

    /**
     * Binds the audio service, starts and binds the cache service, and registers the four
     * receivers; onStop undoes each step. Because the cache service is also started, it keeps
     * running after onStop unbinds it.
     */
    @Override
    public void onStart() {
        super.onStart();

        Intent intent;

        m_playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (! m_audioBound && ! m_audioBindRequested) {
            m_audioBindRequested = true;
            intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the service if needed; the connection callback then sets
            // m_audioBound.
            bindService(intent, m_audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (! m_cacheServiceBound && ! m_cacheServiceStarted) {
            m_cacheServiceStarted = true;

            intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);

            bindService(intent, m_cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (m_cacheServiceBound && m_cacheService != null) {
            // When the cache service is already bound, the cache files are reloaded here; its
            // LOADED broadcast then triggers a sync.
            m_cacheService.setCurrentFile("audio_cache.dat");
            m_cacheService.loadAndMerge("Podcast28109_cache.dat");
        }

        // LocalBroadcastManager delivers only broadcasts sent inside this app's process. Each
        // filter also gets the default category.
        if (m_cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            m_cacheReceiver = new AudioCacheServiceReceiver();
            if (m_cacheReceiver != null) {
                m_localBroadcastManager.registerReceiver(m_cacheReceiver, filter);
            }
        }

        if (m_audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            m_audioServiceReceiver = new AudioServiceReceiver();
            if (m_audioServiceReceiver != null) {
                m_localBroadcastManager.registerReceiver(m_audioServiceReceiver, filter);
            }
        }

        if (m_ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            m_ringtoneReceiver = new SetRingtoneReceiver();
            if (m_ringtoneReceiver != null) {
                m_localBroadcastManager.registerReceiver(m_ringtoneReceiver, filter);
            }
        }

        if (m_playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28109.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28109.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28109.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28109.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            m_playlistReceiver = new PlaylistManagerReceiver();
            if (m_playlistReceiver != null) {
                m_localBroadcastManager.registerReceiver(m_playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On return from being stopped, an expandable playlist resets the ad loader and checks the
     * manager's status. EXPANDED triggers a re-expand and SAVED a reload with a one-day max age;
     * any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        PlaylistStatus playlistStatus;

        if (m_playlistExpandable) {
            AdLoader.reset();
            playlistStatus = Podcast28109_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        m_configChanging = false;
    }

    /**
     * The go-to-current item is visible only when the service holds this playlist and it has a
     * current index. supportInvalidateOptionsMenu, called after service connection and playlist
     * loads, reruns this check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean isCurrent = m_playlist != null && m_audioService != null &&
                    m_playlist.isSamePlaylist(m_audioService.getPlaylist());
            int trackIndex = isCurrent ? m_playlist.getCurrentIndex() : -1;

            item.setVisible(isCurrent && trackIndex != -1);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keys mirror onCreate. GettingTrackInfo is written only during a fetch, since its presence
     * changes how onCreate loads the playlist. The scroll offset is read from the live scroll view
     * only while the dialog shows; otherwise it is not written and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (m_gatheringTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", m_gatheringTrackInfo);
        }
        outState.putString("LastBad7Html", m_lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", m_showingTrackInfo);
        if (m_showingTrackInfo && m_trackInfoView != null) {
            View trackInfoView =
                    m_trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoView != null) {
                m_trackInfoScrollY = trackInfoView.getScrollY();
                outState.putInt("TrackInfoScrollY", m_trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", m_trackInfoTitle);
        outState.putString("TrackInfoAlbum", m_trackInfoAlbum);
        outState.putString("TrackInfoArtist", m_trackInfoArtist);
        outState.putString("TrackInfoYear", m_trackInfoYear);
        outState.putString("TrackInfoShoutcast", m_trackInfoShoutcast);
        outState.putString("TrackInfoDescription", m_trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", m_startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", m_needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", m_playlistExpandable);
        outState.putString("StatusText", m_statusText);
    }

    /**
     * Teardown order: save the playlist unless the manager is already saving or expanding, cancel
     * the cache sync and unbind audio. Then detach the cache from the adapter before unbinding it,
     * ask the cache service to save, unregister all receivers, drop cached views and stop the
     * spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (m_playlistExpandable && ! Podcast28109_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (m_cacheSyncTask != null) {
            m_cacheSyncTask.cancel(true);
            m_cacheSyncTask = null;
        }

        if (m_audioBound || m_audioBindRequested) {
            unbindService(m_audioConnection);
            m_audioBound = false;
            m_audioBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        if (adapter != null) {
            adapter.setDataSource(null);
        }

        AudioCacheService.startSaveCache(this, m_cacheService);
        if (m_cacheServiceBound || m_cacheServiceStarted) {

            unbindService(m_cacheConnection);
            m_cacheServiceBound = false;
            m_cacheServiceStarted = false;
            m_cacheService = null;
        }

        if (m_cacheReceiver != null) {
            m_localBroadcastManager.unregisterReceiver(m_cacheReceiver);
            m_cacheReceiver = null;
        }

        if (m_audioServiceReceiver != null) {
            m_localBroadcastManager.unregisterReceiver(m_audioServiceReceiver);
            m_audioServiceReceiver = null;
        }

        if (m_ringtoneReceiver != null) {
            m_localBroadcastManager.unregisterReceiver(m_ringtoneReceiver);
            m_ringtoneReceiver = null;
        }

        if (m_playlistReceiver != null) {
            m_localBroadcastManager.unregisterReceiver(m_playlistReceiver);
            m_playlistReceiver = null;
        }

        m_trackTitleView = null;
        m_seekBar = null;
        stopRefreshSpinner();

    }

    /**
     * Wraps the play intent in a service PendingIntent. Callers pass a fresh RequestCodes.next(),
     * because PendingIntents that differ only in extras count as the same one. Distinct request
     * codes keep each track's index and title.
     */
    static PendingIntent buildPlayPendingIntent(
            Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(
                context,
                requestCode,
                buildPlayIntent(context, playlist, trackIndex, title),
                0);
    }

    /**
     * Play intent for AudioService: track index, player type 2, the playlist id when one is given,
     * the manager's action prefix and the title when non-empty. It also nests a PendingIntent,
     * with its own request code, for the manager's load intent for the playlist file.
     */
    static private Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_MANAGER_PREFIX", Podcast28109_PlaylistManager.getActionPrefix());
        if (title != null && ! title.isEmpty()) {
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TITLE", title);
        }

        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                context,
                RequestCodes.next(),
                Podcast28109_PlaylistManager.createLoadIntent(context, "Podcast28109_playlist.json"),
                0)
        );
        return intent;
    }

    /**
     * Builds the per-track menu, with the track index as item id and the command as group id. With
     * no playlist or an invalid index, nothing is added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int episodeId) {
        AudioItem item;

        if (m_playlist == null || ! m_playlist.isValidIndex(episodeId)) {
            return;
        }

        item = m_playlist.getItem(episodeId);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Cache-dependent entries are added only while the cache service is bound. Track info and,
        // when enabled, Share are added after this block either way.
        if (m_cacheService != null) {
            boolean canDownload;
            boolean canStream;
            boolean isDownloading;
            boolean isCurrentTrack;

            // isQueued here means remote, not a local file and not yet cached. Such tracks get
            // download, cancel and stream entries based on their cache state.
            boolean isQueued = item != null && item.isRemote() && ! item.isLocalFile() && ! m_cacheService.isCached(item.uri);

            if (isQueued) {
                if (s_downloadOptionsEnabled) {
                    CacheItem.CacheState downloadState = m_cacheService.getStatus(item.uri);
                    // Download entries need s_downloadOptionsEnabled and a state other than
                    // queued, downloading, downloaded or playing. Download and play is also left
                    // out while the track is streaming.
                    canDownload = downloadState != CacheItem.CacheState.QUEUED &&
                            downloadState != CacheItem.CacheState.DOWNLOADING &&
                            downloadState != CacheItem.CacheState.DOWNLOADED &&
                            downloadState != CacheItem.CacheState.PLAYING;
                    if (canDownload) {
                        if (m_cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(CONTEXT_MENU_GROUP_TRACK_DOWNLOAD_PLAY, episodeId, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(CONTEXT_MENU_GROUP_TRACK_DOWNLOAD, episodeId, 0,
                                R.string.audio_context_menu_download);
                    }
                }

                isDownloading = m_cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
                if (isDownloading) {
                    menu.add(CONTEXT_MENU_GROUP_TRACK_CANCEL_DOWNLOAD, episodeId, 0,
                            R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheState streamState = m_cacheService.getStatus(item.uri);
                canStream = streamState != CacheItem.CacheState.STREAMING &&
                        streamState != CacheItem.CacheState.DOWNLOADING &&
                        streamState != CacheItem.CacheState.DOWNLOADED &&
                        streamState != CacheItem.CacheState.PLAYING;
                if (canStream) {
                    menu.add(CONTEXT_MENU_GROUP_TRACK_STREAM, episodeId, 0,
                            R.string.audio_context_menu_stream);
                }

                // A track is current when the service holds this playlist and this index is its
                // current one. Stop, and rewind when the position is above 0, follow a playing or
                // paused service. Any other track gets rewind when the cache holds saved progress
                // above 0.
                isCurrentTrack = m_audioService != null && m_playlist.isSamePlaylist(m_audioService.getPlaylist()) &&
                        m_playlist.isCurrentIndex(episodeId);

                if (isCurrentTrack && m_audioService.isPlaying()) {
                    menu.add(CONTEXT_MENU_GROUP_TRACK_PAUSE, episodeId, 0,
                            R.string.audio_context_menu_pause);
                }

                if (isCurrentTrack && (m_audioService.isPlaying() || m_audioService.isPaused())) {
                    menu.add(CONTEXT_MENU_GROUP_TRACK_STOP, episodeId, 0,
                            R.string.audio_context_menu_stop);
                    if (m_audioService != null && m_audioService.getPosition() > 0) {
                        menu.add(CONTEXT_MENU_GROUP_TRACK_REWIND, episodeId, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (m_cacheService.getProgress(item.uri) > 0) {
                    menu.add(CONTEXT_MENU_GROUP_TRACK_REWIND, episodeId, 0,
                            R.string.audio_context_menu_rewind);
                }
            } else {
                isCurrentTrack = m_audioService != null && m_playlist.isSamePlaylist(m_audioService.getPlaylist()) &&
                        m_playlist.isCurrentIndex(episodeId);
                // Cached or local tracks use the playlist's stored playback state. Example: a
                // cached track that is not current but has saved progress gets Play, Rewind and
                // Delete, then Track info.
                AudioService.PlaybackState playbackState = m_playlist.playbackState;

                if (! isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(CONTEXT_MENU_GROUP_TRACK_PLAY, episodeId, 0,
                            R.string.audio_context_menu_play);
                }

                if (isCurrentTrack) {
                    if (playbackState == AudioService.PlaybackState.Playing ||
                            playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(CONTEXT_MENU_GROUP_TRACK_PAUSE, episodeId, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(CONTEXT_MENU_GROUP_TRACK_STOP, episodeId, 0,
                                R.string.audio_context_menu_stop);
                    }
                    if (m_audioService != null && m_audioService.getPosition() > 0) {
                        menu.add(CONTEXT_MENU_GROUP_TRACK_REWIND, episodeId, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (m_cacheService.getProgress(item.uri) > 0) {
                    menu.add(CONTEXT_MENU_GROUP_TRACK_REWIND, episodeId, 0,
                            R.string.audio_context_menu_rewind);
                }

                if (item != null && m_cacheService.isCached(item.uri)) {
                    menu.add(CONTEXT_MENU_GROUP_TRACK_DELETE, episodeId, 0,
                            R.string.audio_context_menu_delete);
                }
            }
        }

        menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, episodeId, 0, R.string.audio_context_menu_track_info);
        if (m_canShareTrack) {
            menu.add(CONTEXT_MENU_GROUP_TRACK_SHARE, episodeId, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * The group id picks the command and the item id is the track index. Id -1 and unknown groups
     * go to the base class, and handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int episodeId = item.getItemId();

        if (episodeId == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        boolean isCurrentPlaylist;
        boolean isCurrentTrack;
        int requestCode;

        int command = item.getGroupId();

        switch (command) {
            case CONTEXT_MENU_GROUP_TRACK_DOWNLOAD: {
                if (m_playlist != null) {
                    AudioItem audioItem = m_playlist.getItem(episodeId);
                    if (audioItem != null) {
                        // Only remote, non-live tracks are downloaded. While the cache is unbound,
                        // the request goes out as a DOWNLOAD intent with AUTOPLAY false.
                        if (audioItem.isRemote()) {
                            if (! audioItem.trackType.isLiveStream()) {
                                if (m_cacheService != null) {
                                    m_cacheService.downloadFile(audioItem.uri, false);
                                } else {
                                    intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_TRACK_DOWNLOAD_PLAY: {
                if (m_playlist != null) {
                    AudioItem audioItem = m_playlist.getItem(episodeId);
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (! audioItem.trackType.isLiveStream()) {
                                // Download and play attaches a play PendingIntent with a fresh
                                // request code. It is given to startDownload, or sent as
                                // AUTOPLAY_INTENT while the cache is unbound.
                                requestCode = RequestCodes.next();

                                PendingIntent intent2 = buildPlayPendingIntent(this, m_playlist, episodeId, audioItem.title, requestCode);
                                if (intent2 != null) {
                                    if (m_cacheService != null) {
                                        m_cacheService.startDownload(audioItem.uri,
                                                false, true, intent2);
                                    } else {
                                        intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", true);
                                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY_INTENT", intent2);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_TRACK_PLAY:
            case CONTEXT_MENU_GROUP_TRACK_STREAM: {
                // Play and Stream share playTrack, where the saved progress decides the start
                // point.
                playTrack(episodeId);

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }
            case CONTEXT_MENU_GROUP_TRACK_PAUSE: {
                if (m_audioService != null && m_playlist != null) {
                    boolean isCurrent = m_playlist.isSamePlaylist(m_audioService.getPlaylist());
                    isCurrentTrack = isCurrent && m_playlist.isCurrentIndex(episodeId);

                    // Pause acts only on the service's current track of this same playlist, and so
                    // does Stop below.
                    if (isCurrentTrack) {
                        m_audioService.playerType = 2;
                        m_audioService.setActive(true);
                        Intent intentPause = new Intent(m_audioService.getPauseAction(), null, this, m_audioService.getClass());
                        startService(intentPause);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_TRACK_STOP: {
                if (m_audioService != null && m_playlist != null) {
                    boolean isCurrent = m_playlist.isSamePlaylist(m_audioService.getPlaylist());
                    isCurrentTrack = isCurrent && m_playlist.isCurrentIndex(episodeId);

                    if (isCurrentTrack) {
                        m_audioService.playerType = 2;
                        m_audioService.setActive(true);
                        Intent intentStop = new Intent(m_audioService.getStopAction(), null, this, m_audioService.getClass());
                        startService(intentStop);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_TRACK_CANCEL_DOWNLOAD: {
                if (m_playlist != null && m_cacheService != null) {
                    AudioItem audioItem = m_playlist.getItem(episodeId);
                    if (audioItem != null) {
                        m_cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }
            case CONTEXT_MENU_GROUP_TRACK_REWIND: {
                if (m_audioService != null && m_playlist != null) {
                    isCurrentPlaylist = (m_playlist.isSamePlaylist(m_audioService.getPlaylist()));
                    isCurrentTrack = isCurrentPlaylist && m_playlist.isCurrentIndex(episodeId);
                    boolean refresh = false;

                    // Rewind on the current track seeks the service to 0 and clears the saved
                    // progress. On any other track, only the saved progress is cleared, and only
                    // while the cache is bound. The list redraws when something changed.
                    if (isCurrentTrack) {
                        // Reset the playing track and its saved progress.
                        m_audioService.playerType = 2;
                        m_audioService.setActive(true);
                        m_audioService.seekTo(0);

                        if (m_cacheService != null) {
                            m_cacheService.setProgress(
                                    m_playlist.getUri(episodeId), 0);
                        }

                        refresh = true;
                    } else {
                        if (m_cacheService != null) {
                            m_cacheService.setProgress(m_playlist.getUri(episodeId), 0);
                            refresh = true;
                        }
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_TRACK_DELETE: {
                if (m_playlist != null) {
                    AudioItem audioItem = m_playlist.getItem(episodeId);
                    if (audioItem != null) {
                        if (m_cacheService != null) {
                            m_cacheService.deleteFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_TRACK_SET_RINGTONE: {
                // Set-as-sound first needs write-settings access; when it is missing,
                // requestWriteSettingsThenSet asks for it. setSoundWithPermission then handles the
                // storage permission and the actual set.
                if (m_ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_PERMISSION_SET_RINGTONE, episodeId);
                    } else {
                        requestWriteSettingsThenSet(
                                REQUEST_CODE_PERMISSION_SET_RINGTONE, episodeId);
                    }
                }
                break;

            }
            case CONTEXT_MENU_GROUP_TRACK_SET_NOTIFICATION: {
                if (m_notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_PERMISSION_SET_NOTIFICATION, episodeId);
                    } else {
                        requestWriteSettingsThenSet(
                                REQUEST_CODE_PERMISSION_SET_NOTIFICATION, episodeId);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_TRACK_SET_ALARM_SOUND: {
                if (m_alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_PERMISSION_SET_ALARM, episodeId);
                    } else {
                        requestWriteSettingsThenSet(
                                REQUEST_CODE_PERMISSION_SET_ALARM, episodeId);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_TRACK_SHARE: {
                if (m_canShareTrack) {
                    intent = null;

                    if (m_playlist != null) {
                        AudioItem audioItem = m_playlist.getItem(episodeId);

                        if (audioItem != null) {
                            // The share text comes from describeTrack, and an empty result falls
                            // back to the app name.
                            String trackDescription = describeTrack(audioItem);

                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to,
                                        ResourceLookup.getAppName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_TRACK_INFO: {
                if (m_playlist != null) {
                    AudioItem audioItem = m_playlist.getItem(episodeId);
                    if (audioItem != null) {
                        // Info only records the item and shows the progress dialog;
                        // onPrepareDialog starts the actual fetch.
                        m_gatheringTrackInfo = audioItem;
                        showDialog(DIALOG_GATHERING_TRACK_INFO);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;

    }

    /**
     * Builds "title (album, artist, date) uri", leaving out absent parts, and wraps it in
     * listening_to. Example: title Ep 1, artist Host, no album or date and uri ep1.mp3 give "Ep 1
     * (Host) ep1.mp3". Without a title only the uri is used, and a null item gives listening_to
     * with empty text.
     */
    private String describeTrack(AudioItem audioItem) {
        String metadata = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String releaseDate = audioItem.date;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasReleaseDate = releaseDate != null && releaseDate.length() > 0;

                if (hasAlbum || hasArtist || hasReleaseDate) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasReleaseDate) {
                            // The date string is parsed by DateParser and shown by DateUtils as a
                            // date with an abbreviated month.
                            Date date = DateParser.parse(releaseDate);
                            title += ", " + DateUtils.formatDateTime(
                                    this,
                                    date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasReleaseDate) {
                            Date date = DateParser.parse(releaseDate);
                            title += ", " + DateUtils.formatDateTime(
                                    this,
                                    date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasReleaseDate) {
                        Date date = DateParser.parse(releaseDate);
                        title += DateUtils.formatDateTime(
                                this,
                                date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_MONTH);
                    }

                    title += ")";
                }

                if (title.length() > 0) {
                    metadata += title + " ";
                }

                metadata += audioItem.uri;
            } else {
                String filename = audioItem.uri;

                if (filename != null && filename.length() > 0) {
                    metadata += audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, metadata);
    }

    /**
     * First step when write-settings access is missing: remember the request, explain why, and on
     * OK open the system screen for this package with REQUESTING_WRITE_SETTINGS, which
     * onActivityResult picks up. The negative button or a cancel drops the request.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        m_permissionType = requestCode;
        m_permissionTrack = trackIndex;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.welmebex.Anasheed_Mishari_Alafasy"));
                                startActivityForResult(intent, REQUESTING_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                m_permissionType = -1;
                                m_permissionTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        m_permissionType = -1;
                        m_permissionTrack = -1;
                    }
                });
    }

    /**
     * Publishes m_playlist as the manager's current playlist, then sends SAVE. The static hand-off
     * must come first, because the intent carries only the file name.
     */
    private void savePlaylistFile() {
        Intent intent;

        intent = new Intent(
                "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28109.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast28109_PlaylistManager.class);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", "Podcast28109_playlist.json");
        Podcast28109_PlaylistManager.setCurrentPlaylist(m_playlist);

        startService(intent);
    }

    /**
     * Records the text in m_statusText even when no title view exists, so it still survives a
     * restart.
     */
    private void setTrackTitle(String title) {
        m_statusText = title;
        if (m_trackTitleView == null) {
            m_trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (m_trackTitleView != null) {
            m_trackTitleView.setText(title);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and for ringtones a phone radio; each failure shows a toast. On success, SetRingtoneService
     * gets the item, the playlist folder and the RingtoneManager type. SetRingtoneReceiver listens
     * for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setTrackAsSound(int pos, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (m_playlist != null) {
                AudioItem item;

                if (m_playlist.isValidIndex(pos)) {
                    item = m_playlist.getItem(pos);
                } else {
                    item = null;
                }

                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else {
                    if (! hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.AUDIO_FOLDER", m_playlist.folder);

                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the name of the ringtone type associated with the given integer value.
     *
     * @param audioType The ringtone type, should be one of:<ul>
     *                      <li>{@link RingtoneManager#TYPE_ALARM}</li>
     *                      <li>{@link RingtoneManager#TYPE_NOTIFICATION}</li>
     *                      <li>{@link RingtoneManager#TYPE_RINGTONE}</li></ul>
     * @return          Returns the text associated with the given ringtone type.
     */
    private String getSoundTypeName(int audioType) {
        switch (audioType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                // Callers in this class pass only the three RingtoneManager types, so none of
                // their calls reach this branch.
                throw new IllegalArgumentException("Invalid type: " + audioType);
        }
    }

    /**
     * Indicates whether the app can write settings directly (in this case the Android system
     * settings for ringtone).
     *
     * @return Returns <code>true</code> if the app can write settings directly, or <code>false</code>
     * if not.  If the current version of Android is not Marshmallow or higher, this method always
     * returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Indicates whether this device has a phone, like a mobile device does.
     *
     * @return	<code>true</code> if there is a phone, <code>false</code> if not.
     */
    private boolean hasPhoneService() {

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone, so the ringtone is attempted; only
        // PHONE_TYPE_NONE blocks it.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Indicates whether the Android external storage file system is mounted.
     *
     * @return Returns <code>true</code> if the Android external storage file system is mounted, or
     * <code>false</code> if not.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * True when the bound service holds the same playlist as this screen, without checking whether
     * audio is playing. Prev, next and AudioServiceReceiver rely on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return m_audioService != null && m_playlist != null &&
                m_playlist.isSamePlaylist(m_audioService.getPlaylist());
    }

    /**
     * Shows a ProgressBar as the refresh item's action view. Until the item exists, only the
     * request is recorded, for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (m_refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(m_refreshMenuItem, new android.widget.ProgressBar(this));
            m_startProgressWhenActionReady = false;
        } else {
            m_startProgressWhenActionReady = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred spinner request.
     */
    private void stopRefreshSpinner() {
        if (m_refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(m_refreshMenuItem, null);
        }
        m_startProgressWhenActionReady = false;
    }

    /**
     * Sets the current index, then fetches the item through the adapter, so with no adapter or
     * item nothing plays. It hands the playlist to the service, activates it and sends PLAY with
     * the index, adding SEEK_TO when the cache reports progress of 0 or more. If the service is
     * not bound yet, it binds with the same intent and marks the bind as requested so onStop
     * unbinds it.
     */
    private void playTrack(int trackIndex) {
        AudioItem item = null;

        if (m_playlist != null) {
            m_playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null && m_audioService != null) {
            m_audioService.setPlaylist(m_playlist);
            m_audioService.playerType = 2;
            m_audioService.setActive(true);

            Intent intent = new Intent(m_audioService.getPlayAction(), null, this, m_audioService.getClass());
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);

            if (m_cacheService != null) {
                int savedPosition = m_cacheService.getProgress(item.uri);
                if (savedPosition >= 0) {
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", savedPosition);
                }
            }

            startService(intent);

            // Drops the title view reference so the next setTrackTitle looks it up again.
            m_trackTitleView = null;

            if (! m_audioBound) {
                m_audioBindRequested = true;
                bindService(intent, m_audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Background reconciliation of cache entries for this playlist. doInBackground copies the
     * service references into locals on a worker thread and returns whether anything changed.
     * onPostExecute redraws the list on the main thread only in that case.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            final AudioCacheService m_cacheService = Podcast28109.this.m_cacheService;
            Playlist m_playlist = Podcast28109.this.m_playlist;

            if (m_playlist != null && m_cacheService != null) {
                boolean allowUseExternal = StorageUtils.isExternalStorageReadable();

                boolean downloadInBackground = StorageUtils.canDownload();

                if (m_audioService != null) {
                    boolean currentPlaylist = m_playlist.isSamePlaylist(m_audioService.getPlaylist());
                    AudioItem currentAudioItem = currentPlaylist ?
                            m_audioService.getCurrentItem() : AudioItem.empty();

                    int count = m_playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem ai = m_playlist.getItem(i);
                        if (ai != null) {
                            String filename = ai.uri;
                            boolean isCurrentAudio = ai.isSameAs(currentAudioItem);

                            // A kept entry whose file no longer exists, or whose external storage
                            // is unreadable, becomes unkept. An unkept downloaded entry becomes
                            // kept if its file exists, and is reset to NONE otherwise.
                            if (m_cacheService.hasItem(filename)) {
                                CacheItem item = m_cacheService.getCacheItem(filename);
                                if (item.kept) {
                                    boolean externalFileExists =
                                            allowUseExternal &&
                                                    m_cacheService != null &&
                                                    item.fileName != null && item.fileName.length() > 0 &&
                                                    new File(m_cacheService.getFilePath(item.fileName)).exists();

                                    if (!externalFileExists) {
                                        m_cacheService.setItemKept(filename, false);
                                        result = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean externalFileExists =
                                            allowUseExternal &&
                                                    m_cacheService != null &&
                                                    item.fileName != null && item.fileName.length() > 0 &&
                                                    new File(m_cacheService.getFilePath(item.fileName)).exists();

                                    if (externalFileExists) {
                                        m_cacheService.setItemKept(filename, true);
                                    } else {
                                        m_cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState state = item.state;
                                // A queued entry starts downloading when background downloads are
                                // allowed and the track is remote and not live. A PLAYING or
                                // STREAMING entry that is not the service's current track becomes
                                // STOPPED.
                                if (downloadInBackground && state == CacheItem.CacheState.QUEUED) {
                                    if (ai.isRemote() && ! ai.trackType.isLiveStream()) {

                                        m_cacheService.downloadFile(ai.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (! currentPlaylist || ! isCurrentAudio) {
                                        m_cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service. When it is neither playing nor paused, its entry is
                            // left alone.
                            if (currentPlaylist && isCurrentAudio) {
                                CacheItem.CacheState playState;
                                if (m_audioService.isPlaying()) {
                                    if (m_audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (! m_audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                m_cacheService.setStatus(filename, playState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // The audio service is not bound.  Just check the cache status.

                    int count = m_playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem ai = m_playlist.getItem(i);
                        if (ai != null) {
                            String filename = ai.uri;

                            if (m_cacheService.hasItem(filename)) {
                                CacheItem item = m_cacheService.getCacheItem(filename);
                                if (item.kept) {
                                    boolean externalFileExists =
                                            allowUseExternal &&
                                                    m_cacheService != null &&
                                                    item.fileName != null && item.fileName.length() > 0 &&
                                                    new File(m_cacheService.getFilePath(item.fileName)).exists();

                                    if (!externalFileExists) {
                                        m_cacheService.setItemKept(filename, false);
                                        result = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean externalFileExists =
                                            allowUseExternal &&
                                                    m_cacheService != null &&
                                                    item.fileName != null && item.fileName.length() > 0 &&
                                                    new File(m_cacheService.getFilePath(item.fileName)).exists();

                                    if (externalFileExists) {
                                        m_cacheService.setItemKept(filename, true);
                                    } else {
                                        m_cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }

            } else if (m_playlist != null) {
                AudioCacheService cacheService = m_cacheService;
            }

            return result;
        }

        /**
         * Redraws only after an uncancelled run that changed something, and only while the list
         * still exists.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (! isCancelled() && result && trackList != null) {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * On connect, a service whose non-empty playlist is the same playlist keeps its instance, and
     * this screen adopts it; a different non-empty one is left in place; a service with an empty
     * or missing playlist receives m_playlist. A cache sync and any pending autoplay follow. The
     * menu is invalidated on every connect.
     */
    private ServiceConnection m_audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance is taken from the binder's serviceReference.
            m_audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
            m_audioBound = true;

            if (m_playlist != null && m_audioService != null) {
                Playlist currentPlaylist = m_audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // The audio service already has its own playlist.
                    if (m_playlist.isSamePlaylist(currentPlaylist)) {

                        m_playlist = currentPlaylist;
                        m_audioService.playerType = 2;
                        m_audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    m_audioService.setPlaylist(m_playlist);
                    m_audioService.playerType = 2;
                    m_audioService.setActive(true);
                }

                startCacheSync();

                if (m_autoPlayTrack >= 0) {
                    playTrack(m_autoPlayTrack);
                    m_autoPlayTrack = -1;
                    m_playFirstOnLoad = false;

                } else if (m_playFirstOnLoad) {
                    playTrack(0);
                    m_playFirstOnLoad = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; m_audioService keeps its last value.
            m_audioBound = false;
        }
    };

    /**
     * On connect: select audio_cache.dat as the current cache file and merge this screen's cache
     * file into it, and reactivate audio if the service holds this playlist. Then attach the cache
     * as the adapter's data source and start a sync. On disconnect, the adapter loses its data
     * source.
     */
    private ServiceConnection m_cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            m_cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
            m_cacheServiceBound = true;

            m_cacheService.setCurrentFile("audio_cache.dat");
            m_cacheService.loadAndMerge("Podcast28109_cache.dat");

            if (m_audioService != null && m_playlist != null &&
                    m_playlist.isSamePlaylist(m_audioService.getPlaylist())) {
                m_audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setDataSource(m_cacheService);
            }

            startCacheSync();

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            m_cacheServiceBound = false;
            m_cacheSource = null;

            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setDataSource(null);
            }

        }
    };

    /**
     * Cache broadcasts. STATUS_CHANGE redraws the list, DELETED toasts only for a uri in this
     * playlist, and LOADED for either cache file starts a sync and redraws. ERROR toasts a
     * non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (m_playlist != null) {
                        m_playlist.indexOfUri(filename);
                    }
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED".equals(action)) {
                String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (m_playlist != null) {
                        int pos = m_playlist.indexOfUri(filename);
                        if (pos != -1) {
                            Toast.makeText(Podcast28109.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast28109_cache.dat"))) {
                    startCacheSync();

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast28109.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Player broadcasts are ignored unless the service holds this playlist. STATE_CHANGED redraws
     * the list, and POSITION_CHANGED moves the seek bar and time label when the bar exists, with a
     * default position of 0. ERROR puts the message in the title, which also saves it as status
     * text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATE");
                intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition;

                if (m_seekBar != null) {

                    seekPosition = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_POSITION", 0);

                    m_seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * Manager broadcasts. LOADED and EXPANDED both adopt the manager's current playlist with
     * repeat off and the current shuffle order, sync it with the service, refill the list and
     * refresh the menu; LOADED also saves it. NOT_LOADED triggers an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28109.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before m_playlist is replaced, so it compares the service with the
                // playlist shown until now. It is also true when the service has no playlist, and
                // only then is the new playlist handed over below.
                final boolean audioRunning = (m_audioService != null &&
                        (m_audioService.getPlaylist() == null ||
                                m_audioService.getPlaylist().isSamePlaylist(m_playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist playlist = Podcast28109_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    m_playlist = playlist;
                    m_playlist.repeatMode = repeatMode;
                    m_playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(m_playlist);

                    populateTrackList();
                    savePlaylistFile();

                    if (audioRunning) {
                        m_audioService.setPlaylist(m_playlist);
                        m_audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28109.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                final boolean audioRunning = (m_audioService != null &&
                        (m_audioService.getPlaylist() == null ||
                                m_audioService.getPlaylist().isSamePlaylist(m_playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist playlist = Podcast28109_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    m_playlist = playlist;
                    m_playlist.repeatMode = repeatMode;
                    m_playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(m_playlist);

                    populateTrackList();

                    if (audioRunning) {
                        m_audioService.setPlaylist(m_playlist);
                        m_audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when no playlist was available.
                stopRefreshSpinner();
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28109.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28109.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING stops the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
}
