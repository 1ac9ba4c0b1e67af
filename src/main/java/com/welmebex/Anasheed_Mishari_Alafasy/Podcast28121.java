/*
 * Lists podcast episodes in a RecyclerView and controls their playback by sending intents to
 * AudioService, while binding to it and to AudioCacheService for direct calls and state queries.
 * The playlist is either built at once from resource arrays or, when those arrays need expanding,
 * loaded from or expanded into a JSON file by Podcast28121_PlaylistManager; that manager's
 * broadcasts replace the shared playlist field, reconcile it with the service and redraw the list.
 * onStart binds both services and registers four local broadcast receivers, and onStop saves,
 * unbinds and unregisters them, so service references and receivers are only live between those
 * two calls. Each context-menu entry carries an action in its group id and the track index in its
 * item id, and onContextItemSelected dispatches on both. Track details are fetched by a background
 * task behind progress dialog 3, shown in dialog 2, and carried across recreation in the
 * instance-state bundle.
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
 * Acts as the click listener for the transport buttons and as the episode-click and context-menu
 * callbacks of PlaylistAdapter; refreshList passes this activity to the adapter for all three
 * roles.
 */
public class Podcast28121 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuCreator {

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; a key must be spelled the same in
     * both places or that value silently comes back as its default on recreation.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * This key and the next two name entries in the activity's private preferences written by
     * savePlaybackState; only the list index is read back here, by restoreScrollPosition.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD7HTML_KEY = "LastBad7Html";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";

    /**
     * Static, so one value is shared by every instance; onCreateItemContextMenu offers the
     * download and download-and-play entries only while it is true.
     */
    private static boolean downloadOptionsEnabled;
    /**
     * Static checker asked by isParentReachable whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker =
        new AndromoActivity.ParentChecker();

    /**
     * Kept so savePlaybackState can read the first fully visible row and restoreScrollPosition can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * -1 means the app-name resource id has not been looked up yet; onCreate fills it, and the
     * share actions use it for their fallback text.
     */
    int themeId = -1;
    /**
     * Receiver fields are non-null exactly while registered: onStart registers only when a field
     * is null and onStop unregisters and nulls it, so each start registers once.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcasts;
    private int toolbarColor;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; most uses check it for
     * null because binding is asynchronous.
     */
    private AudioService audioService;
    /**
     * Overwritten in onStart from the podcast preferences; the intents built in this class still
     * put 2 as their player type.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set only by cacheConnection and cleared in onStop; while null, download and delete actions
     * fall back to starting the cache service with an intent.
     */
    private AudioCacheService audioCacheService;
    private AdapterDataSource trackSource;
    /**
     * The one playlist shown and played from this screen; it is replaced by playlist-manager
     * broadcasts, by the resource-built list in onCreate, or by the service's own instance when
     * the service already plays the same list.
     */
    private Playlist playlist;
    /**
     * When true, a bound service starts track 0; onCreate resets it to false and it is cleared
     * after each autoplay.
     */
    private boolean autoPlayPending;
    /**
     * cacheBinding is set when bindService is called and cacheBound when the connection arrives;
     * onStop clears both so the next onStart binds again.
     */
    private boolean cacheBinding;
    private boolean cacheBound;
    /**
     * Null whenever the options menu has not been built or the refresh entry was removed;
     * showRefreshing and hideRefreshing touch the entry only when it is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner when it finds this true, and the flag is saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set for expandable
     * playlists and carried across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Wraps buildPlayIntent in a service PendingIntent that the cache service can fire after a
     * download; callers pass a fresh code from RequestCodes.next() because the system matches
     * PendingIntents by request code and intent while ignoring extras, so a reused code with flags
     * 0 would return an earlier intent carrying an earlier track index.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
                                                 int trackIndex, String trackTitle,
                                                 int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, trackTitle);

        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    private static String getAnalyticsEventName() {
        // Lower-cases the activity type and appends a suffix, giving "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Returns true only for a writable mount; a read-only mount reports a different state and
     * counts as unavailable, which setRingtone turns into an error toast.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
     * id, the playlist manager's action prefix, an optional title and a PendingIntent that asks
     * the playlist manager to load the saved JSON file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist,
                                                 int trackIndex, String trackTitle) {
        Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY",
            null,
            context,
            AudioService.class);

        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);

        // A null playlist simply leaves the id extra out; the rest of the intent is still built.
        if (playlist != null) {
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast28121_PlaylistManager.getActionPrefix());

        // Null or empty titles are left out rather than sent as blank text.
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TITLE", trackTitle);
        }

        // install load intent
        Intent loadIntent = Podcast28121_PlaylistManager.createLoadIntent(context, "Podcast28121_playlist.json");
        // A new request code per call keeps each load PendingIntent distinct instead of reusing an
        // earlier one.
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(),
                loadIntent, 0);

        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

        return intent;
    }

    /**
     * Builds share text from an item's fields, reading artist as season and album as episode.
     * Example: title "Ep1", artist "S2", album "E5", a date and uri "u" give "Ep1 (S2, E5, <short
     * date>) u", then wrapped by the listening_to string. With no title only the uri is used, and
     * with neither field the empty string is passed to listening_to.
     */
    private String buildTrackTitle(AudioItem audioItem) {
        String trackTitle = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String season = audioItem.artist;
                String episode = audioItem.album;
                String datePublished = audioItem.date;
                boolean hasSeason = season != null && season.length() > 0;
                boolean hasEpisode = episode != null && episode.length() > 0;
                boolean hasDate = datePublished != null && datePublished.length() > 0;
                Date pubDate;

                // The parenthesised part appears only when at least one of season, episode or date
                // is present; any missing part is skipped together with its separating comma.
                if (hasSeason || hasEpisode || hasDate) {
                    title += " (";

                    if (hasSeason) {
                        title += season;

                        if (hasEpisode) {
                            title += ", " + episode;
                        }

                        if (hasDate) {
                            // The date text is parsed by DateParser and reformatted as an
                            // abbreviated date in the device locale; the same formatting is
                            // repeated in each of the three branches.
                            pubDate = DateParser.parse(datePublished);
                            title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasEpisode) {
                        title += episode;

                        if (hasDate) {
                            pubDate = DateParser.parse(datePublished);
                            title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        pubDate = DateParser.parse(datePublished);
                        title += DateUtils.formatDateTime(this, pubDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title += ")";

                }

                if (title.length() > 0) {
                    title += " ";
                }

                // The uri is appended after a space, so the shared text ends with the episode
                // address.
                trackTitle = title + audioItem.uri;
            } else {
                // Without a title the text is just the uri; if that is also null or empty,
                // trackTitle stays empty.
                String url = audioItem.uri;

                if (url != null && url.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Applies a repeat mode to the bound service and to the local playlist, stores its enum name
     * under REPEAT_MODE in a shared preferences file, and optionally shows a toast. commit writes
     * synchronously, so the value is on disk before the toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.welmebex.Anasheed_Mishari_Alafasy.SoundBoardActivity", 0);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so only the repeat indicator button produces a toast.
        if (message != null && message.length() > 0) {
            if (message == null || message.length() <= 0) {
                return;
            }

            // One Toast is created lazily and reused, so quick repeated taps replace its text
            // instead of queueing several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void requestWriteSettingsPermission(int permissionId, int trackIndex) {
        // The pending code and track index are stored before the dialog so onActivityResult can
        // resume the same request after the settings screen returns.
        permissionRequestCode = permissionId;
        permissionTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user grants this package the ability
                        // to modify system settings; the package uri selects this app's entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.welmebex.Anasheed_Mishari_Alafasy"));
                        // Request code 50 is the value onActivityResult checks to resume the
                        // ringtone flow.
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        // Any button other than OK clears the pending pair to -1, so a later
                        // settings result does nothing.
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dismissing with back or an outside touch clears the pending request the same
                    // way as Cancel.
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            });
    }

    private void requestRingtonePermission(int permissionCode, int trackIndex) {
        // Stores the pending request before showing the rationale, because the OK handler reuses
        // permissionRequestCode as the runtime request code.
        permissionRequestCode = permissionCode;
        permissionTrackIndex = trackIndex;

        String message = getString(R.string.file_save_permission_request);

        showPermissionDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The request code is the ringtone kind 1, 2 or 3, which is what
                        // onRequestPermissionsResult switches on to pick the ringtone type.
                        ActivityCompat.requestPermissions(Podcast28121.this,
                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            permissionRequestCode);

                        break;

                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            });
    }

    // permissionCode: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void setRingtoneWithPermission(int permissionCode, int trackIndex) {
        // Records the pending request first, so both the rationale dialog and
        // onRequestPermissionsResult can find the track index later.
        permissionRequestCode = permissionCode;
        permissionTrackIndex = trackIndex;

        int permissionStatus = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without storage permission the request goes through a rationale dialog when the system
        // asks for one, or straight to the runtime prompt; either path ends in
        // onRequestPermissionsResult with the same code.
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestRingtonePermission(permissionCode, trackIndex);
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    permissionCode);
            }
        } else {
            // With permission already granted, codes 1, 2 and 3 map to the ringtone, notification
            // and alarm types; any other code does nothing.
            switch (permissionCode) {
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

            // The request finished synchronously, so the pending pair is cleared here rather than
            // in a callback.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's JSON playlist, passing an age limit
     * in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast; PlaylistManagerReceiver handles the second by expanding the playlist from
     * resources.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28121.PlaylistManager.action.LOAD", null,
                this, Podcast28121_PlaylistManager.class);

        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", "Podcast28121_playlist.json");
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound and plays a playlist that isSamePlaylist matches;
        // AudioServiceReceiver ignores every broadcast otherwise, and prev/next use it to choose
        // between the service and local index moves.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The write-settings grant exists only from API 23; older versions always count as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Reconciles a newly loaded playlist with what the service is playing, then hands it to the
     * service. If the service has no playlist, the new one is handed over directly. If the service
     * plays a different playlist, the method returns and leaves the service alone. Otherwise the
     * service's current track is located in the new list so playback position and highlight stay
     * on the same episode.
     */
    private void applyServicePlaylist(Playlist playlist) {
        if (audioService == null || playlist == null) {
            return;
        }

        Playlist audioPlaylist = audioService.getPlaylist();

        if (audioPlaylist != null) {
            // Called before the identity comparison below, which relies on Playlist's shared
            // initialisation.
            Playlist.ensureInitialized();

            if (!audioPlaylist.isIdenticalTo(this.playlist)) {
                // A playlist that is not the same list as the service's ends the method here, so
                // the service is not switched to it.
                if (!audioPlaylist.isSamePlaylist(playlist)) {
                    return;
                }

                AudioItem serviceItem;
                int servicePosition = audioPlaylist.getCurrentIndex();

                // Trusts the service's index only when it still points at the service's current
                // item. Example: service index 3 but the list was reordered so item 5 is the
                // playing one; the item lookup returns 5, or the uri lookup if the item lookup
                // finds nothing, and setCurrentIndex(5) follows. If neither search matches, -1
                // fails isValidIndex and the current index is left unchanged.
                if (servicePosition == -1 || !AudioItem.areSame(audioPlaylist.getItem(servicePosition),
                        audioService.getCurrentItem())) {
                    serviceItem = audioService.getCurrentItem();

                    if (serviceItem != null) {
                        servicePosition = playlist.indexOf(serviceItem);

                        if (servicePosition == -1) {
                            servicePosition = playlist.indexOfUri(serviceItem.uri);
                        }
                    } else {
                        servicePosition = -1;
                    }
                }

                if (playlist.isValidIndex(servicePosition)) {
                    playlist.setCurrentIndex(servicePosition);
                }
            }

            // The playback state is copied even when the lists are identical, so the context menu
            // reads the live state from playlist.playbackState.
            playlist.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
    }

    private void startCacheStatusTask() {
        // Each call stores a new task in the field, so onStop can cancel only the most recent one.
        cacheStatusTask = new CacheStatusTask();

        if (cacheStatusTask != null) {
            cacheStatusTask.execute();
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // false, which blocks setting a ringtone.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the which argument; back or
        // an outside touch goes to cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setStatusText(String text) {
        // The text is stored so onSaveInstanceState can keep it; the view is looked up lazily
        // because playTrack and onStop drop the cached reference.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void showRefreshing() {
        // Replaces the refresh action with a spinner. If the menu has not been built yet, the
        // request is remembered and onCreateOptionsMenu starts the spinner.
        if (refreshMenuItem != null) {
            MenuItem item = refreshMenuItem;

            android.support.v4.view.MenuItemCompat.setActionView(item, new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshing() {
        // Clears the spinner when the refresh entry exists and always drops any pending spinner
        // request.
        if (refreshMenuItem != null) {
            MenuItem item = refreshMenuItem;

            android.support.v4.view.MenuItemCompat.setActionView(item, null);
        }

        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        // Asks the playlist manager to write this screen's playlist to its JSON file. The intent
        // carries only the file name; the playlist itself is placed in the manager's static slot
        // with setLoadedPlaylist before the intent is sent.
        Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28121.PlaylistManager.action.SAVE", null,
                this, Podcast28121_PlaylistManager.class);

        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", "Podcast28121_playlist.json");
        Podcast28121_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    private void savePlaybackState() {
        // Does nothing before onCreate has set up the layout manager.
        if (layoutManager == null) {
            return;
        }

        // NO_POSITION, for example when no row is fully visible or the list is empty, is stored as
        // 0 so restoring scrolls to the top.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }

        // Get preferences object for this activity
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // Get editor for the preferences object
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt(LIST_INDEX_KEY, position);

                // Playback state and current index are stored only when a playlist exists; the
                // list position is stored regardless.
                if (playlist != null) {
                    editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                    editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                }

                // Commit the preferences
                editor.commit();
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // Falls back to row 0 when nothing has been saved yet.
            int savedIndex = prefs.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    /**
     * Shows the current playlist, creating the adapter on first use with this activity as its
     * three callbacks, otherwise swapping in the new playlist and cache data source. It then
     * restores the saved scroll position and runs any pending autoplay. Autoplay runs only with a
     * bound service, and only when that service is stopped or is paused on a different playlist,
     * so it does not interrupt this list's own paused track.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, audioCacheService, R.layout.podcast_list_row_podcast28121));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null) {
                    adapter.setDataSource(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // An AutoPlayTrack from the launch intent wins over autoPlayPending and is consumed
            // either way. Example: AutoPlayTrack 4 while the service is paused on this same
            // playlist plays nothing, yet autoPlayTrack still becomes -1.
            if (autoPlayTrack >= 0) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistPlaying)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistPlaying)) {
                    playTrack(0);
                }
            } else {
                // With nothing to autoplay the method ends here, leaving autoPlayPending
                // untouched.
                return;
            }

            autoPlayPending = false;
        }
    }

    private static Playlist.RepeatMode getRepeatModeDefault() {
        // Every loaded or expanded playlist is given this mode, replacing any mode it was saved
        // with.
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getPlaybackMode() {
        // Supplies the shuffle mode given to built and loaded playlists; the local starts as
        // SEQUENTIAL and that value is what is returned.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void playTrack(int trackIndex) {
        // Moves the playlist's current index before anything else, so the index changes even when
        // the method then returns early.
        Playlist targetPlaylist = playlist;

        if (targetPlaylist != null) {
            targetPlaylist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        // Assumes recyclerView was set in onCreate; the item comes from the adapter rather than
        // from the playlist.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(trackIndex);
        }

        if (audioItem == null || audioService == null) {
            return;
        }

        // The service is given this playlist and marked active before the play intent goes out.
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);

        Intent intent = new Intent(audioService.getPlayAction(),
            null,
            this,
            audioService.getClass());

        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);

        if (audioCacheService != null) {
            // Resumes from the position the cache service saved for this uri; a negative value
            // means none. Example: 90000 adds a SEEK_TO of 90000, starting playback at 1:30.
            int lastPosition = audioCacheService.getProgress(audioItem.uri);

            if (lastPosition >= 0) {
                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", lastPosition);
            }
        }

        startService(intent);
        // Dropping the cached title view makes setStatusText look it up again.
        titleView = null;

        // Binds with the same intent when not yet bound and sets serviceStarted, so onStop unbinds
        // even if the connection never completes.
        if (!serviceBound) {
            serviceStarted = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Checks storage, playlist, index, live-stream and telephony conditions, then asks
     * SetRingtoneService to save the track and register it as ringtone, notification or alarm
     * sound; each failed check shows a long toast instead.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;

            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }

            if (audioItem != null) {
                // Live streams have no fixed file, so they are refused for all three ringtone
                // kinds.
                if (audioItem.trackType.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    // The service receives the item, the playlist's folder and the RingtoneManager
                    // type.
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String ringtoneTypeName(int ringtoneType) {
        int stringId;

        // Only the three RingtoneManager types handled by setRingtone are accepted; anything else
        // throws IllegalArgumentException.
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    /**
     * Rebuilds the playlist from resources through the playlist manager service. A playlist with
     * only name, kind, modes and episode activity is placed in the manager's static slot, and the
     * EXPAND intent carries the resource array ids for files, titles, descriptions and track types
     * plus the file name and a request to save afterwards. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        // Uses the application context for the service intent.
        Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28121.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Podcast28121_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Podcast28121/podcast_playlist_14";
        expander.kind = Playlist.PlaylistKind.MANUAL;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28121_Episode";

        // The local playlist shadows the field; the field changes only when
        // PlaylistManagerReceiver receives the expanded result.
        Playlist playlist = expander.build();

        Podcast28121_PlaylistManager.setLoadedPlaylist(playlist);

        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast28121_track_files);

        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast28121_track_titles);

        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast28121_track_descriptions);

        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast28121_track_types);

        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", "Podcast28121_playlist.json");
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshing();
    }

    private Toast toast = null;
    private int lastPosition = -536870913;
    private int lastDuration = -536870913;
    /**
     * -1 in both fields means no ringtone request is pending; they are set before a permission
     * dialog and cleared when the request ends or is declined.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * serviceBound tracks a live connection; serviceStarted is set when bindService is called, so
     * onStop unbinds even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These three flags gate context-menu groups 1, 2 and 3; when one is false, selecting that
     * entry does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled adds a share entry to each row's context menu; showShareAction keeps the share
     * entry in the toolbar, otherwise it is removed.
     */
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Created during construction on the main thread, so it posts to the main looper; background
     * track-info callbacks reach the UI through it.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none, and it is reset to
     * -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * True while dialog 2 is shown; its OK and cancel handlers clear it, and it is saved in the
     * bundle.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; saved in the bundle, and when present on recreation it
     * makes onCreate request the playlist with an age limit of 0.
     */
    AudioItem pendingItem;
    /**
     * The running track-info task; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewStatus compares stream URLs with this value; volatile makes a write on any thread
     * visible to the main thread.
     */
    volatile String lastBadHtml;
    private String statusText;
    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View infoDialogView;
    /**
     * Scroll offset of the info dialog's ScrollView, saved while the dialog is showing and
     * reapplied after layout in onPrepareDialog.
     */
    int infoScrollY;
    /**
     * Text for dialog 2's sections, filled by applyTrackInfo and saved in the bundle; an empty or
     * null value hides that section.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Each tick sets the current-time view's visibility from timeVisible and then flips the flag;
     * starting from false, the first tick hides the view and the next shows it.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Receives the AudioService instance once binding completes and reconciles playlists. A
     * service with no playlist, or an empty one, is given this screen's playlist; one already
     * playing the same list is adopted, so this screen shows and edits the object the service
     * actually plays. A service playing another playlist is left as it is.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is taken from the binder's serviceReference.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's instance keeps index and playback state in step with
                    // playback; the adapter is switched to it too, so the rows follow the same
                    // object.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Each connection refreshes the cache icons against the current playback state.
                startCacheStatusTask();

                // Autoplay deferred in refreshList because the service was not yet bound happens
                // here: the intent's track first, otherwise track 0 when autoPlayPending is set.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilding the menu lets onPrepareOptionsMenu show or hide the go-to-current-track
            // entry now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Receives the cache service, points it at the shared cache file, merges this screen's own
     * cache file into it, and gives it to the adapter as the source for download and progress
     * icons.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            // Set the current file before merging; onStart repeats these two calls in the same
            // order when the service is already bound.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast28121_cache.dat");

            // Marks the player service active when it is already playing this screen's playlist.
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setDataSource(audioCacheService);
            }

            startCacheStatusTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The adapter loses its data source here, so rows stop showing cache state until the
            // service reconnects.
            trackSource = null;

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setDataSource(null);
            }
        }
    };
    private boolean timeVisible = false;
    /**
     * Moves the seek bar and time text to the service's position, then reposts itself after 1000
     * ms while the service is playing. Once playback stops, or seekBar becomes null as it does in
     * onStop, the loop ends and must be posted again to restart.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // -1 means the service has no position; the bar still receives it, but the
                    // text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * True when the resource arrays need expanding through the playlist manager; it decides
     * whether onCreate, onRestart and onStop load, expand or save the JSON playlist, and it is
     * saved in the bundle.
     */
    private boolean playlistIsExpandable;
    private void setCurrentTimeText(String time) {
        // The view is looked up on first use, so the method works before any other code has found
        // it.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Turns the string into a path with getFilePath and checks that the file exists; a null
     * service or an empty string gives false. CacheStatusTask passes the cache item's file name as
     * the second argument.
     */
    private boolean isFileAvailable(AudioCacheService audioCacheService, String url) {
        if (audioCacheService == null || url == null || url.length() <= 0) {
            return false;
        }

        String filename = audioCacheService.getFilePath(url);
        File file = new File(filename);

        return file.exists();
    }

    /**
     * The most recent cache-status task, cancelled and cleared in onStop.
     */
    private CacheStatusTask cacheStatusTask;

    @Override
    public  void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes back from the write-settings screen. If the grant is now present and a
        // request is pending, setRingtoneWithPermission resumes it and checks storage permission
        // next; otherwise the pending pair is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and indicator buttons by view id; play, pause and stop need a bound
     * service and do nothing without one.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands this playlist to the service and sends the playlist's current index, or 0
            // when no playlist exists.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);

                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next move the service when it plays this playlist; otherwise only
                // the local current index moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    // MANUAL marks the advance as user-driven for the playlist's next().
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast each
                // time. Example: with no playlist the mode reads as OFF, so the first tap chooses
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatModeDefault();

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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu adds every entry with the track position as its item id and the
        // action as its group id.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Group 6 remembers the item and shows progress dialog 3; onPrepareDialog then starts the
        // actual lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }

            return true;
        }

        switch (groupId) {
        case 1:
            // Groups 1 to 3 first need the system write-settings grant, then go through the
            // storage-permission check in setRingtoneWithPermission.
            if (!ringtoneAllowed) {
                break;
            }

            if (canWriteSettings()) {
                setRingtoneWithPermission(1, index);
            } else {
                requestWriteSettingsPermission(1, index);
            }

            break;

        case 2:
            if (!notificationAllowed) {
                break;
            }

            if (canWriteSettings()) {
                setRingtoneWithPermission(2, index);
            } else {
                requestWriteSettingsPermission(2, index);
            }

            break;

        case 3:
            if (!alarmAllowed) {
                break;
            }

            if (canWriteSettings()) {
                setRingtoneWithPermission(3, index);
            } else {
                requestWriteSettingsPermission(3, index);
            }

            break;

        case 4:
            // Group 4 shares the track title text, falling back to the app name, through an
            // ACTION_SEND chooser of plain text.
            if (shareEnabled) {
                String shareText = "";
                Intent shareIntent = null;

                if (playlist != null) {
                    // share item was selected
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        shareText = buildTrackTitle(audioItem);

                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, ResourceLookup.getAppName(this, themeId));
                        }

                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }

            break;

        // Group 11 downloads a remote, non-live track and plays it when finished: the
        // PendingIntent from createPlayPendingIntent goes to the bound cache service, or into a
        // DOWNLOAD intent with AUTOPLAY true when the cache service is not bound.
        case 11:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null) {
                    if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingPlayIntent = createPlayPendingIntent(this, playlist,
                                index, audioItem.title, requestCode);

                        if (pendingPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", true);

                                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY_INTENT",
                                    pendingPlayIntent);

                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }

            break;

        // Group 12 downloads without playing, through the bound service or a DOWNLOAD intent with
        // AUTOPLAY false.
        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null) {
                    if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri, false);
                        }
                    }
                }
            }

            break;

        case 13:
            // Cancelling a download needs the bound cache service; without it this entry does
            // nothing.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }

            break;

        // Groups 14 (stream) and 15 (play) both go through playTrack, which resumes from any saved
        // cache position.
        case 14:
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

        case 15:
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

        case 16:
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index)) {
                audioService.playerType = 2;
                audioService.setActive(true);

                Intent intent = new Intent(audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass());

                startService(intent);
            }

            break;

        case 17:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index)) {
                audioService.playerType = 2;
                audioService.setActive(true);

                Intent intent = new Intent(audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());

                startService(intent);
            }

            break;

        case 18:
            // Rewinding the current track seeks the service to 0 and clears the saved progress;
            // for another track only the saved progress is cleared, which needs the cache service.
            // Rows are redrawn only when something changed.
            if (audioService != null && playlist != null) {
                boolean refreshAdapter = false;

                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                    }

                    refreshAdapter = true;
                } else {
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        refreshAdapter = true;
                    }
                }

                if (refreshAdapter) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            break;

        case 19:
            // Group 19 deletes the cached file, through the bound service or a DELETE intent when
            // it is not bound.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);

                if (audioItem != null) {
                    if (audioCacheService == null) {
                        Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);

                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteFile(audioItem.uri);
                    }
                }
            }

            break;

        default:
            // Unknown groups go to the superclass; every handled group returns true even when its
            // conditions were not met.
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Becomes true when the bundle held a pending track-info item.
        boolean stateRestored = false;

        super.onCreate(savedInstanceState);

        localBroadcasts = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast28121_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when item content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ResourceLookup.getAppNameId(this);
        }

        // Restores track-info text, dialog flags, the status line and the spinner and
        // refresh-entry flags saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7HTML_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            stateRestored = pendingItem != null;
            infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            infoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            infoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            infoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            infoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the launch intent names no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the playlist manager is idle, an expandable playlist is requested from its JSON
        // file, while a non-expandable one is built from the resource arrays at once and shown.
        // When the manager is already busy, only a fresh start computes the expandable flag, and a
        // running expansion shows the spinner.
        if (!Podcast28121_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                R.array.Podcast28121_track_types, R.array.Podcast28121_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;
                // try to load the previous playlist from storage (expanding if > 1 day old)
                long minExpireTime = 86400000L;  // 1 DAY

                // Recreating with the info dialog showing or a lookup pending sets the age limit
                // to 0.
                if (showingTrackInfo || stateRestored) {
                    minExpireTime = 0L;
                }

                requestPlaylistLoad(minExpireTime);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Podcast28121/podcast_playlist_14";
                // addTracks reads the four resource arrays in parallel into the builder.
                expander = expander.addTracks(this, R.array.Podcast28121_track_files,
                    R.array.Podcast28121_track_titles, R.array.Podcast28121_track_descriptions,
                    R.array.Podcast28121_track_types);

                expander.kind = Playlist.PlaylistKind.MANUAL;
                expander.shuffleMode = getPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.activityClassName = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28121_Episode";

                Playlist playlist = expander.build();

                this.playlist = playlist;
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Podcast28121_track_types,
                    R.array.Podcast28121_track_files);

                needRefreshAction = playlistIsExpandable;
            }

            if (Podcast28121_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            // The display rotation is recorded once, at creation.
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Creates the two managed dialogs: 2 shows track info in an inflated layout and 3 is an
        // indeterminate progress dialog for the lookup.
        switch (id) {
        case 2:
            infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = (new AlertDialog.Builder(this))
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(infoDialogView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the info dialog either way clears showingTrackInfo, so it is
                            // not reopened on recreation.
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

        case 3:
            ProgressDialog progressDlg = new ProgressDialog(this);

            progressDlg.setMessage(getString(R.string.getting_track_info));
            progressDlg.setIndeterminate(true);
            progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog stops the task, clears the pending state and
                    // removes the dialog so the next showDialog(3) builds it again; if no task is
                    // running, cancelling does nothing.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });

            dialog = progressDlg;
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // The share entry is kept only when showShareAction is true, shown as an always-visible
        // action with a share icon.
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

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

        // The refresh entry is kept only when needRefreshAction is true; its reference is stored
        // so the spinner can replace it, and a spinner requested earlier starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the banner into the same container that onCreate used.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Callable from a background callback: the pending fields are cleared at once, so cancelling
     * the progress dialog no longer finds a task, and the UI work is posted to the main thread.
     * There the progress dialog is removed, the fields are filled, the scroll offset reset and
     * dialog 2 shown.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(audioItem, metadata);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStatus(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the info fields from the item and optional stream metadata. Without metadata (null, or
     * the object returned by StreamMetadata.empty(), compared with ==) the title is the item's
     * title alone. With metadata the song title follows after a blank line, for example "Radio", a
     * line break, a blank line, then "Track A", and a status block lists online state, listener
     * counts and bitrate. Artist, album and year are always empty, so onPrepareDialog hides those
     * sections.
     */
    private void applyTrackInfo(AudioItem item, StreamMetadata metadata) {
        String title = "";
        String artist = "";
        String album = "";
        String year = "";
        String shoutcast = "";
        String description;

        if (metadata == null || metadata == StreamMetadata.empty()) {
            title = item.title;
        } else {
            String lineSeparator = System.getProperty("line.separator");

            title += item.title;

            if (metadata.getSongTitle().length() > 0) {
                title += lineSeparator;
                title += lineSeparator;
                title += metadata.getSongTitle();
            }

            // A status of 0 is shown as offline and any other value as online.
            shoutcast += (metadata.status != 0) ? getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);

            shoutcast += lineSeparator;
            shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners,
                    metadata.uniqueListeners);

            shoutcast += lineSeparator;
            shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            shoutcast += lineSeparator;
            shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
            shoutcast += lineSeparator;
            shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
        }

        description = item.description;

        infoTitle = title;
        infoAlbum = album;
        infoArtist = artist;
        infoYear = year;
        infoShoutcast = shoutcast;
        infoDescription = description;
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup and drops the service reference so later callbacks see no
        // service; unbinding already happened in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode mode;
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.shuffle_mode_off:
            Playlist.ShuffleMode mode1 = Playlist.ShuffleMode.SEQUENTIAL;
            break;

        case R.id.shuffle_mode_on:
            Playlist.ShuffleMode mode2 = Playlist.ShuffleMode.SHUFFLE;
            break;

        // Repeat options act only when a playlist exists and show no toast, because null is passed
        // as the message.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
                handled = true;
            }

            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                handled = true;
            }

            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                handled = true;
            }

            break;

        case R.id.preferences:
            Intent intent = new Intent(this, PodcastPreferences.class);

            startActivity(intent);
            handled = true;

            break;

        // The do/while(false) block lets break jump to the toast when the service is not playing
        // this list or no track is current; otherwise the episode screen opens at the current
        // index, with the playlist passed through the manager's static slot.
        case R.id.goto_current_track:
            boolean handled2 = false;
            Context context = this;

            do {
                if (playlist != null && audioService != null) {
                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();

                    if (!playlistPlaying || currentTrack == -1) {
                        break;
                    }

                    Intent intent1 = new Intent(context, Podcast28121_Episode.class);

                    intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent1.putExtra("TRACK_INDEX", currentTrack);
                    Podcast28121_PlaylistManager.setLoadedPlaylist(playlist);
                    startActivity(intent1);
                    handled2 = true;
                    break;
                }
            } while (false);

            if (!handled2) {
                Toast.makeText(context, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }

            handled = true;
            break;

        // The scroll position is saved before the expansion replaces the list, so refreshList can
        // restore it.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent2 = new Intent(audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());

                startService(intent2);
            }

            handled = true;
            break;

        // Share text comes from the service's now-playing text and current uri, else from the
        // playlist's current item, else from the app name. Example: now-playing "Ep 3" with uri
        // "u" gives the listening_to text for "Ep 3", a space, then "u"; the no_track placeholder
        // text is never shared.
        case R.id.share:
            String shareText = "";

            if (audioService != null && audioService.hasNowPlaying()) {
                String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();

                if (audioItem != null) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();

                shareText = buildTrackTitle(audioItem);
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, ResourceLookup.getAppName(this, themeId));
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and playback state are written every time the screen leaves the
        // foreground.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For dialog 2, each section's heading, divider and text are shown when its field has text
        // and hidden (GONE) when it is null or empty; the title falls back to the
        // track_has_no_title string.
        if (id == 2) {
            if (showingTrackInfo && infoDialogView != null) {
                TextView titleTextView = (TextView) infoDialogView.findViewById(R.id.title_text);

                if (titleTextView != null) {
                    titleTextView.setText((infoTitle != null && infoTitle.length() > 0) ?
                            infoTitle : getString(R.string.track_has_no_title));
                }

                View artistHead = infoDialogView.findViewById(R.id.artist_heading);
                View artistLine = infoDialogView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) infoDialogView.findViewById(R.id.artist_text);

                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHead != null) {
                        artistHead.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(infoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHead != null) {
                        artistHead.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHead = infoDialogView.findViewById(R.id.album_heading);
                View albumLine = infoDialogView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) infoDialogView.findViewById(R.id.album_text);

                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHead != null) {
                        albumHead.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(infoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHead != null) {
                        albumHead.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHead = infoDialogView.findViewById(R.id.year_heading);
                View yearLine = infoDialogView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) infoDialogView.findViewById(R.id.year_text);

                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHead != null) {
                        yearHead.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(infoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHead != null) {
                        yearHead.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHead = infoDialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                        (TextView)infoDialogView.findViewById(R.id.shoutcast_text);

                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHead != null) {
                        shoutcastHead.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(infoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHead != null) {
                        shoutcastHead.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descHead = infoDialogView.findViewById(R.id.description_heading);
                View descLine = infoDialogView.findViewById(R.id.description_line);
                TextView descTextView = (TextView)infoDialogView.findViewById(R.id.description_text);

                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descHead != null) {
                        descHead.setVisibility(View.VISIBLE);
                    }

                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }

                    if (descTextView != null) {
                        descTextView.setText(infoDescription);
                        descTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollview =
                            (ScrollView)infoDialogView.findViewById(R.id.scrollview);

                        if (scrollview != null) {
                            // Scrolling is posted so it runs after the new description text has
                            // been laid out.
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHead != null) {
                        descHead.setVisibility(View.GONE);
                    }

                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }

                    if (descTextView != null) {
                        descTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // For dialog 3 the lookup starts here, chosen by item type: stream metadata for live
            // streams, asset metadata for packaged files, remote metadata otherwise. With no
            // pending item an error task is posted instead.
            if (pendingItem != null) {
                final AudioItem audioItem = pendingItem;

                // A live stream whose uri equals lastBadHtml is not downloaded again; the dialog
                // shows with empty metadata instead.
                if (audioItem.trackType.isLiveStream()) {
                    boolean needLoad = isNewStatus(audioItem.uri);

                    if (needLoad) {
                        pendingItem = audioItem;

                        StreamMetadataCallback listener = new Podcast28121AudioCallback(this, audioItem);

                        Downloader downloader = new Downloader(listener);
                        pendingTask = downloader;

                        String url = audioItem.uri;

                        downloader.execute(url);
                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = audioItem;

                    TrackInfoCallback listener = new Podcast28121TrackInfoCallback(this, audioItem);

                    // Asset paths are resolved against the playlist folder. Example: folder
                    // "audio" and uri "a.mp3" open "audio/a.mp3"; an empty or null folder leaves
                    // the uri unchanged.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;

                        try {
                            String url = audioItem.uri;
                            String folder = playlist.folder;

                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }

                            task.execute(getAssets().openFd(url));
                        } catch (IOException e) {
                            // An asset that cannot be opened ends the lookup. On a later message
                            // the dialog is swapped for the item's own title and description.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Podcast28121ShowTrackInfoTask(this, audioItem));
                            }
                        }
                    } else {
                        // Remote tracks are looked up by uri through RemoteInfoTask, which reports
                        // back through the same callback.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else {
                // The dialog is removed, with a toast, after this prepare call returns.
                if (mainHandler != null) {
                    mainHandler.post(new Podcast28121TrackInfoErrorTask(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track entry is visible only when the service plays this list and a
        // current index exists, the same test onOptionsItemSelected applies.
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        if (gotoCurrentTrackItem != null) {
            boolean enabled = false;

            if (playlist != null && audioService != null) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();

                if (playlistPlaying && currentTrack != -1) {
                    enabled = true;
                }
            }

            gotoCurrentTrackItem.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone kinds set in setRingtoneWithPermission, and the
        // track index comes from the stored pending request; an empty result array, as from an
        // interrupted request, counts as a denial.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }

            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }

            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending request is cleared whatever the outcome, so a denial simply ends the flow.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to a stopped screen with an expandable playlist, the manager's status decides:
        // EXPANDED expands again and SAVED reloads with a one-day limit; other statuses do
        // nothing.
        if (playlistIsExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Podcast28121_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L /* 1 DAY */);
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
        // Marks that recreation is due to a configuration change; onPause clears the flag.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only when set; onCreate reads a missing entry as null.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }

        outState.putString(LAST_BAD7HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && infoDialogView != null) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY_KEY, infoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, infoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, infoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, infoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, infoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, infoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, infoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    public void onStart() {
        // Binds both services, refreshes the cache files and registers the receivers that onStop
        // removes.
        super.onStart();

        // get selected play mode default
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // serviceStarted is set before bindService, so a bind still pending at onStop is unbound
        // too.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;

            Intent serviceIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.START",
                null,
                this,
                AudioService.class);

            serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;

            Intent cacheServiceIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.START",
                null,
                getApplicationContext(),
                AudioCacheService.class);

            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            startService(cacheServiceIntent);
            bindService(cacheServiceIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast28121_cache.dat");
        }

        // Each receiver is registered with LocalBroadcastManager, so only broadcasts sent inside
        // this app reach it.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED");

            cacheFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null) {
                localBroadcasts.registerReceiver(cacheReceiver, cacheFilter);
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
                localBroadcasts.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcasts.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter =
                new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28121.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28121.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28121.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28121.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcasts.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistIsExpandable) {
            if (!Podcast28121_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinds whenever a bind was requested, even if it never connected, and clears both
        // flags.
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceStarted = false;
        }

        PlaylistAdapter adapter = null;

        adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null) {
            adapter.setDataSource(null);
        }

        // Cache saving is requested while the service reference is still set; the reference is
        // nulled only after unbinding below.
        AudioCacheService.startSaveCache(this, audioCacheService);

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcasts.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            localBroadcasts.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcasts.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcasts.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the views makes the lazy lookups find them again after restart; a null seekBar
        // also ends the progressUpdater loop.
        titleView = null;
        seekBar = null;

        hideRefreshing();
    }

    @Override
    public final void onEpisodeClick(int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast28121_Episode.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        // The episode screen reads the playlist from the manager's static slot; the launch itself
        // is deferred until the interstitial ad step finishes.
        Podcast28121_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
    }

    private boolean isNewStatus(String url) {
        // True for any non-null uri that differs from lastBadHtml; a null uri gives false.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds a row's context menu only for a valid index. Group ids must match
        // onContextItemSelected, and the item id is the row position. Cache and playback entries
        // need the bound cache service; track info is always offered and share only when enabled.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                boolean isCurrent = true;

                // Remote tracks that are neither local files nor cached take this branch; local,
                // asset and cached tracks take the else branch.
                if (item != null && item.isRemote() && !item.isLocalFile() &&
                        !audioCacheService.isCached(item.uri)) {
                    // remote track that has not been downloaded
                    if (downloadOptionsEnabled) {
                        CacheItem.CacheState downloadState = audioCacheService.getStatus(item.uri);
                        // Download entries are offered only while the track is not queued,
                        // downloading, downloaded or playing; download-and-play is also withheld
                        // while it streams.
                        boolean downloadable = downloadState != CacheItem.CacheState.QUEUED &&
                                downloadState != CacheItem.CacheState.DOWNLOADING &&
                                downloadState != CacheItem.CacheState.DOWNLOADED &&
                                downloadState != CacheItem.CacheState.PLAYING;

                        if (downloadable) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean downloading = audioCacheService.getStatus(item.uri) ==
                            CacheItem.CacheState.DOWNLOADING;

                    if (downloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamState = audioCacheService.getStatus(item.uri);
                    // Streaming is offered only while the track is not already streaming,
                    // downloading, downloaded or playing.
                    boolean streamable = streamState != CacheItem.CacheState.STREAMING &&
                            streamState != CacheItem.CacheState.DOWNLOADING &&
                            streamState != CacheItem.CacheState.DOWNLOADED &&
                            streamState != CacheItem.CacheState.PLAYING;

                    if (streamable) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // isCurrent stays true only when the service plays this playlist and this row
                    // is its current index.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) ||
                            !playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }

                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop appears for a playing or paused current track, with rewind when the
                    // service position is past 0; other tracks get rewind only when the cache
                    // holds progress above 0.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) ||
                            !playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }

                    // This branch reads the state copied into the playlist by
                    // applyServicePlaylist, not the service's live state.
                    AudioService.PlaybackState playbackState = playlist.playbackState;

                    // Play is offered for every row except the current track while it plays.
                    if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrent) {
                        if (playbackState == AudioService.PlaybackState.Playing ||
                                playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for tracks the cache reports as cached.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            if (shareEnabled == true) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Returns the activity title string as the analytics screen name.
        return
        getString(R.string.Podcast28121_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return
                "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return
                false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens are read from a string-array resource.
        return getResources().
            getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return
        false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the static checker about reachability with the "material" argument.
        return
        parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color; the previous toolbar color is kept.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void setContentView() {
        // The superclass calls this to install the audio_main layout.
        setContentView(R.layout.
        audio_main);
    }

    /**
     * Handles cache broadcasts: status changes redraw the rows, deletion of one of this list's
     * files shows a toast, reloading either cache file reruns the status task, and errors with a
     * message show a toast.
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
                String url = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");

                if (url != null && url.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(url);
                    }
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");

                if (url != null && url.length() > 0) {
                    // The toast appears only when the deleted uri belongs to this playlist.
                    if (playlist != null && playlist.indexOfUri(url) != -1) {
                        Toast.makeText(Podcast28121.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED".equals(action)) {
                String filename =
                    intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");

                // Only the shared cache file and this screen's own cache file trigger a refresh;
                // loads of other files are ignored.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast28121_cache.dat"))) {
                    // update cache icons
                    startCacheStatusTask();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");

                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast28121.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles player broadcasts only while the service plays this playlist: state changes redraw
     * the rows, position changes move the seek bar and time text, and errors go to the status
     * line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED".equals(action)) {
                String state =
                    intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATE");

                int playerType =
                    intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position =
                        intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR".equals(action)) {
                String message =
                    intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");

                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Handles playlist manager results. A loaded or expanded playlist replaces the field, gets the
     * default repeat and shuffle modes, is reconciled with the service and shown; the loaded one
     * is also saved back. A missing saved playlist triggers an expansion, and an expansion error
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28121.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the
                // previous playlist; a service with no playlist counts as playing it.
                boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode playbackMode = getPlaybackMode();
                Playlist newPlaylist = Podcast28121_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackMode;

                    applyServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    // A service that was playing the previous list is switched to the new instance
                    // even if applyServicePlaylist returned early.
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28121.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode playbackMode = getPlaybackMode();
                Playlist newPlaylist = Podcast28121_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackMode;

                    applyServicePlaylist(playlist);

                    refreshList();

                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner is hidden even when no expanded playlist was available.
                hideRefreshing();
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28121.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28121.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                    intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusString);

                    switch (status) {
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

            if (!"com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with playback, off the main thread. It walks
     * every playlist item, fixes kept and downloaded flags, resumes queued downloads, and marks
     * the playing track; it returns whether any record changed so onPostExecute redraws only once.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        public CacheStatusTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... args) {
            boolean changed = false;
            // Fields are copied to locals once, so later replacement of the fields does not affect
            // this run.
            AudioCacheService audioCacheService = Podcast28121.this.audioCacheService;
            Playlist playlist = Podcast28121.this.playlist;

            if (playlist == null || audioCacheService == null) {
                if (playlist != null) {
                    AudioCacheService service = audioCacheService;
                }

                return false;
            }

            // Storage readability decides whether files can count as available; canDownload
            // decides whether queued downloads are resumed.
            boolean cacheLocation = StorageUtils.isExternalStorageReadable();
            boolean saveLocation = StorageUtils.canDownload();

            if (audioService != null) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                AudioItem playlistItem = null;

                // When the service plays another list, items are compared with AudioItem.empty(),
                // so no row counts as the playing item.
                if (playlistPlaying) {
                    playlistItem = audioService.getCurrentItem();
                } else {
                    playlistItem = AudioItem.empty();
                }

                int count = playlist.size();
                int i = 0;

                // Stops early when cancelled; changes already applied to the cache service remain.
                while (i < count && !isCancelled()) {
                    AudioItem item = playlist.getItem(i);

                    if (item != null) {
                        String url = item.uri;
                        boolean isPlaylistItem = item.isSameAs(playlistItem);

                        if (audioCacheService.hasItem(url)) {
                            // is handled by audio cache
                            CacheItem cacheItem = audioCacheService.getCacheItem(url);

                            // A kept item loses its kept flag when storage is unreadable or its
                            // file is gone.
                            if (cacheItem.kept) {
                                if (!cacheLocation || !isFileAvailable(audioCacheService, cacheItem.fileName)) {
                                    audioCacheService.setItemKept(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (!cacheLocation || !isFileAvailable(audioCacheService, cacheItem.fileName)) {
                                    // downloaded file is missing, so mark as not cached
                                    audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                } else {
                                    audioCacheService.setItemKept(url, true);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued downloads resume only when downloading is possible and the
                            // track is remote and not live.
                            if (saveLocation && cacheState == CacheItem.CacheState.QUEUED) {
                                // resume queued downloads of remote, non-live tracks
                                if (item.isRemote() && !item.trackType.isLiveStream()) {
                                    audioCacheService.downloadFile(item.uri, false);
                                }
                            } else {
                                // PLAYING or STREAMING records for tracks that are not the
                                // service's current item are reset to STOPPED.
                                if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playlistPlaying || !isPlaylistItem) {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while playing, or
                        // PAUSED while paused; a stopped track keeps its record.
                        if (playlistPlaying && isPlaylistItem) {
                            // now playing, so update state
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }

                                changed = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }

                    ++i;
                }
            } else {
                // Without a bound service only the file checks run; playback states are left
                // unchanged.
                int count = playlist.size();
                int i = 0;

                while (i < count && !isCancelled()) {
                    AudioItem item = playlist.getItem(i);

                    if (item != null) {
                        String url = item.uri;

                        if (audioCacheService.hasItem(url)) {
                            // is handled by audio cache
                            CacheItem cacheItem = audioCacheService.getCacheItem(url);

                            if (cacheItem.kept) {
                                if (!cacheLocation || !isFileAvailable(audioCacheService, cacheItem.fileName)) {
                                    audioCacheService.setItemKept(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (!cacheLocation || !isFileAvailable(audioCacheService, cacheItem.fileName)) {
                                    // downloaded file is missing, so mark as not cached
                                    audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                } else {
                                    audioCacheService.setItemKept(url, true);
                                }

                                changed = true;
                            }
                        }
                    }

                    ++i;
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Redraws only when the run finished uncancelled, changed something, and the list view
            // still exists.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
