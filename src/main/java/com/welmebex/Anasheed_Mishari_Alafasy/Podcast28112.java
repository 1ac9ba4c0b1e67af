package com.welmebex.Anasheed_Mishari_Alafasy;

import android.annotation.SuppressLint;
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

import com.welmebex.Anasheed_Mishari_Alafasy.AudioService.PlaybackState;
import com.welmebex.Anasheed_Mishari_Alafasy.CacheItem.CacheState;
import com.welmebex.Anasheed_Mishari_Alafasy.Playlist.PlaylistKind;
import com.welmebex.Anasheed_Mishari_Alafasy.Playlist.RepeatMode;
import com.welmebex.Anasheed_Mishari_Alafasy.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as the click listener for the player buttons, and also as the row click listener and the
 * row context-menu builder that refreshAdapter passes to PlaylistAdapter.
 */
@SuppressWarnings({"WeakerAccess", "PointlessBooleanExpression"})
public class Podcast28112 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuCreator {
    // Intent extra holding a row index to start playing on open; onCreate reads it into
    // autoPlayTrack, with -1 meaning none.
    private static final String PARAM_AUTOPLAY_TRACK = "AutoPlayTrack";
    // Extras shared with AudioService intents; every player-type value this class sends, in extras
    // or on the service field, is 2.
    private static final String EXTRA_TRACK_INDEX = "com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE";
    // Carries the track uri both in requests sent to the cache service and in the cache broadcasts
    // read by AudioCacheServiceReceiver.
    private static final String EXTRA_FROM_URI = "com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI";
    private static final String EXTRA_ERROR_MESSAGE = "com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE";
    // Extra naming the playlist file in every LOAD, SAVE and EXPAND request sent to the playlist
    // manager service.
    private static final String EXTRA_MANAGER_FILENAME = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME";
    // The single playlist file this screen uses; createPlayIntent also names it in the load
    // PendingIntent attached to every play request.
    private static final String PLAYLIST_FILENAME = "Podcast28112_playlist.json";

    @SuppressWarnings("FieldCanBeLocal")
    private AdapterDataSource cacheItems;
    // Bound cache service, set in cacheConnection and nulled in onStop after unbinding. While it
    // is null, download and delete actions fall back to startService intents, and the context menu
    // offers only track info and share.
    private AudioCacheService cacheService;
    // Most recent sync task. Each service connection and each cache LOADED broadcast replaces it
    // without cancelling the earlier one; onStop cancels only the one held here.
    private CacheSyncTask cacheTask;
    // Obtained in onCreate; onStart registers the four receivers with it and onStop unregisters
    // them, each receiver field doubling as a registered flag.
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    // Reused by setRepeatMode, so quick repeated mode changes update one toast instead of queuing
    // several.
    private Toast toast = null;
    private int colorSwatchA = -536870913;
    private int colorSwatchB = -536870913;

    // Static, so one checker serves every instance of this activity; isParentReachable queries it.
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // The list on screen. It is replaced by the manager's playlist on LOADED or EXPANDED
    // broadcasts, and by the service's own instance when onServiceConnected finds both describe
    // the same playlist, so both then share one current index and playback state.
    private Playlist playlist;
    // Whether the track resource arrays must be expanded by the manager. Set in onCreate and kept
    // across recreation through the saved state, it gates saving in onStop and reloading in
    // onRestart.
    private boolean playlistExpandable;
    // Keeps the refresh item in the options menu; onCreateOptionsMenu removes that item when this
    // is false.
    private boolean needsRefresh;
    // Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
    // starts the spinner once the item does, and the flag survives recreation.
    private boolean progressWhenReady;
    // serviceBound is set by the connection callback, serviceStartRequested as soon as bindService
    // is called; the second flag stops onStart and playTrack from binding twice while a connection
    // is pending, and onStop unbinds when either is set.
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private AudioService audioService;
    // The refresh item while the menu shows it, else null; the spinner helpers test it to choose
    // between showing the spinner now and deferring it.
    private MenuItem refreshItem;
    private static boolean downloadMenuEnabled;
    private boolean alarmMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean ringtoneMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareIconEnabled = false;
    // Last error text shown in the title view; saved and restored so the message reappears after
    // recreation.
    private String statusText;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    // One-shot autoplay requests. Whichever of onServiceConnected or refreshAdapter first sees
    // both a playlist and a bound service consumes them and resets them, so a track starts at most
    // once per request.
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    // Builds share text: the title, then a parenthesised list of artist, album and formatted date,
    // then the uri, all wrapped in the listening_to string. Example: title "Intro", artist "Host",
    // no album and a date present give "Intro (Host, <formatted date>) " followed by the uri. With
    // no title the uri alone is used, and a null item passes an empty argument.
    private String buildTrackTitle(AudioItem item) {
        String title = "";

        if (item != null) {
            String itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemPubDate = item.date;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasDate = itemPubDate != null && itemPubDate.length() > 0;

                // The parentheses appear only when at least one of artist, album or date is
                // non-empty; the three branches below differ only in where the separating commas
                // go.
                if (hasArtist || hasAlbum || hasDate) {
                    itemTitle += " (";

                    if (hasArtist) {
                        itemTitle += itemArtist;

                        if (hasAlbum) {
                            itemTitle += ", " + itemAlbum;
                        }

                        if (hasDate) {
                            // The stored date string is parsed, then formatted by DateUtils as an
                            // abbreviated date in the device's locale.
                            Date pubDate = DateParser.parse(itemPubDate);
                            itemTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        itemTitle += itemAlbum;

                        if (hasDate) {
                            Date pubDate = DateParser.parse(itemPubDate);
                            itemTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        Date pubDate = DateParser.parse(itemPubDate);
                        itemTitle += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    itemTitle += ")";
                }

                if (itemTitle.length() > 0) {
                    itemTitle += " ";
                }

                // The uri follows after one space, so shared text ends with the track's uri
                // whenever a title exists.
                title += itemTitle + item.uri;
            } else {
                // Without a title only the uri is used, and only when it is non-empty.
                String filename = item.uri;

                if (filename != null && filename.length() > 0) {
                    title = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    // Opens the episode screen for the tapped row. Negative positions, such as the -1 a list
    // reports for a row that is no longer bound, are ignored. The playlist is published as the
    // manager's current playlist, and the launch is handed to AdLoader.showInterstitial wrapped in
    // an ActivityLaunchAction rather than started directly.
    @Override
    public final void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }

        Intent episodeIntent = new Intent(this, Podcast28112_Episode.class);
        // CLEAR_TOP closes any activities above an existing episode screen in the task instead of
        // stacking another copy on top.
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra(EPISODE_EXTRA_TRACK_INDEX, position);
        Podcast28112_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, episodeIntent));
    }

    // Key read by the episode screen; it is a different key from EXTRA_TRACK_INDEX, which is used
    // in service intents.
    private static final String EPISODE_EXTRA_TRACK_INDEX = "TRACK_INDEX";
    // Refreshed from PodcastPreferences on every onStart.
    private PlayerType playbackMode = PlayerType.STREAM;

    // Wraps createPlayIntent in a service PendingIntent. Callers pass a fresh RequestCodes.next()
    // value because the system treats PendingIntents that differ only in extras as the same one;
    // distinct request codes keep a row's play request from being matched to an existing one
    // carrying another row's extras.
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        Intent playIntent = createPlayIntent(context, playlist, trackIndex, trackTitle);
        int flags = 0;
        return PendingIntent.getService(context, requestCode, playIntent, flags);
    }

    // Builds an explicit PLAY intent for AudioService. It carries the row index, player type 2,
    // the playlist id when a playlist exists, the manager's action prefix and the title when
    // non-empty. It also carries a PendingIntent asking the manager to load PLAYLIST_FILENAME,
    // which gets its own request code from RequestCodes.next().
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent playIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        playIntent.putExtra(EXTRA_PLAYER_TYPE, 2);

        if (playlist != null) {
            playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_ID", playlist.id);
        }

        playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_MANAGER_PREFIX", Podcast28112_PlaylistManager.getActionPrefix());

        if (trackTitle != null && !trackTitle.isEmpty()) {
            playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TITLE", trackTitle);
        }

        Intent loadIntent = Podcast28112_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        int loadRequestCode = RequestCodes.next();
        PendingIntent loadPendingIntent = PendingIntent.getService(context, loadRequestCode, loadIntent, 0);
        playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return playIntent;
    }

    // Audio service binding. On connect it reconciles playlists in one of three ways: if the
    // service holds none, it receives ours; if it holds the same playlist, this activity adopts
    // the service's instance and pushes it into the adapter; if it holds another playlist, nothing
    // is changed. It then starts a cache sync and consumes any pending autoplay request.
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast requires the binder to be a ServiceBinder; the service comes from its
            // reference and may be null, which the checks below tolerate.
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist remotePlaylist = audioService.getPlaylist();

                if (remotePlaylist == null || remotePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(remotePlaylist)) {
                    playlist = remotePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(remotePlaylist);
                    }
                }

                cacheTask = new CacheSyncTask();

                if (cacheTask != null) {
                    cacheTask.execute();
                }

                // An explicit row wins over autoPlayFirst, and both flags are cleared so
                // refreshAdapter does not start the track a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show goto_current_track now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Cache service binding. On connect it selects audio_cache.dat as the current file and merges
    // this screen's Podcast28112_cache.dat into it. It then reactivates the audio service when
    // that service holds our playlist, gives the adapter the cache as its row data source, and
    // starts a sync.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sb.serviceReference.get();
            audioCacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast28112_cache.dat");

            if (audioService != null && playlist != null) {
                Playlist remotePlaylist = audioService.getPlaylist();

                if (playlist.isSamePlaylist(remotePlaylist)) {
                    audioService.setActive(true);
                }
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setDataSource(cacheService);
            }

            cacheTask = new CacheSyncTask();

            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        // On disconnect the adapter loses its data source, so rows stop reading from a service
        // that is gone.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            cacheItems = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setDataSource(null);
            }
        }
    };

    // The same pairing as serviceBound and serviceStartRequested, used for the cache service.
    private boolean audioCacheBound;
    private boolean audioCacheBindRequested;
    // Set true in onRetainCustomNonConfigurationInstance, which runs during a configuration
    // change, and reset in onPause.
    private boolean configChanging;
    // One day in milliseconds, sent as the load max age from onCreate and onRestart.
    private static final long DAY_IN_MILLISECONDS = 86400000L; // 1000 * 60 * 60 * 24 = 1 day

    // Shows a ProgressBar as the refresh item's action view; when the menu has not been built yet,
    // the request is parked in progressWhenReady for onCreateOptionsMenu.
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    // Restores the plain refresh item and clears any parked request, so a later menu build does
    // not restart the spinner.
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        progressWhenReady = false;
    }

    // Returns "podcast_event", the lowercased activity type followed by "_event".
    private static String buildEventName() {
        String activityType = "Podcast";
        String typeName = activityType.toLowerCase();
        return typeName + "" + "_event";
    }

    // Asks the manager service to rebuild the playlist from the four track resource arrays and
    // save the result, then starts the spinner. First it publishes, through setCurrentPlaylist, a
    // fresh playlist with the same id, kind, shuffle and repeat settings as the onCreate path. The
    // outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and PlaylistManagerReceiver stops
    // the spinner for EXPANDED and for an ERROR_EXPANDING status.
    private void expandPlaylist() {
        String expandAction = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28112.PlaylistManager.action.EXPAND";
        Intent expandIntent = new Intent(expandAction, null, getApplicationContext(), Podcast28112_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast28112/podcast_playlist_5";
        expander.kind = PlaylistKind.MANUAL;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = RepeatMode.OFF;
        expander.activityClassName = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28112_Episode";
        Playlist playlist = expander.build();
        Podcast28112_PlaylistManager.setCurrentPlaylist(playlist);
        expandIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28112_track_files);
        expandIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28112_track_titles);
        expandIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28112_track_descriptions);
        expandIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28112_track_types);
        expandIntent.putExtra(EXTRA_MANAGER_FILENAME, PLAYLIST_FILENAME);
        // Expansion requests its own save, so the EXPANDED handler does not call savePlaylist the
        // way the LOADED handler does.
        expandIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    // Creates the adapter on first use; otherwise it swaps in the current playlist and cache
    // service. It then restores the saved scroll row. Pending autoplay starts only when the
    // service is stopped, or paused on a different playlist; if it is playing, or paused on this
    // playlist, the request is dropped so existing playback is not interrupted. Both autoplay
    // flags are cleared either way.
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times: as context, as row click listener and as
            // context-menu creator.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast28112));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);

                // The data source is replaced only while the cache is bound, so a null cache never
                // clears a source set earlier.
                if (cacheService != null) {
                    adapter.setDataSource(cacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }

                autoPlayFirst = false;
            }
        }
    }

    // Preference key for the first fully visible row, written by savePlaybackState and read by
    // restoreScrollPosition.
    private static final String PREF_LAST_POSITION_KEY = "listIndex";

    // Scrolls to the row saved in this activity's private preferences, defaulting to row 0.
    private void restoreScrollPosition() {
        @SuppressWarnings("ConstantConditions") SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int firstVisibleItem = prefs.getInt(PREF_LAST_POSITION_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    private static final String PREF_PLAYER_STATE_KEY = "playerState";
    private static final String PREF_TRACK_INDEX_KEY = "currentTrack";

    // Stores the first fully visible row, plus the playlist's playback state name and current
    // index, in this activity's preferences with a synchronous commit. The layout manager returns
    // -1 when no row is fully visible, for example with an empty list or one row taller than the
    // screen. That -1 is stored as 0, so restoreScrollPosition never scrolls to -1.
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem;
            firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            @SuppressWarnings("ConstantConditions") SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(PREF_LAST_POSITION_KEY, firstVisibleItem);

                    Playlist currentPlaylist = null;

                    if (playlist != null) {
                        currentPlaylist = playlist;
                    }

                    if (currentPlaylist != null) {
                        editor.putString(PREF_PLAYER_STATE_KEY, currentPlaylist.playbackState.name());
                        editor.putInt(PREF_TRACK_INDEX_KEY, currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // Last toolbar colour reported by onToolbarSwatchReady that was not -1.
    private int toolbarColor;
    // Holds the id returned by ResourceLookup.getAppNameId, set in onCreate while the field is
    // still -1, and passed to ResourceLookup.getAppName to build share fallback text.
    int themeColor = -1;

    // Background fetch for the track-info dialog; it is cancelled when that progress dialog is
    // cancelled and in onDestroy, and cleared by prepareTrackInfo.
    TrackInfoTask pendingTask;
    // Item whose details are being fetched. onSaveInstanceState saves it, and a restored non-null
    // value makes onCreate load the playlist with max age 0.
    AudioItem pendingItem;
    // Uri compared by isNewBadHtml; a live stream whose uri equals it is shown without a metadata
    // fetch. It survives recreation through the saved state.
    volatile String lastBadHtml;
    // Scroll offset of the info dialog, captured in onSaveInstanceState while the dialog shows and
    // reapplied by onPrepareDialog after layout.
    int trackInfoScrollY;
    // Text rendered by the info dialog, set by prepareTrackInfo and saved across recreation so a
    // restored dialog shows the same content.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Inflated in onCreateDialog and kept so onPrepareDialog and onSaveInstanceState can reach the
    // dialog's child views.
    private View trackInfoView;
    // True while the info dialog is open; a restored true value stops onCreate from sending the
    // one-day max age to the playlist load.
    boolean trackInfoShowing;

    // Flipped on each blink tick; the time view is made visible when the flag was true before the
    // flip, so the view alternates every tick.
    private boolean titleBlinking = false;
    // Created without a looper argument, so it uses the looper of the thread building the
    // activity, normally the main thread; runnables posted to it run there.
    private final Handler handler = new Handler();

    // Toggles the visibility of the current time text on each tick
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinking) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleBlinking = !titleBlinking;
            }
        }
    });

    // Shows the service position on the seek bar and as text, and reposts itself every second
    // while the service reports playing. A position of -1 is displayed as "0:00". Once playback
    // stops, the loop ends until something posts it again.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        // The time view is looked up lazily; it stays null if the layout has no
                        // R.id.time_current.
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                        }
                    } else {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // A value of -1 means no toolbar colour, so the previous value is kept.
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int backgroundColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28112_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    // Reads the parent activity class names from the activity_000_classes array.
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Delegates to the shared checker with the "material" argument.
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Handles the return from the system write-settings screen. The result code is ignored and
    // canWriteSettings is checked again. If it now passes and a sound request is pending, the
    // chain continues to the storage permission; otherwise the pending request is dropped.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Player buttons. Play hands this playlist to the service and starts its current row, or row 0
    // without a playlist; pause and stop send service actions. Previous and next go through the
    // service only when it holds this playlist; otherwise they just move this playlist's cursor
    // and redraw. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing
    // mode as OFF.
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Local variable; it shadows the autoPlayTrack field, which this button leaves
                    // untouched.
                    int autoPlayTrack = 0;

                    if (playlist != null) {
                        autoPlayTrack = playlist.getCurrentIndex();
                    }

                    playIntent.putExtra(EXTRA_TRACK_INDEX, autoPlayTrack);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 2);
                    startService(playIntent);
                    String eventName = buildEventName();
                    String eventAction = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // isCurrentPlaylistPlaying only checks that the service holds this playlist, so
                // this branch also runs while the service is paused or stopped.
                if (isCurrentPlaylistPlaying()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getPlaybackOrder();
                ShuffleMode newShuffleMode;
                String shuffleToast;

                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = ShuffleMode.SHUFFLE;
                    shuffleToast = getString(R.string.audio_shuffle_is_on);
                } else {
                    newShuffleMode = ShuffleMode.SEQUENTIAL;
                    shuffleToast = getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Example: a playlist in ONE_TRACK moves to ALL_TRACKS with the
                // repeating_all_songs toast; no playlist counts as OFF, so the first tap selects
                // ONE_TRACK.
                RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;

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

    // Context menu group ids: the group picks the action and the item id carries the row. Their
    // values differ from the sound group ids 1 to 4 and 6, so onContextItemSelected can switch on
    // the group alone.
    private static final int CONTEXT_GROUP_DOWNLOAD = 11;
    private static final int CONTEXT_GROUP_ONLY_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_STREAM = 14;
    private static final int CONTEXT_GROUP_PLAY = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_REWIND = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;

    // Builds a row's context menu. With a cache service, a remote item that is neither a local
    // file nor cached gets download, cancel, stream, pause, stop and rewind entries gated by its
    // cache status. Any other item gets play, pause, stop, rewind and delete entries gated by the
    // playlist's playback state. Track info is always added and share only when enabled; nothing
    // is added without a playlist or for an invalid row.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
                    if (downloadMenuEnabled) {
                        String uri = item.uri;
                        CacheState status;
                        // Download entries are hidden while the uri is QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING. Example: a STREAMING item passes this test but
                        // fails hasPlayer below, so it gets "download" without "download and
                        // play".
                        boolean showDownload = cacheService != null
                                && (status = cacheService.getStatus(uri)) != CacheState.QUEUED
                                && status != CacheState.DOWNLOADING
                                && status != CacheState.DOWNLOADED
                                && status != CacheState.PLAYING;

                        if (showDownload) {
                            boolean hasPlayer = cacheService.getStatus(item.uri) != CacheState.STREAMING;

                            if (hasPlayer) {
                                menu.add(CONTEXT_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(CONTEXT_GROUP_ONLY_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String uri = item.uri;
                    boolean cancellable = cacheService != null && cacheService.getStatus(uri) == CacheState.DOWNLOADING;

                    if (cancellable) {
                        menu.add(CONTEXT_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    uri = item.uri;
                    CacheState streamStatus;
                    // Stream is offered unless the item is already STREAMING, DOWNLOADING,
                    // DOWNLOADED or PLAYING; QUEUED items can still be streamed.
                    boolean streamable = cacheService != null
                            && (streamStatus = cacheService.getStatus(uri)) != CacheState.STREAMING
                            && streamStatus != CacheState.DOWNLOADING
                            && streamStatus != CacheState.DOWNLOADED
                            && streamStatus != CacheState.PLAYING;

                    if (streamable) {
                        menu.add(CONTEXT_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }

                    // True only when the service holds this playlist and this row is that
                    // playlist's current index.
                    boolean playThisItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (playThisItem && audioService.isPlaying()) {
                        menu.add(CONTEXT_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Rewind needs a position above zero for the active row, or saved progress
                    // above zero for any other row.
                    if (playThisItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean playThisItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    // Local or cached items use the playlist's stored playback state rather than
                    // asking the service.
                    PlaybackState playbackState = playlist.playbackState;

                    // Play is offered unless this row is the active one and already Playing; pause
                    // is offered while Playing or Preparing, and stop in any state but Stopped.
                    if (!playThisItem || playbackState != PlaybackState.Playing) {
                        menu.add(CONTEXT_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                    }

                    if (playThisItem) {
                        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
                            menu.add(CONTEXT_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (playbackState != PlaybackState.Stopped) {
                            menu.add(CONTEXT_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for items with a cached copy.
                    if (item != null && cacheService.isCached(item.uri)) {
                        menu.add(CONTEXT_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            if (shareMenuEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    // Remember which sound action and row are waiting on the permission dialogs, with -1 meaning
    // nothing is pending; each outcome path resets both.
    int pendingRequestCode = -1;
    int pendingTrackIndex = -1;
    // Request code for the write-settings screen, checked in onActivityResult.
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Sound types passed to SetRingtoneService as RINGTONE_TYPE and mapped to display names by
    // getSoundTypeName.
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    // Runs the action chosen in a row's context menu. The group id picks the action, and each
    // handled group returns true even when a null playlist or service meant nothing was done;
    // unknown groups go to the base class.
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int rowIndex = menuItem.getItemId();

        // The menu item id carries the playlist row; onCreateItemContextMenu adds every entry with the
        // row position as its id.
        if (rowIndex != -1) {
            switch (menuItem.getGroupId()) {
                // Download then play: a play PendingIntent for this row, with a fresh request
                // code, goes to the cache service, either through the bound service or inside a
                // DOWNLOAD intent with AUTOPLAY true. Non-remote items and live streams are
                // skipped.
                case CONTEXT_GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(rowIndex);

                        if (playlistItem != null) {
                            if (playlistItem.isRemote() && !playlistItem.trackType.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                PendingIntent playIntent = createPlayPendingIntent(this, playlist, rowIndex, playlistItem.title, requestCode);

                                if (playIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(playlistItem.uri, false, true, playIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra(EXTRA_FROM_URI, playlistItem.uri);
                                        downloadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(downloadIntent);
                                    }

                                    String eventName = buildEventName();
                                    String eventAction = getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                // Download only: same filters as above, but no play request is attached and
                // AUTOPLAY is false.
                case CONTEXT_GROUP_ONLY_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(rowIndex);

                        if (playlistItem != null) {
                            if (playlistItem.isRemote() && !playlistItem.trackType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(playlistItem.uri, false);
                                } else {
                                    Intent downloadIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(EXTRA_FROM_URI, playlistItem.uri);
                                    downloadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; there is no intent fallback.
                case CONTEXT_GROUP_CANCEL_DOWNLOAD: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem playlistItem = playlist.getItem(rowIndex);

                            if (playlistItem != null) {
                                cacheService.cancelDownload(playlistItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when unbound.
                case CONTEXT_GROUP_DELETE: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(rowIndex);

                        if (playlistItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(playlistItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra(EXTRA_FROM_URI, playlistItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                // Shares buildTrackTitle's text as plain text, falling back to the listening_to
                // string with the app name when the title is empty.
                case CONTEXT_GROUP_SHARE: {
                    Intent shareIntent = null;

                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(rowIndex);

                            if (playlistItem != null) {
                                String title = buildTrackTitle(playlistItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, ResourceLookup.getAppName(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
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
                }
                // Stream and play share one path; playTrack takes the row and any saved progress,
                // and the cache state plays no part here.
                case CONTEXT_GROUP_STREAM:
                case CONTEXT_GROUP_PLAY: {
                    playTrack(rowIndex);
                    String eventName = Podcast28112.buildEventName();
                    String eventAction = getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the row is the active track of the service's
                // playlist; the service is marked active with player type 2 before the action is
                // sent.
                case CONTEXT_GROUP_PAUSE: {
                    if (audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case CONTEXT_GROUP_STOP: {
                    if (audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                // Rewind. For the active track it seeks to 0 and clears saved progress; for
                // another row it only clears saved progress. isCurrentTrack is reused as a
                // "something changed" flag for the redraw. The whole branch needs a bound audio
                // service, even when only saved progress is cleared.
                case CONTEXT_GROUP_REWIND: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex);

                            if (isCurrentTrack) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                audioService.seekTo(0);

                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(rowIndex), 0);
                                }

                                isCurrentTrack = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(rowIndex), 0);
                                isCurrentTrack = true;
                            }

                            if (isCurrentTrack) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }
                // Remembers the item and shows the progress dialog; onPrepareDialog then starts
                // the fetch for pendingItem.
                case CONTEXT_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(rowIndex);

                        if (item != null) {
                            pendingItem = item;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                }
                // Sound actions first need system write-settings access. With it, the storage
                // permission is requested directly; without it, the write-settings prompt runs and
                // onActivityResult continues the chain.
                case CONTEXT_GROUP_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_STORAGE_FOR_RINGTONE, rowIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_STORAGE_FOR_RINGTONE, rowIndex);
                        }
                    }
                    break;
                }
                case CONTEXT_GROUP_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_STORAGE_FOR_NOTIFICATION, rowIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_STORAGE_FOR_NOTIFICATION, rowIndex);
                        }
                    }
                    break;
                }
                case CONTEXT_GROUP_ALARM: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_STORAGE_FOR_ALARM, rowIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_STORAGE_FOR_ALARM, rowIndex);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }

            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    // Sets up the list, restores saved dialog and refresh state, and gets a playlist. When the
    // manager is idle, an expandable playlist is loaded from file; otherwise the playlist is built
    // at once from resource arrays. When the manager is busy, its broadcasts will deliver the
    // playlist and only the flags are set here.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast28112_activity_title);
        // The layout must already be in place after super.onCreate; a layout without R.id.recycler
        // makes the next line throw.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ResourceLookup.getAppNameId(this);
        }

        boolean willLoad = false;

        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean(SAVED_STATE_TRACK_INFO);
            // Restoring the info dialog or an in-flight fetch means the playlist load must not use
            // the one-day max age.
            willLoad = trackInfoShowing;
            lastBadHtml = savedInstanceState.getString(SAVED_STATE_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);

            if (pendingItem != null) {
                willLoad = true;
            }

            trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);

            if (statusText != null) {
                showStatusText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(SAVED_STATE_START_PROGRESS_WHEN_READY);
            needsRefresh = savedInstanceState.getBoolean(SAVED_STATE_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_EXPANDABLE);
        }

        Intent openIntent = getIntent();

        if (openIntent != null) {
            autoPlayTrack = openIntent.getIntExtra(PARAM_AUTOPLAY_TRACK, -1);
            openIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        if (!Podcast28112_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast28112_track_types,
                    R.array.Podcast28112_track_files);

            if (playlistExpandable) {
                needsRefresh = true;
                boolean requestRescan = false;

                if (!trackInfoShowing && !willLoad) {
                    requestRescan = true;
                }

                // Example: a fresh launch sends max age 86400000 ms, while a recreation that
                // restores the info dialog or a pending fetch sends 0.
                loadPlaylist(requestRescan ? DAY_IN_MILLISECONDS : 0);
            } else {
                // No expansion is needed, so the playlist is built synchronously from the four
                // resource arrays, with the same id and settings expandPlaylist uses, and shown
                // immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast28112/podcast_playlist_5";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Podcast28112_track_files,
                        R.array.Podcast28112_track_titles,
                        R.array.Podcast28112_track_descriptions,
                        R.array.Podcast28112_track_types);
                resourceExpander.kind = PlaylistKind.MANUAL;
                resourceExpander.shuffleMode = getPlaybackOrder();
                resourceExpander.repeatMode = RepeatMode.OFF;
                resourceExpander.activityClassName = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28112_Episode";
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // When state was restored, the flags read from the bundle are kept; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast28112_track_types,
                        R.array.Podcast28112_track_files);
                needsRefresh = playlistExpandable;
            }

            // If an expansion is already running, the spinner resumes, and the EXPANDED or ERROR
            // broadcast ends it.
            if (Podcast28112_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the default display's rotation at creation in displayRotation.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    // Managed dialog ids: GET_TRACK_INFO_DIALOG is the progress dialog shown while fetching, and
    // TRACK_INFO_DIALOG shows the result.
    private static final int TRACK_INFO_DIALOG = 2;
    protected static final int GET_TRACK_INFO_DIALOG = 3;

    // Creates the two managed dialogs. Cancelling the progress dialog cancels the fetch, clears
    // pending state and removes the dialog, so the next show rebuilds it and runs onPrepareDialog
    // again; it does nothing when no fetch is set. The info dialog's view is kept in
    // trackInfoView.
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case GET_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }
            case TRACK_INFO_DIALOG: {
                @SuppressLint("InflateParams") LayoutInflater dialogInflater = LayoutInflater.from(this);

                trackInfoView = dialogInflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog clears trackInfoShowing, so the dialog
                                // is not restored after recreation.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    // Shows share as a toolbar action only when shareIconEnabled, and removes it otherwise. Keeps
    // refresh only when needsRefresh, and starts any parked spinner now that the item exists.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareIconEnabled) {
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

        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Cancels a running info fetch and drops the service reference; unbinding has already happened
    // in onStop.
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    // Options menu. rc marks items handled here; any item that leaves it false goes to the base
    // class.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = false;
        Intent callIntent;
        int selected = item.getItemId();

        switch (selected) {
            case R.id.preferences:
                callIntent = new Intent(this, PodcastPreferences.class);
                startActivity(callIntent);
                rc = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    callIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(callIntent);
                }

                rc = true;
                break;
            // Opens the episode screen for the service's current track directly. onEpisodeClick
            // instead goes through AdLoader.showInterstitial.
            case R.id.goto_current_track:
                boolean foundCurrent = false;

                if (playlist != null) {
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        int trackIndex = playlist.getCurrentIndex();

                        if (trackIndex != -1) {
                            Intent episodeIntent = new Intent(this, Podcast28112_Episode.class);
                            episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            episodeIntent.putExtra(EPISODE_EXTRA_TRACK_INDEX, trackIndex);
                            Podcast28112_PlaylistManager.setCurrentPlaylist(playlist);
                            startActivity(episodeIntent);
                            foundCurrent = true;
                        }
                    }
                }

                if (!foundCurrent) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                rc = true;
                break;
            case R.id.refresh:
                // Saving first lets refreshAdapter restore the same scroll row once the expanded
                // playlist arrives.
                savePlaybackState();
                expandPlaylist();
                String eventName = buildEventName();
                String eventAction = getActivityTitleForAnalytics();
                rc = true;
                break;
            // Share prefers the service's now-playing text plus its current item's uri, skipping
            // the text when it equals no_track. Otherwise it uses buildTrackTitle on this
            // playlist's current row. An empty result falls back to listening_to with the app
            // name.
            case R.id.share:
                String title = "";

                // hasNowPlaying gates the service path; without it the playlist's current row is
                // used, and only when it is not -1.
                if (audioService != null && audioService.hasNowPlaying()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (title.length() > 0) {
                            title += " ";
                        }

                        title += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();

                    if (currentTrack != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        title = buildTrackTitle(currentItem);
                    }
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, ResourceLookup.getAppName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                rc = true;
                break;
            case R.id.shuffle_mode_on:
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // Menu changes pass a null message, so setRepeatMode shows no toast.
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    rc = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    rc = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    rc = true;
                }
                break;
        }

        return rc || super.onOptionsItemSelected(item);
    }

    // Persists scroll and playback state each time the activity leaves the foreground.
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    // Bundle keys for dialog, status and refresh state, written in onSaveInstanceState and read in
    // onCreate.
    private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_STATE_BAD_HTML = "LastBad7Html";
    private static final String SAVED_STATE_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String SAVED_STATE_STATUS_TEXT = "StatusText";
    private static final String SAVED_STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SAVED_STATE_REFRESH = "NeedRefreshAction";
    private static final String SAVED_STATE_EXPANDABLE = "PlaylistIsExpandable";

    // Fills or starts the two dialogs each time they are shown. For the info dialog, each
    // section's heading, divider line and text are shown when its value is non-empty and hidden
    // otherwise. For the progress dialog it starts the fetch that matches the item: stream
    // metadata for live streams, asset metadata for bundled files, remote metadata for anything
    // else.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (trackInfoShowing) {
                if (trackInfoView != null) {
                    TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (trackTitleView != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        trackTitleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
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
                                // Scrolling is posted so it runs after the description text has
                                // been laid out; scrolling at once could be limited to the old
                                // content height.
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
            }
        } else if (id == GET_TRACK_INFO_DIALOG) {
            // Held in a final local so the posted runnable below can still read it after
            // pendingItem is cleared.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A live stream whose uri matches lastBadHtml skips the fetch and goes
                    // straight to prepareTrackInfo with empty metadata.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        StreamMetadataCallback callback = new Podcast28112AudioCallback(this, item);
                        Downloader getHtmlTask = new Downloader(callback);
                        pendingTask = getHtmlTask;
                        getHtmlTask.execute(item.uri);
                    } else {
                        prepareTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback callback = new Podcast28112TrackInfoCallback(this, item);

                    // Bundled assets are read through an AssetFileDescriptor; every other
                    // non-stream item goes to RemoteInfoTask with its uri.
                    if (item.isAsset()) {
                        AssetInfoTask getAssetInfoTask = new AssetInfoTask(callback);
                        pendingTask = getAssetInfoTask;
                        AssetFileDescriptor fd;

                        try {
                            String filename = item.uri;
                            String folder = playlist.folder;

                            // Assets sit under the playlist folder when one is set. Example:
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3", while a null or
                            // empty folder opens "a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            fd = getAssets().openFd(filename);
                            getAssetInfoTask.execute(fd);
                        } catch (IOException e) {
                            // An asset that cannot be opened clears pending state and falls back
                            // to the basic info dialog; the swap is posted so it runs after this
                            // prepare call returns.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        prepareTrackInfo(item, StreamMetadata.empty());
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask getRemoteInfoTask = new RemoteInfoTask(callback);
                        pendingTask = getRemoteInfoTask;
                        getRemoteInfoTask.execute(item.uri);
                    }
                }
            } else {
                // With no item there is nothing to fetch, so the progress dialog is removed on a
                // later pass of the main loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }

    // goto_current_track is visible only when the service holds this playlist and that playlist
    // has a current row.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);

        if (gotoCurrentTrack != null) {
            gotoCurrentTrack.setVisible(
                    playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.getCurrentIndex() != -1
            );
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Finishes a storage permission request: when the first result is granted, the remembered row
    // is set as the matching sound type, and a denial does nothing further. The pending fields are
    // reset after every result, including unrelated request codes.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
                }

                break;
            case REQUEST_CODE_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
                }

                break;
            case REQUEST_CODE_STORAGE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, SOUND_TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // On return to an expandable playlist, reads the manager's saved status again: EXPANDED starts
    // a fresh expansion, SAVED a load with the one-day max age, and any other status leaves the
    // current list.
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Podcast28112_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DAY_IN_MILLISECONDS);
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

    // Marks that the activity is being recreated for a configuration change; onPause clears the
    // mark.
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Saves dialog, status and refresh state for onCreate. The info dialog's scroll offset is read
    // from its ScrollView only while the dialog shows; otherwise no offset is stored and onCreate
    // reads 0.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(SAVED_STATE_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVED_STATE_TRACK_INFO, trackInfoShowing);

        if (trackInfoShowing) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(SAVED_STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
                }
            }
        }

        outState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_STATE_START_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(SAVED_STATE_REFRESH, needsRefresh);
        outState.putBoolean(SAVED_STATE_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATE_STATUS_TEXT, statusText);
    }

    // Binds the audio service, and starts then binds the cache service, unless a binding is in
    // place or pending. If the cache is already bound, it reloads the cache files instead. It then
    // registers each local receiver that is not yet registered.
    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound) {
            if (!serviceStartRequested) {
                serviceStartRequested = true;
                Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.START", null, this, AudioService.class);
                intent.putExtra(EXTRA_PLAYER_TYPE, 2);
                // The audio service is bound with BIND_AUTO_CREATE only, so the binding creates
                // it; playTrack and the play button start it with play intents.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!audioCacheBound) {
            if (!audioCacheBindRequested) {
                audioCacheBindRequested = true;
                Intent startIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
                // The cache service is started before binding, so unbinding in onStop does not by
                // itself end it.
                startService(startIntent);
                int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
                bindService(startIntent, cacheConnection, flags);
            }
        } else {
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast28112_cache.dat");
            }
        }

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR");
            // Each filter also lists CATEGORY_DEFAULT; a broadcast with no categories still
            // matches, and so does one that carries DEFAULT.
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28112.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28112.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28112.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    // Undoes what onStart set up. It saves an expandable playlist unless the manager is already
    // saving or expanding, cancels the sync, unbinds both services, unregisters the receivers and
    // clears cached views.
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast28112_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind that was requested but has not connected yet still needs unbindService, hence the
        // check on either flag.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        // The adapter drops its data source before the cache service is unbound and nulled, so
        // rows never read from an unbound service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            adapter.setDataSource(null);
        }

        // Called while cacheService still holds the bound service; it is null if the service never
        // connected.
        AudioCacheService.startSaveCache(this, cacheService);

        if (audioCacheBound || audioCacheBindRequested) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so they are looked up again from the layout after a restart.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Publishes this playlist as the manager's current one, then asks the manager to save it to
    // PLAYLIST_FILENAME; the PLAYLIST_SAVED reply is ignored.
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28112.PlaylistManager.action.SAVE", null, this, Podcast28112_PlaylistManager.class);
        saveIntent.putExtra(EXTRA_MANAGER_FILENAME, PLAYLIST_FILENAME);
        Podcast28112_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // False when the cache service is null or the file name is null or empty.
    private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Reacts to cache broadcasts. Status changes redraw the list, and a deleted uri in this
    // playlist shows a toast. A LOADED broadcast for either cache file this screen uses starts a
    // new sync and redraws, and an error broadcast shows its message.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);

                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);

                if (uri != null && uri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast28112.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");

                if (filename != null) {
                    // Only the two files this screen loads count; LOADED broadcasts for other
                    // cache files are ignored.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast28112_cache.dat")) {
                        cacheTask = new CacheSyncTask();

                        if (cacheTask != null) {
                            cacheTask.execute();
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast28112.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Reconciles each row's cache entry with the files on disk and with the audio service's
    // current track, then redraws when anything changed. It runs on a background thread through
    // AsyncTask and stops early when cancelled.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean anyChanges = false;
            // Read once, so onStop clearing the field does not affect this run.
            AudioCacheService cacheService = Podcast28112.this.cacheService;
            // The playlist is also read once, so a replacement on the main thread during the run
            // does not switch lists.
            Playlist playlist = Podcast28112.this.playlist;

            if (playlist != null && cacheService != null) {
                boolean storageReadable = StorageUtils.isExternalStorageReadable();
                boolean canDownload = StorageUtils.canDownload();

                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist, AudioItem.empty() stands in, so isSameAs matches no
                    // row.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks isCancelled on every row, so the cancel in onStop ends the
                    // scan early.
                    for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = playlist.getItem(i);

                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameAs(currentItem);

                            // Rows without a cache entry are touched only if they are the current
                            // track, further down.
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);

                                // A kept entry whose file is gone, or whose storage cannot be
                                // read, loses its kept mark. A DOWNLOADED entry that is not kept
                                // becomes kept when its file exists and is reset to NONE when it
                                // does not. Example: a DOWNLOADED entry whose file was deleted
                                // becomes NONE, so the row no longer counts as cached.
                                if (cacheItem.kept) {
                                    boolean fileStillExists = storageReadable && cachedFileExists(cacheService, cacheItem.fileName);

                                    if (!fileStillExists) {
                                        cacheService.setItemKept(uri, false);
                                        anyChanges = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean fileStillExists = storageReadable && cachedFileExists(cacheService, cacheItem.fileName);

                                    if (fileStillExists) {
                                        cacheService.setItemKept(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheState.NONE);
                                    }

                                    anyChanges = true;
                                }

                                CacheState cacheItemState = cacheItem.state;

                                // QUEUED downloads are restarted only while StorageUtils allows
                                // downloading, and never for stream items.
                                if (canDownload && cacheItemState == CacheState.QUEUED) {
                                    if (playlistItem.isRemote() && !playlistItem.trackType.isLiveStream()) {
                                        cacheService.downloadFile(playlistItem.uri, false);
                                    }
                                } else if ((cacheItemState == CacheState.PLAYING || cacheItemState == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    cacheService.setStatus(uri, CacheState.STOPPED);
                                    anyChanges = true;
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves the
                            // entry as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    boolean isStream = audioService.isStreaming();
                                    if (isStream) {
                                        cacheService.setStatus(uri, CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheState.PLAYING);
                                    }

                                    anyChanges = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheState.PAUSED);
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; the continue statements
                    // skip rows whose entry needs no change, so anyChanges is set only after an
                    // update.
                    for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = playlist.getItem(i);

                        if (playlistItem != null) {
                            String uri = playlistItem.uri;

                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);

                                if (cacheItem.kept) {
                                    if (storageReadable && cachedFileExists(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }

                                    cacheService.setItemKept(uri, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageReadable && cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setItemKept(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheState.NONE);
                                    }
                                }

                                anyChanges = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            return anyChanges;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws only when the run was not cancelled and changed something.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Installs playlists delivered by the manager service. LOADED and EXPANDED both replace the
    // shown playlist with the manager's current one, reset repeat to OFF, carry over the service's
    // position, refresh the list, and hand the playlist to the service when it held this one or
    // none; only LOADED saves. NOT_LOADED starts an expansion, and an ERROR_EXPANDING status stops
    // the spinner.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28112.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // list shown so far; a service without a playlist counts as current.
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist remotePlaylist = Podcast28112_PlaylistManager.getCurrentPlaylist();

                if (remotePlaylist != null) {
                    playlist = remotePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28112.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist remotePlaylist = Podcast28112_PlaylistManager.getCurrentPlaylist();

                if (remotePlaylist != null) {
                    playlist = remotePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when the manager supplied no playlist.
                stopRefreshAnimation();
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28112.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28112.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Copies the service's position and playback state into a freshly loaded playlist, then
         * makes it the service's playlist. Callers assign the playlist field first, so it equals
         * loadedPlaylist here. When the service's playlist is identical, only the state is copied.
         * When it is not even the same playlist, this returns without touching the service.
         * Example: the service at row 4, whose current item now sits at row 6 of the loaded list,
         * gives row 6.
         */
        private void syncPlaylistWithService(Playlist loadedPlaylist) {
            if (audioService != null && loadedPlaylist != null) {
                Playlist audioPlaylist = audioService.getPlaylist();

                if (audioPlaylist != null) {
                    Playlist.ensureInitialized();

                    if (!audioPlaylist.isIdenticalTo(playlist)) {
                        if (!audioPlaylist.isSamePlaylist(loadedPlaylist)) {
                            return;
                        }

                        int index = audioPlaylist.getCurrentIndex();

                        // The service's own index is used only when it points at the item the
                        // service is playing; otherwise the item is looked up in the loaded list,
                        // first by item and then by uri.
                        if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();

                            if (item != null) {
                                index = loadedPlaylist.indexOf(item);

                                if (index == -1) {
                                    index = loadedPlaylist.indexOfUri(item.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }

                        // An index of -1 or past the end leaves the loaded playlist's own current
                        // row.
                        if (loadedPlaylist.isValidIndex(index)) {
                            loadedPlaylist.setCurrentIndex(index);
                        }
                    }

                    loadedPlaylist.playbackState = audioService.getPlaybackState();
                }

                // Also reached when the service had no playlist, which then receives this one.
                audioService.setPlaylist(loadedPlaylist);
                audioService.playerType = 2;
            }
        }
    }

    // Ignores every broadcast unless the service holds this playlist. State changes redraw the
    // list, position changes move the seek bar and time text, and errors show their message in the
    // title view.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This check comes before the action checks, so even error broadcasts are dropped
            // while the service holds another playlist.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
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
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR".equals(action)) {
                String error_message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (error_message != null) {
                    showStatusText(error_message);
                }
            }
        }
    }

    // Stores the text so onSaveInstanceState can carry it, then shows it in the track title view
    // when the layout has one.
    private void showStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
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

    private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    // Repeat mode is persisted under REPEAT_MODE in this named preferences file rather than in
    // this activity's own preferences.
    private static final String PREFS_SOUNDBOARD_NAME = "com.welmebex.Anasheed_Mishari_Alafasy.SoundBoardActivity";
    private static final String PREF_REPEAT_MODE_KEY = "REPEAT_MODE";

    // Sends a row to SetRingtoneService as the given sound type after checks in this order:
    // external storage mounted, playlist present, valid row, not a live stream, and for ringtones
    // a device with telephony. Each failed check shows its own toast. Example: a notification
    // sound on a device without telephony is still sent, while a ringtone there is refused.
    private void setAsSound(int rowIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem playlistItem = playlist.isValidIndex(rowIndex) ? playlist.getItem(rowIndex) : null;

                if (playlistItem != null) {
                    if (playlistItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || soundType != SOUND_TYPE_RINGTONE) {
                        Intent ringtoneService = new Intent(this, SetRingtoneService.class);
                        ringtoneService.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.AUDIO_ITEM", playlistItem);
                        ringtoneService.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneService.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(ringtoneService);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    // Maps the three sound type constants to display strings; any other value throws
    // IllegalArgumentException, and every caller here passes one of the three.
    private String getSoundTypeName(int soundType) {
        int typeNameId;
        switch (soundType) {
            case SOUND_TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case SOUND_TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case SOUND_TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(typeNameId);
    }

    // Asks the manager service to load PLAYLIST_FILENAME with the given max age in milliseconds.
    // Replies reach PlaylistManagerReceiver: PLAYLIST_LOADED installs the playlist and
    // PLAYLIST_NOT_LOADED starts an expansion.
    private void loadPlaylist(long manualRescanMaxAge) {
        Intent loadIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28112.PlaylistManager.action.LOAD", null, this, Podcast28112_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_MANAGER_FILENAME, PLAYLIST_FILENAME);
        loadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.MAX_AGE_MILLISECS", manualRescanMaxAge);
        startService(loadIntent);
    }

    // Turns fetched metadata into the info dialog. Pending state is cleared at once so a later
    // save does not restart the fetch, and the dialog swap is posted to the main-thread handler.
    // Metadata other than the shared StreamMetadata.empty() instance, compared by reference, adds
    // the song title and listener statistics; otherwise only the item title shows. Example: item
    // "Live" with song "Track" gives "Live", a blank line, then "Track".
    void prepareTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);

                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String br = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + br + br + metadata.getSongTitle() : item.title;
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + br + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + br + getString(R.string.metadata_max_listeners, metadata.maxListeners) + br + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    String description = item.description;
                    trackInfoDescription = description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Applies a repeat mode to the service and the playlist when they exist, persists it with a
    // synchronous commit, and shows the message in the reused toast when it is non-empty.
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences soundboardPrefs = getSharedPreferences(PREFS_SOUNDBOARD_NAME, Context.MODE_PRIVATE);

        if (soundboardPrefs != null) {
            SharedPreferences.Editor editor = soundboardPrefs.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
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
    }

    // Makes a row current and asks the service to play it. The item comes from the adapter, so
    // nothing is sent without an adapter, an item at that row, or a bound service. Saved progress
    // of 0 or more is passed as SEEK_TO. If the service is not bound yet, the same play intent is
    // also used to bind it.
    private void playTrack(int rowIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(rowIndex);
        }

        AudioItem playlistItem;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            playlistItem = (AudioItem) adapter.getItem(rowIndex);
        } else {
            playlistItem = null;
        }

        if (playlistItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra(EXTRA_TRACK_INDEX, rowIndex);

                if (cacheService != null) {
                    int seekPosition = cacheService.getProgress(playlistItem.uri);

                    if (seekPosition >= 0) {
                        playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekPosition);
                    }
                }

                startService(playIntent);
                // Cleared so the title view is looked up again on next use.
                titleView = null;

                if (!serviceBound) {
                    serviceStartRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    // Shows an OK/Cancel dialog; one listener handles both buttons and tells them apart by its
    // which argument.
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Request codes for the storage permission, one per sound type; requestStoragePermission and
    // onRequestPermissionsResult map them back to sound types.
    private static final int REQUEST_CODE_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_CODE_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_CODE_STORAGE_FOR_ALARM = 3;

    // Records the pending action, then acts on the storage permission. When it is granted, the
    // sound is set at once and the pending state cleared. When a rationale is due, a choice dialog
    // comes first; otherwise the system is asked directly, and onRequestPermissionsResult finishes
    // the job.
    private void requestStoragePermission(final int requestCode, final int rowIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = rowIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter, so the code recorded
                                // above is the one sent.
                                ActivityCompat.requestPermissions(Podcast28112.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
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
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_CODE_STORAGE_FOR_RINGTONE:
                    setAsSound(rowIndex, SOUND_TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_STORAGE_FOR_NOTIFICATION:
                    setAsSound(rowIndex, SOUND_TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_STORAGE_FOR_ALARM:
                    setAsSound(rowIndex, SOUND_TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Records the pending action and offers to open the system write-settings screen for this
    // package. OK launches it for a result handled in onActivityResult; Cancel or dismissal drops
    // the pending action.
    private void requestWriteSettingsPermission(final int requestCode, final int rowIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = rowIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        @SuppressLint("InlinedApi") Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.welmebex.Anasheed_Mishari_Alafasy"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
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
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // False for a null uri, so a live stream without a uri shows empty metadata instead of being
    // fetched.
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    // True whenever the service holds this playlist, whether it is playing, paused or stopped.
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private ShuffleMode getPlaybackOrder() {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    // Before VERSION_CODES.M there is no runtime write-settings check, so this passes; from M on,
    // Settings.System.canWrite decides.
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // True only when external storage reports MEDIA_MOUNTED, which means mounted for reading and
    // writing.
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
