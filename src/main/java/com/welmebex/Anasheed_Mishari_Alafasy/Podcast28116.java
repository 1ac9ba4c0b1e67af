/*
 * An Android screen that lists the episodes of one podcast and plays, downloads, shares or sets
 * them as ringtones. In onStart it binds a playback service (AudioService) and a download cache
 * service (AudioCacheService) and registers four local broadcast receivers; onStop undoes all of
 * this and saves the playlist and cache state. The playlist is either built at once from
 * string-array resources or loaded or expanded by Podcast28116_PlaylistManager. That manager hands
 * the result back through a static and announces it by broadcast. Once a service connects,
 * CacheSyncTask brings the cache entries in line with the files on disk and with playback, off the
 * main thread. Each row's context menu encodes the action as the group id and the track index as
 * the item id, and onContextItemSelected dispatches on them.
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

/**
 * The adapter reports row taps through onEpisodeClick and asks this class to fill each row's
 * context menu through onCreateItemContextMenu; toolbar and player buttons arrive through onClick.
 */
public class Podcast28116 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Gates the download entries in onCreateItemContextMenu; it is static, so every instance of
     * this screen shares one value.
     */
    private static boolean downloadEnabled;
    /**
     * One ParentChecker shared by all instances; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioService audioService;
    private TextView trackTitleView;
    private String statusText;
    private AdapterDataSource dataSource;
    private AudioCacheService cacheService;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The most recently started cache sync, kept so onStop can cancel it.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner is requested before the options menu has created refreshItem;
     * onCreateOptionsMenu applies the spinner then. It survives recreation through the saved
     * instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is true for playlists that the manager can
     * expand, so only those can be refreshed by the user.
     */
    private boolean needRefreshAction;
    /**
     * Asks for the first track to be played as soon as both a playlist and the bound service
     * exist; it is cleared after that attempt.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    private int toolbarColor;
    /**
     * Despite its name, onCreate fills this with the id returned by ResourceLookup.getAppNameId,
     * and the share fallbacks pass it to ResourceLookup.getAppName.
     */
    int swatchColor = -1;
    /**
     * The ringtone request code (1 ringtone, 2 notification, 3 alarm) and track held across the
     * permission dialogs and the system write-settings screen; -1 in either field means no request
     * is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int progressCache = -536870913;
    private int durationCache = -536870913;
    private SeekBar seekBar;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean audioServiceBound = false;
    /**
     * On connect it adopts the service's playlist when it is the same one, or hands its own
     * playlist to an idle service. It then starts a cache sync and performs any auto-play that was
     * asked for.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder){
            // The service's binder is a ServiceBinder that holds the service in serviceReference;
            // get() can yield null, which the check below allows for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist playlistCopy = audioService.getPlaylist();
                if (playlistCopy != null && playlistCopy.size() != 0) {
                    // When the service already holds this podcast, its instance replaces the local
                    // one so the current index and playback state agree. If the service holds some
                    // other non-empty playlist, nothing is pushed and that playback goes on.
                    if (playlist.isSamePlaylist(playlistCopy)) {
                        playlist = playlistCopy;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(playlistCopy);
                        }
                    }
                } else {
                    // The service has no playlist, or an empty one, so this screen's list becomes
                    // its playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // The sync runs again now that service state is known, so the current item can be
                // marked PLAYING, STREAMING or PAUSED.
                startCacheSync();
                // autoPlayTrack comes from the "AutoPlayTrack" intent extra. It is reset to -1
                // after use so that a later reconnect does not start it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;

                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so that goto_current_track is shown or hidden according to
            // the newly bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className){
            // Only the flag is cleared here; the audioService reference stays until onDestroy.
            audioServiceBound = false;
        }
    };
    private boolean audioServiceBinding = false;
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * On connect it loads the cache data files, makes the service the adapter's data source for
     * each row's download state, and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder){
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Makes audio_cache.dat the current file and then merges Podcast28116_cache.dat.
            // onStart repeats the same pair when the service is already bound, and a LOADED
            // broadcast naming either file starts another sync.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast28116_cache.dat");
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setDataSource(cacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className){
            cacheBound = false;
            // The adapter drops its data source as well, so rows stop reading from a service that
            // is gone.
            dataSource = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setDataSource(null);
            }
        }
    };
    /**
     * These flags start false: canSetRingtone, canSetNotification and canSetAlarm gate
     * context-menu groups 1 to 3, shareEnabled gates the context-menu share entry, and
     * shareVisible gates the toolbar share item.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean shareEnabled = false;
    private boolean shareVisible = false;
    private boolean blinkVisible = false;
    /**
     * A Handler created without a looper binds to the thread that constructs the activity, the
     * main thread, so the runnables posted to it can touch views.
     */
    private final Handler handler = new Handler();
    /**
     * On every tick it flips the current-time label between visible and invisible; blinkVisible
     * holds the state to apply on the next tick.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run(){
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private TextView currentTimeView;
    private int displayRotation = -1;
    private int autoPlayTrack = -1;
    /**
     * Copies the service position into the seek bar and time label. It posts itself again after
     * 1000 ms only while the service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run(){
            if (audioService != null && seekBar != null) {
                int progressPosition = audioService.getPosition();

                // A position of -1 means the service has none; the bar is still given the -1 and
                // the label shows "0:00".
                if (progressPosition != -1) {
                    seekBar.setProgress(progressPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(progressPosition));
                } else {
                    seekBar.setProgress(progressPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Wraps the play intent as a service PendingIntent. The platform treats intents that differ
     * only in extras as equal, so callers pass a fresh request code (RequestCodes.next()). With a
     * repeated code and flags 0, the existing PendingIntent and its old track extras would be
     * returned.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
                                                 String trackTitle, int requestCode) {
        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }

    /**
     * The intent tells AudioService to play trackIndex with player type 2. It also carries this
     * playlist's id, the manager's action prefix and a PendingIntent that starts the manager's
     * load of Podcast28116_playlist.json.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast28116_PlaylistManager.getActionPrefix());
        // The title extra is added only when it is non-empty, so an empty title leaves the key
        // absent.
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TITLE", trackTitle);
        }

        Intent loadIntent = Podcast28116_PlaylistManager.createLoadIntent(context, "Podcast28116_playlist.json");
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share text as "title (album, artist, date) uri" wrapped in the listening_to
     * string. For example, title "Ep 1" and artist "A" with no album or date give "Ep 1 (A) "
     * followed by the uri. Without a title, only the uri is used, or an empty text when the uri is
     * null or empty.
     */
    private String buildTitle(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String dateText = item.date;
                boolean hasAlbum;
                boolean hasArtist;
                boolean hasDate;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                if (dateText != null && dateText.length() > 0) {
                    hasDate = true;
                } else {
                    hasDate = false;
                }
                // Parentheses are added only when at least one of album, artist or date is
                // present; the parts inside are joined with ", ".
                if (hasAlbum || hasArtist || hasDate) {
                    title = (new StringBuilder()).append(title).append(" (").toString();
                    if (hasAlbum) {
                        title = (new StringBuilder()).append(title).append(album).toString();
                        if (hasArtist) {
                            title = (new StringBuilder()).append(title).append(", ").append(artist).toString();
                        }
                        if (hasDate) {
                            // The date string is parsed by DateParser and formatted by DateUtils
                            // for this context's locale; the same steps appear in each branch that
                            // shows a date.
                            Date date = DateParser.parse(dateText);
                            title = (new StringBuilder()).append(title).append(", ").append(DateUtils.formatDateTime(this, date.getTime(),
                                    0x80010)).toString();
                        }
                    } else
                    if (hasArtist) {
                        title = (new StringBuilder()).append(title).append(artist).toString();
                        if (hasDate) {
                            Date date = DateParser.parse(dateText);
                            title = (new StringBuilder()).append(title).append(", ").append(DateUtils.formatDateTime(this, date.getTime(),
                                    0x80010)).toString();
                        }
                    } else
                    if (hasDate) {
                        Date date = DateParser.parse(dateText);
                        title = (new StringBuilder()).append(title).append(DateUtils.formatDateTime(this, date.getTime(),
                                0x80010)).toString();
                    }
                    title = (new StringBuilder()).append(title).append(")").toString();
                }
                shareText = title;
                if (title.length() > 0) {
                    shareText = (new StringBuilder()).append(title).append(" ").toString();
                }
                shareText = (new StringBuilder()).append(shareText).append(item.uri).toString();
            } else {
                // An item without a title shares just its uri.
                String uri = item.uri;
                shareText = "";
                if (uri != null) {
                    shareText = "";
                    if (uri.length() > 0) {
                        shareText = item.uri;
                    }
                }
            }
        }
        // Whatever was built, including an empty text, is formatted into the listening_to resource
        // string.
        return getString(R.string.listening_to, shareText);
    }

    /**
     * This is the storage-permission step of setting a ringtone. The request code doubles as the
     * permission request code, so onRequestPermissionsResult can map it back to a ringtone type.
     * With permission already granted, codes 1, 2 and 3 become types 1, 2 and 4 at once.
     */
    private void setRingtoneOrRequestPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {

            // The rationale is shown when the platform reports that the user has refused before;
            // the actual request then waits for the OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which){
                                // Both dialog buttons share this listener. -1
                                // (DialogInterface.BUTTON_POSITIVE) asks for the permission with
                                // the stored request code; the negative button and anything else
                                // drop the pending request.
                                switch (which) {
                                    case -1:
                                        ActivityCompat.requestPermissions(Podcast28116.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        return;
                                    case -2:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog){
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        } else {
            // Maps request codes to ringtone types: 1 to 1, 2 to 2, and 3 to 4. Any other code
            // sets nothing but still clears the pending state below.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, 1);
                    break;
                case 2:
                    setRingtone(trackIndex, 2);
                    break;
                case 3:
                    setRingtone(trackIndex, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Podcast28116_playlist.json with a maximum age in
     * milliseconds; onCreate passes 0 or 86,400,000 (one day). The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
     * PlaylistManagerReceiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28116.PlaylistManager.action.LOAD", null,
                this, Podcast28116_PlaylistManager.class);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME",
                "Podcast28116_playlist.json");
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends a track-info fetch. It clears the pending task and item, then posts the dialog work to
     * handler so that it runs on that handler's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run(){
                    // Dialog 3 is removed, not just dismissed, so the next track-info request
                    // creates a fresh progress dialog and goes through onPrepareDialog again.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    // New content starts scrolled to the top; onPrepareDialog applies trackScrollY
                    // to the scroll view.
                    trackScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, stores its enum name under
     * "REPEAT_MODE" and, when msg is non-empty, shows msg. The options-menu items pass null, so
     * they change the mode without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.welmebex.Anasheed_Mishari_Alafasy.SoundBoardActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously and returns whether the write succeeded; the result
                // is not checked.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0 && msg != null && msg.length() > 0) {
            // A single Toast is created lazily and reused, so rapid taps replace its text instead
            // of queueing new toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * item must not be null. Metadata is used only when it is not the shared StreamMetadata.empty()
     * instance, compared by identity. With metadata, the title becomes the item title, two line
     * separators, then the current song title, and the status text lists server status, listeners,
     * peak, max and bitrate on separate lines. Artist, album and year are always blanked here.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            // The platform line separator is used for both the blank line after the title and the
            // breaks between status lines.
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackTitle = (new StringBuilder()).append(item.title).append(newline).append(newline).append(metadata.getSongTitle()).toString();
            } else {
                trackTitle = item.title;
            }
            // A status of 0 shows the offline string, and any other value shows online. The
            // listener counts and bitrate are formatted into their own resource strings.
            shoutcastText = (new StringBuilder()).append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        // The description may be null or empty, and onPrepareDialog then hides the description
        // section.
        trackDescription = item.description;
    }

    /**
     * True while track-info dialog 2 is showing; it is saved across recreation and cleared by the
     * dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * The texts shown in track-info dialog 2. fillTrackInfo sets them, onSaveInstanceState saves
     * them, and onPrepareDialog hides each section whose text is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll offset of the track-info dialog, read from the live view in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog.
     */
    int trackScrollY;
    /**
     * The item whose information is being fetched while progress dialog 3 is shown. It is saved as
     * a Parcelable so that a recreated screen can start the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * A uri compared against in isNewHtml and saved under the key "LastBad7Html"; being volatile,
     * a write made on one thread is seen by the others.
     */
    volatile String lastBadHtml;

    /**
     * Both buttons are wired to okListener, which tells them apart by the which argument;
     * cancelListener covers the back key and taps outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Called from CacheSyncTask off the main thread, with its cache service. False for a null or
     * empty name or a null cache service.
     */
    private static boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null html that differs from lastBadHtml, so with lastBadHtml still null
     * every non-null uri counts as new. For a live stream, onPrepareDialog skips the metadata
     * download when this is false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The write-settings step of setting a ringtone, used when canWriteSettings is false. The
     * positive button opens the system screen that manages write-settings access for this package
     * with request code 50, and onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which){
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse((new StringBuilder()).append("package:").append(
                                "com.welmebex.Anasheed_Mishari_Alafasy").toString()));
                        startActivityForResult(intent, 50);
                        return;
                    case -2:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog){
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Keeps the loaded playlist in step with the one the audio service is playing.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service holds a different playlist object that is not the same playlist
                // as the new one, the method returns before setPlaylist, so the service keeps
                // playing its own list.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when its own item at that index is the
                    // item it reports as current. Otherwise the current item is searched in the
                    // new list, first as an item and then by uri.
                    int curTrack = servicePlaylist.getCurrentIndex();
                    if (curTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(curTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            curTrack = newPlaylist.indexOf(currentItem);
                            if (curTrack == -1) {
                                curTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            curTrack = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(curTrack)) {
                        newPlaylist.setCurrentIndex(curTrack);
                    }
                }
                // The new list takes the service's playback state, which the context menu reads to
                // decide on play, pause and stop entries.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service has no playlist, in which case the new list is handed
            // over without any index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Keeps the text so onSaveInstanceState can restore it; when the layout has no track_title
     * view, the text is only stored.
     */
    private void setStatusText(String status) {
        statusText = status;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Moves the local index, then starts playback through the service when the adapter has the
     * item and the service is bound. With no service, only the index changes. The saved progress
     * from the cache is sent as SEEK_TO, so playback resumes where it stopped, for example at
     * 90,000 ms.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                int progress = cacheService.getProgress(item.uri);
                // A negative progress means there is no saved position, so no seek extra is sent
                // and playback starts from the beginning.
                if (progress >= 0) {
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", progress);
                }
            }

            startService(intent);
            // Forces setStatusText to look the view up again on its next call.
            trackTitleView = null;

            // Binds using the same play intent when no connection exists yet; the binding flag
            // keeps onStart from binding a second time.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid index, a non-live-stream
     * item and, for ringtones (type 1), a phone radio. Each failure shows a toast. On success
     * SetRingtoneService does the work and replies with RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type is refused on a device without a phone; notification
                    // and alarm sounds go ahead.
                    if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the ringtone types 1, 2 and 4. Passing a request code such as 3 instead of its
     * type 4 throws IllegalArgumentException, including from the toast paths in setRingtone.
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
                throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(ringtoneType).toString());
        }

        return getString(label);
    }

    /**
     * Returns "podcast_event".
     */
    private static String getEventName() {
        StringBuilder stringbuilder = (new StringBuilder()).append("Podcast".toLowerCase());
        stringbuilder.append("_event");
        return stringbuilder.toString();
    }

    /**
     * Hands the manager an empty playlist shell through its static, with the same id, kind, repeat
     * mode and episode activity as the one built in onCreate. It then asks the manager to fill it
     * from the four track arrays and save the result to Podcast28116_playlist.json. The spinner
     * shown here is hidden by a PLAYLIST_EXPANDED broadcast or by an ERROR broadcast with status
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28116.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast28116_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.id = "Podcast28116/podcast_playlist_9";
        playlistexpander.kind = Playlist.PlaylistKind.MANUAL;
        playlistexpander.shuffleMode = getShuffleMode();
        playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistexpander.activityClassName = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28116_Episode";

        Podcast28116_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast28116_track_files);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast28116_track_titles);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast28116_track_descriptions);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast28116_track_types);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME",
                "Podcast28116_playlist.json");
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist and data source. It
     * then restores the scroll position and performs any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast28116));
        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setDataSource(cacheService);
                }
            }
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play runs only when the service is stopped, or paused on another playlist,
                // so playback already running is not interrupted. autoPlayTrack is consumed either
                // way.
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
            } else
                return;
            autoPlayPending = false;
        }
    }

    private boolean playlistExpandable;
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {

            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * getPreferences(0) opens this activity's private preference file. A missing "listIndex" gives
     * 0, so the list starts at the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {

            int firstVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Saves the first fully visible row. That position is -1 when no row is completely visible,
     * for example an empty list or a row taller than the screen, and is then stored as 0. The
     * playback state and current index are also written when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int currentTrack = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (currentTrack == -1) {
                currentTrack = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentTrack);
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
     * True whenever the service holds this same playlist, whether the audio is playing, paused or
     * stopped.
     */
    private boolean isCurrentlyPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no separate write-settings access to check, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A new task is created on each call, and cacheTask keeps only the latest one so onStop can
     * cancel it.
     */
    private void startCacheSync() {
        cacheTask = new CacheSyncTask();
        if (cacheTask != null) {
            cacheTask.execute(new Void[0]);
        }
    }

    /**
     * A null TelephonyManager counts as having phone service; only phone type 0 (PHONE_TYPE_NONE)
     * reports none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
        if (telephonymanager == null || telephonymanager.getPhoneType() != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh item with a ProgressBar action view. Before the menu exists, it records
     * the request so onCreateOptionsMenu can show the spinner later.
     */
    private void showRefreshProgress() {
        boolean startLater = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            startLater = false;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Removes the spinner and drops any deferred request, so a rebuilt menu shows the plain
     * refresh item.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist is passed through the manager's static before SAVE is started;
     * PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED reply.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28116.PlaylistManager.action.SAVE", null,
                this, Podcast28116_PlaylistManager.class);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME",
                "Podcast28116_playlist.json");
        Podcast28116_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28116_activity_title);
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
     * Reads the parent class names from the activity_000_classes string-array resource on every
     * call.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The episode screen gets only the index in the intent; the playlist itself is handed over
     * through the manager's static. Negative indices are ignored.
     */
    @Override
    public final void onEpisodeClick(int trackIndex) {
        if (trackIndex >= 0) {
            Intent intent = new Intent(this, Podcast28116_Episode.class);
            intent.addFlags(0x4000000);
            intent.putExtra("TRACK_INDEX", trackIndex);
            Podcast28116_PlaylistManager.setCurrentPlaylist(playlist);
            // The launch is wrapped in ActivityLaunchAction and passed to
            // AdLoader.showInterstitial instead of calling startActivity here.
            AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
        }
    }

    /**
     * Each entry uses the action as its group id and trackIndex as its item id, which
     * onContextItemSelected decodes. Remote, non-live tracks that are not cached get download and
     * stream entries chosen by cache state. Other tracks get play, pause and stop chosen by
     * playlist.playbackState, plus delete when cached. Without a cache service, only track info
     * and share are offered.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);

        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (cacheService != null) {
            boolean isCurrentTrack = true;
            if (item != null && item.isRemote() && !item.isLiveStream() && !cacheService.isCached(item.uri)) {
                if (downloadEnabled) {
                    CacheItem.CacheState downloadState = cacheService.getStatus(item.uri);
                    // Download is offered unless the track is queued, downloading, downloaded or
                    // playing; "download and play" is hidden as well while it streams.
                    boolean canDownload = downloadState != CacheItem.CacheState.QUEUED
                            && downloadState != CacheItem.CacheState.DOWNLOADING
                            && downloadState != CacheItem.CacheState.DOWNLOADED
                            && downloadState != CacheItem.CacheState.PLAYING;
                    if (canDownload) {
                        if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            contextMenu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                        }
                        contextMenu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                    }
                }

                if (cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                    contextMenu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheState streamState = cacheService.getStatus(item.uri);
                // Streaming is offered unless the track is already streaming, downloading,
                // downloaded or playing.
                boolean canStream = streamState != CacheItem.CacheState.STREAMING
                        && streamState != CacheItem.CacheState.DOWNLOADING
                        && streamState != CacheItem.CacheState.DOWNLOADED
                        && streamState != CacheItem.CacheState.PLAYING;

                if (canStream) {
                    contextMenu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                }

                // A row counts as the current track only when the service holds this playlist and
                // the row is its current index, which also means audioService is non-null in the
                // checks below.
                if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        || !playlist.isCurrentIndex(trackIndex)) {
                    isCurrentTrack = false;
                }

                if (isCurrentTrack && audioService.isPlaying()) {
                    contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        || !playlist.isCurrentIndex(trackIndex)) {
                    isCurrentTrack = false;
                }
                AudioService.PlaybackState state = playlist.playbackState;
                // Play is offered for every row except the current one while it is Playing.
                if (!isCurrentTrack || (state != AudioService.PlaybackState.Playing)) {
                    contextMenu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                }

                if (isCurrentTrack) {
                    if ((state == AudioService.PlaybackState.Playing) ||
                            (state == AudioService.PlaybackState.Preparing)) {
                        contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears for the current track in every state but Stopped, so a paused
                    // or preparing track can be stopped.
                    if (state != AudioService.PlaybackState.Stopped) {
                        contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
                if ((item != null) && cacheService.isCached(item.uri)) {
                    contextMenu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Track info is added for every valid index, even when the item is null.
        contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        if (shareEnabled) {
            contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Request 50 comes back from the write-settings screen. The result code is ignored and the
        // access is checked again; if it is now allowed, the pending request continues to the
        // storage-permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneOrRequestPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play, pause and stop go to the bound service. Previous and next
     * go to the service when it holds this playlist, or else only move the local index and redraw
     * the rows. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a null mode as
     * OFF.
     */
    @Override
    public void onClick(View v){
        if (v != null) {
            int i = v.getId();
            if (i == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts from the playlist's current index, or 0 when there is no playlist.
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else
            if (i == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else
            if (i == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else
            if (i == R.id.prev) {
                if (isCurrentlyPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else
            if (i == R.id.next) {
                if (isCurrentlyPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else
            if (i == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                    return;
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                    return;
                }
            } else
            if (i == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;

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
     * The menu item's id is the track index and its group is the action, as set in
     * onCreateItemContextMenu. An id of -1 and unknown groups go to the superclass. Every handled
     * group returns true, even when its checks let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item){
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            Intent intent = null;
            switch (groupId) {
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            pendingItem = trackItem;
                            // Showing dialog 3 runs onPrepareDialog, which starts the fetch for
                            // pendingItem.
                            showDialog(3);
                        }
                    }
                    break;

                case 1:
                    // Groups 1 to 3 need write-settings access first;
                    // requestWriteSettingsPermission keeps the same code and track so
                    // onActivityResult can continue with them.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setRingtoneOrRequestPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setRingtoneOrRequestPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setRingtoneOrRequestPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(trackIndex);
                            if (item1 != null) {
                                String text = buildTitle(item1);
                                // When no share text could be built, it falls back to the
                                // listening_to string with the app name.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ResourceLookup.getAppName(this, swatchColor));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                int errorMessage = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int errorMessage = R.string.error_no_playlist;
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null && item1.isRemote() && !item1.trackType.isLiveStream()) {
                            // A fresh request code keeps this track's play PendingIntent apart
                            // from those of earlier downloads. The cache service gets the
                            // PendingIntent so playback can start once the file is ready.
                            int requestCode = RequestCodes.next();
                            PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, trackIndex,
                                    item1.title, requestCode);
                            if (autoPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(item1.uri, false, true, autoPlayIntent);
                                } else {
                                    // Without a bound cache service, the same download is
                                    // requested by starting the service with the uri, the
                                    // auto-play flag and the PendingIntent as extras.
                                    Intent download = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    download.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", item1.uri);
                                    download.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", true);
                                    download.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(download);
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

                case 12:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null && item2.isRemote() && !item2.trackType.isLiveStream()) {
                            if (cacheService != null) {

                                cacheService.downloadFile(item2.uri, false);
                            } else {

                                Intent download = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                download.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", item2.uri);
                                download.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);

                                startService(download);
                            }
                        }

                    }
                    break;

                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {

                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop act only on the row that is the service's current track; for
                    // any other row, the selection does nothing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:
                    // Rewinds the current track by seeking the service to 0. For any track, the
                    // saved cache progress is reset to 0, which needs a cache service. The rows
                    // are redrawn only when one of these happened.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;

                        } else if (cacheService != null) {

                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }

                        if (changed) {

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem item3 = playlist.getItem(trackIndex);

                        if (item3 != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(item3.uri);

                            } else {
                                Intent deleteIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", item3.uri);

                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Restores the saved dialog and refresh state first, then reads the auto-play extra and
     * chooses where the playlist comes from. While the manager is still loading or expanding, the
     * result is awaited by broadcast. An expandable playlist is loaded from file; otherwise it is
     * built at once from the resource arrays and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast28116_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (swatchColor == -1) {
            swatchColor = ResourceLookup.getAppNameId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restoringTrackInfo also becomes true below when a fetch was in progress, which makes
            // the playlist load use a maximum age of 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 is the default, meaning no track should auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (Podcast28116_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {

                // Computed only on first creation here; after recreation the saved
                // "PlaylistIsExpandable" value is kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28116_track_types, R.array.Podcast28116_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast28116_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28116_track_types, R.array.Podcast28116_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0L;
                } else {
                    // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
                    maxAgeMillis = 24L * 60 * 60 * 1000;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that cannot be expanded is built directly from the four resource
                // arrays under the same id and settings as expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast28116/podcast_playlist_9";
                Playlist.PlaylistExpander playlistexpander = expander.addTracks(this, R.array.Podcast28116_track_files, R.array.Podcast28116_track_titles, R.array.Podcast28116_track_descriptions, R.array.Podcast28116_track_types);
                playlistexpander.kind = Playlist.PlaylistKind.MANUAL;
                playlistexpander.shuffleMode = getShuffleMode();
                playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistexpander.activityClassName = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28116_Episode";

                playlist = playlistexpander.build();
                refreshAdapter();
            }
        }
        setVolumeControlStream(3);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation is stored as returned by Display.getRotation.
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id){
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept for onPrepareDialog, which fills it, and
                // onSaveInstanceState, which reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which){
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di){
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so that
                // the next request rebuilds it. With no task running, it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di){
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share item is kept and shown as an action with its icon only when shareVisible is
        // set; otherwise it is removed from the menu.
        if (shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(2);
                if (share != null) {
                    share.setShowAsAction(2);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is stored so showRefreshProgress and hideRefreshProgress can swap its action
        // view; a spinner requested earlier is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad(){
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy(){
        // A running fetch is cancelled so its callback does not reach a destroyed screen.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean result;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Opens the episode screen only when the service holds this playlist and it has a
                // current index; in every other case a toast is shown instead.
                if (playlist != null && audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (isCurrentPlaylist && currentTrack != -1) {
                        Intent intent = new Intent(this, Podcast28116_Episode.class);
                        intent.addFlags(0x4000000);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast28116_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        result = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.refresh:
                // The scroll position is saved first, since the expanded playlist later rebuilds
                // the list and restores it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.share: {
                String playText = "";
                // The service's now-playing text is preferred unless it equals the no_track
                // string, and the current item's uri is appended after a space. Without a service,
                // buildTitle formats the playlist's current item. An empty result falls back to
                // the app name.
                if (audioService != null && audioService.hasNowPlaying()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        playText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (playText.length() > 0) {
                            playText = (new StringBuilder()).append(playText).append(" ").toString();
                        }
                        playText = (new StringBuilder()).append(playText).append(currentItem.uri).toString();
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    playText = buildTitle(currentItem);
                }
                if (playText.length() == 0) {
                    playText = getString(R.string.listening_to, ResourceLookup.getAppName(this, swatchColor));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", playText);
                startActivity(sendIntent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                result = super.onOptionsItemSelected(item);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                result = super.onOptionsItemSelected(item);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onPause(){
        super.onPause();
        // Saving on every pause lets restoreListPosition return to the same row after recreation
        // or a restart.
        saveListPosition();
        // retainingConfig is set by onRetainCustomNonConfigurationInstance during a configuration
        // change and cleared here.
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog){
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Does nothing unless the dialog is meant to be showing and its view was inflated
                // in onCreateDialog.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty title shows the track_has_no_title string; each section below is
                    // shown only when its text is non-empty and is set to GONE otherwise.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        title.setText(trackTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                View artist_line = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.VISIBLE);
                    }
                    if (artist_line != null) {
                        artist_line.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.GONE);
                    }
                    if (artist_line != null) {
                        artist_line.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                View album_heading = trackInfoView.findViewById(R.id.album_heading);
                View album_line = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (album_heading != null) {
                        album_heading.setVisibility(View.VISIBLE);
                    }
                    if (album_line != null) {
                        album_line.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (album_heading != null) {
                        album_heading.setVisibility(View.GONE);
                    }
                    if (album_line != null) {
                        album_line.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                View year_heading = trackInfoView.findViewById(R.id.year_heading);
                View year_line = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (year_heading != null) {
                        year_heading.setVisibility(View.VISIBLE);
                    }
                    if (year_line != null) {
                        year_line.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (year_heading != null) {
                        year_heading.setVisibility(View.GONE);
                    }
                    if (year_line != null) {
                        year_line.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcast_heading != null) {
                        shoutcast_heading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast_line != null) {
                        shoutcast_line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcast_heading != null) {
                        shoutcast_heading.setVisibility(View.GONE);
                    }
                    if (shoutcast_line != null) {
                        shoutcast_line.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                View description_heading = trackInfoView.findViewById(R.id.description_heading);
                View description_line = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.VISIBLE);
                    }
                    if (description_line != null) {
                        description_line.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackDescription);
                        description.setVisibility(View.VISIBLE);

                        // The scroll is posted because the new text is not laid out yet; scrolling
                        // right away could be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run(){
                                    scrollView.scrollTo(0, trackScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.GONE);
                    }
                    if (description_line != null) {
                        description_line.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
                return;
            case 3:
                // The kind of fetch depends on the item. A live stream downloads stream metadata,
                // unless its uri equals lastBadHtml, in which case empty metadata is shown at
                // once. An asset is read through its file descriptor. Any other item is fetched
                // remotely by uri.
                final AudioItem pendingItemCopy = pendingItem;
                if (pendingItemCopy != null) {
                    if (pendingItemCopy.trackType.isLiveStream()) {
                        if (isNewHtml(pendingItemCopy.uri)) {
                            pendingItem = pendingItemCopy;
                            StreamMetadataCallback listener = new Podcast28116AudioCallback(this, pendingItemCopy);
                            Downloader downloadTask = new Downloader(listener);
                            pendingTask = downloadTask;
                            downloadTask.execute(new String[]{
                                    pendingItemCopy.uri
                            });
                            return;
                        }
                        showTrackInfo(pendingItemCopy, StreamMetadata.empty());
                        return;
                    }
                    pendingItem = pendingItemCopy;
                    TrackInfoCallback listener = new Podcast28116TrackInfoCallback(this, pendingItemCopy);
                    if (pendingItemCopy.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;

                        try {
                            String uri = pendingItemCopy.uri;
                            // The asset path is prefixed with the playlist folder when there is
                            // one; for example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String folder = playlist.folder;

                            if (folder != null && !"".equals(folder)) {
                                uri = (new StringBuilder()).append(folder).append("/").append(uri).toString();
                            }
                            task.execute(new AssetFileDescriptor[]{
                                    getAssets().openFd(uri)
                            });
                            return;
                        } catch (IOException ior) {
                            ior.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Podcast28116ShowTrackInfoTask(this, pendingItemCopy));
                            }
                        }
                        return;
                    }
                    RemoteInfoTask remoteinfotask = new RemoteInfoTask(listener);
                    pendingTask = remoteinfotask;
                    remoteinfotask.execute(new String[]{
                            pendingItemCopy.uri
                    });
                    return;
                }
                // With nothing to fetch, the progress dialog is removed and the failure reported
                // in a posted runnable rather than inside this prepare callback.
                if (handler != null) {
                    handler.post(new Podcast28116ErrorTask(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // goto_current_track is visible only when the service holds this playlist and it has a
        // current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean isCurrentPlaylist;
            if (playlist != null && audioService != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                isCurrentPlaylist = true;
            } else {
                isCurrentPlaylist = false;
            }
            int i;
            if (isCurrentPlaylist && playlist.getCurrentIndex() != -1) {
                i = 1;
            } else {
                i = 0;
            }
            item.setVisible(i != 0);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]){
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared only after setRingtone has read pendingTrackIndex, so this order must be kept.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist, the manager's saved status decides the reload. EXPANDED
        // expands again; SAVED loads the file with a one-day maximum age; any other status does
        // nothing.
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Podcast28116_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance(){
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        // pendingItem is saved only while a fetch is running; onCreate then treats the dialog as
        // being restored.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // The keys here must match the ones onCreate reads, including "LastBad7Html".
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart(){
        super.onStart();
        // playerType is read from the preferences on each start, but the intents below still send
        // player type 2.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The bound and binding flags stop a second bind while one is already pending.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            // The cache service is both started and bound. A started service keeps running after
            // onStop unbinds it, until it is stopped.
            Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast28116_cache.dat");
        }
        // Each receiver is registered only while its field is null, and onStop unregisters and
        // nulls it, so repeated starts do not register twice.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28116.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28116.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28116.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28116.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Podcast28116_PlaylistManager.isSavingOrExpanding(this)) {

            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // The adapter loses its data source before the cache service reference is dropped below.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            adapter.setDataSource(null);
        }
        // The cache state is saved using the service while it is still bound, before unbinding.
        AudioCacheService.startSaveCache(this, cacheService);
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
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
        // Views looked up lazily are dropped so the next start finds them again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor2, int textColor){
        // -1 means no colour, and toolbarColor keeps its previous value.
        if (swatchColor2 != -1) {
            toolbarColor = swatchColor2;
        }
    }

    @Override
    protected void onUserLeaveHint(){
    }

    @Override
    protected void setContentView(){
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if (!"com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies: it adopts loaded or expanded playlists, turns a
     * failed load into an expansion, and hides the refresh spinner after an expansion or an
     * expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28116.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to hand the new list to the service is decided before the local playlist
                // is replaced. It is true when the service is bound and has no playlist or the
                // same playlist as the old local one.
                boolean pushToService;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    pushToService = false;
                } else {
                    pushToService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list comes through the manager's static. Repeat is reset to OFF and
                // shuffle set from getShuffleMode before the list is matched with the service.
                Playlist loadedPlaylist = Podcast28116_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    // A loaded list is saved back to file; expanded lists are not saved here,
                    // since the expand request asked the manager to save them.
                    savePlaylistToFile();

                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the playlist by expansion.
                expandPlaylist();
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28116.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean pushToService;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    pushToService = false;
                } else {
                    pushToService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Podcast28116_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if (!"com.welmebex.Anasheed_Mishari_Alafasy.Podcast28116.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28116.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be the name of a PlaylistStatus constant, since
                    // valueOf throws IllegalArgumentException for any other text.
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(status);
                    switch (playliststatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts. It redraws rows on status changes, starts a sync when one of the
     * two cache files has loaded, and shows a toast when a track of this playlist was deleted or
     * an error message arrives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {

                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED".equals(action)) {

                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                // The deletion toast appears only when the uri belongs to this playlist.
                if (fromUri != null && fromUri.length() > 0 && playlist != null &&
                        playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast28116.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");
                // Only the two files this screen merges start a new sync; other cache files are
                // ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast28116_cache.dat"))) {

                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast28116.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * Reacts to playback broadcasts only while the service holds this playlist. It redraws rows on
     * state changes, moves the seek bar and time label on position changes, and shows error
     * messages as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if (!Podcast28116.this.isCurrentlyPlaying()) {
                return;
            }

            if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATE");
                intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast28116.this.seekBar != null) {
                    // A missing position extra counts as 0, which also resets the label to "0:00".
                    int currentPosition = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_POSITION", 0);
                    Podcast28116.this.seekBar.setProgress(currentPosition);
                    Podcast28116.this.setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
                }
            } else if (!"com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
                    && !"com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED".equals(action)
                    && "com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Podcast28116.this.setStatusText(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache entries of the playlist's tracks with the files on disk and the playback state.
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist and cache service are read from the activity's fields once, at the
            // start of the background work.
            Playlist currentPlaylistRef = playlist;
            AudioCacheService cacheService = Podcast28116.this.cacheService;
            Playlist playlist = currentPlaylistRef;
            boolean cacheChanged = false;
            if (currentPlaylistRef != null && cacheService != null) {
                boolean storageAvailable = StorageUtils.isExternalStorageReadable();
                boolean autoDownload = StorageUtils.canDownload();
                // With a bound service, the current item is also taken into account; otherwise the
                // second loop checks only the files on disk.
                if (audioService != null) {
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() stands for the
                    // current item, so no row here counts as the current one.
                    AudioItem currentItem = currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    cacheChanged = false;
                    // isCancelled is checked before each item, so the cancel from onStop stops the
                    // loop partway through the list.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentItem);
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A kept entry whose file is gone, or whose storage cannot be
                                // read, loses its kept flag. A DOWNLOADED entry that is not kept
                                // becomes kept when its file exists, and drops to NONE when it
                                // does not.
                                if (cacheItem.kept) {
                                    if (!(storageAvailable && cachedFileExists(cacheService, cacheItem.fileName))) {
                                        cacheService.setItemKept(uri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setItemKept(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With downloading allowed, queued remote non-live tracks are
                                // downloaded. A PLAYING or STREAMING mark left on a track that is
                                // no longer current becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        cacheService.downloadFile(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylist || !itemIsCurrent)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while playing, or
                            // PAUSED while paused; any other state leaves its entry as it is.
                            if (currentPlaylist && itemIsCurrent) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState playingState;
                                    if (audioService.isStreaming()) {
                                        playingState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playingState = CacheItem.CacheState.PLAYING;
                                    }
                                    cacheService.setStatus(uri, playingState);
                                    cacheChanged = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int playlistSize = playlist.size();
                    cacheChanged = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.kept) {
                                    if (storageAvailable && cachedFileExists(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setItemKept(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setItemKept(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            // The result is boxed to a Boolean and unboxed again in onPostExecute.
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            // Rows are redrawn only when the sync changed something and was not cancelled.
            if (!isCancelled() && cacheChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
