/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through in-app local broadcasts. A load reads a file through
 * PlaylistLoader and rejects it when it is older than the allowed age. An expand builds a fuller
 * playlist from the current one and four string-array resources through PlaylistExpander, and a
 * save writes the current playlist back to a file. The static currentPlaylist links these steps,
 * so a load or setCurrentPlaylist must come before an expand or save. Each step records its status
 * both in a field and in shared preferences, where the static readers see it, and a cancel intent
 * is acted on in onStartCommand before it would reach the worker.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.welmebex.Anasheed_Mishari_Alafasy.Playlist.PlaylistExpander;
import com.welmebex.Anasheed_Mishari_Alafasy.Playlist.PlaylistLoader;
import com.welmebex.Anasheed_Mishari_Alafasy.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast28113_PlaylistManager extends IntentService {
    // IntentService calls
    private static final String ACTION_LOAD = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28113.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28113.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28113.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28113.PlaylistManager.action.CANCEL";
    /**
     * Extra keys share a prefix without Podcast28113, unlike the action and broadcast names, so
     * getActionPrefix does not cover them.
     */
    private static final String EXTRA_FILENAME = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Broadcast extras
    private static final String EXTRA_STATUS = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.PLAYLIST_ID";
    // Broadcast return values
    private static final String BROADCAST_PLAYLIST_LOADED = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28113.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28113.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28113.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28113.PlaylistManager.broadcast.ERROR";
    /**
     * Shared by every instance of this service and read through getCurrentPlaylist; a successful
     * load or expand replaces it, and ACTION_EXPAND and ACTION_SAVE read it instead of taking a
     * playlist from their intent.
     */
    private static Playlist currentPlaylist = null;
    private static final String PLAYLIST_MANAGER_PREFS = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28113.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Written on the worker thread but read by onStartCommand and onDestroy on the main thread,
     * hence volatile; either of those may mark the loader cancelled while it is in use.
     */
    private volatile PlaylistLoader loader = null;
    private volatile PlaylistExpander expander = null;
    /**
     * Set only by a cancel intent and never reset here, so once it is true every later load and
     * expand handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate; every broadcast helper depends on it, so none of them may run before
     * onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager = null;
    
    /**
     * The name given here is used for the worker thread that IntentService creates.
     */
    public Podcast28113_PlaylistManager() {
        super("Podcast28113_PlaylistManager");
    }
    
    // Return intent to load playlist with specified filename.
    static Intent createLoadIntent(Context context, String filename) {
        // A maximum age of 0 turns off the age check in loadPlaylist, so a load started from this
        // intent accepts a file of any age; without the extra, onHandleIntent would use one day.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast28113_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }
    
    // Load the playlist with the specified filename from storage.
    // Returns null if it's older than maxAgeMillisecs and maxAgeMillisecs > 0.
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the age is measured from when the request
                // began.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // If the loader is still running or has failed after open, playlist stays null and
                // no status is set here, so the status is still LOADING when onHandleIntent
                // decides: a running loader then gives CANCELLED_LOADING, and a failed one gives
                // PLAYLIST_NOT_LOADED.
                if (!loader.isRunning() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // With maxAgeMillisecs 86,400,000 (one day), a file 90,000,000 ms old fails
                    // and gives STALE; a timestamp ahead of now gives a negative age and is also
                    // STALE, unless maxAgeMillisecs is 0 or less, which accepts any age.
                    if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only on a fresh read, before onHandleIntent
                        // broadcasts the result.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        // The playlist is too old to be used.
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
            } catch (FileNotFoundException e) {
                // Couldn't find the requested file.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    
    // Read the most recent status set for any started intent.
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the value that saveStatus commits, so it reflects the latest setStatus from any
        // instance, even when no service is running; UNKNOWN comes back when nothing has been
        // stored.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                // The stored name must match a PlaylistStatus constant, since valueOf throws
                // IllegalArgumentException for any other string.
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant in this class, but not the extra
     * keys or the preferences name.
     */
    public static String getActionPrefix() {
        return "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28113.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename fails at once with ERROR_SAVING
        // and an error broadcast, and no file is written.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            // SAVING is set before the write, so onDestroy leaves this loader uncancelled and
            // isSavingOrExpanding reports true while the write runs.
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The status field is only ever changed here, together with the persisted copy, so readStatus
     * and the status sent in broadcasts agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    // Broadcast result
    private void broadcastPlaylistSaved(String filename) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before this method
                // returns and before any broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status, so each caller sets the error status first; the
     * filename and playlist id are added only when not null, so load and save errors carry a
     * filename and expand errors a playlist id.
     */
    private void broadcastError(String requestedFilename, String playlistId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, this.status.name());
        if (requestedFilename != null) { result.putExtra(EXTRA_FILENAME, requestedFilename); }
        if (playlistId != null) { result.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcastManager.sendBroadcast(result);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * These checks read the persisted status, so they see only the latest step; for example, a
     * load that has finished as FRESH no longer counts as loading.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use is marked cancelled unless a save is under way, so a write is not cut
        // off; an expander in use is cancelled in every case.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // Runs on the IntentService's worker thread.
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding is true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the intent has no max-age extra;
                // createLoadIntent always supplies 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over a result: a set cancel flag, a loader still running
                    // after loadPlaylist, or an expander left cancelled by an earlier request each
                    // report CANCELLED_LOADING, even when a playlist was read.
                    if (cancelled || (loader != null && loader.isRunning()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            // Send the playlist to the intent's receiver
                            Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current playlist before the
                            // broadcast, so a receiver can fetch it with getCurrentPlaylist; only
                            // its id travels in the intent.
                            Podcast28113_PlaylistManager.currentPlaylist = playlist;
                            outIntent.putExtra(EXTRA_FILENAME, filename);
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(outIntent);
                        }
                    }
                    else {
                        // Send the filename to the intent's receiver
                        Intent outIntent = new Intent();
                        // Reached for a STALE, NOT_FOUND or ERROR_LOADING result, or for a failed
                        // loader that left the status at LOADING; the status name tells these
                        // cases apart.
                        outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra(EXTRA_STATUS, this.status.name());
                        outIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(outIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared current playlist, so a load must have succeeded
                // first; with no current playlist, the request fails at once with ERROR_EXPANDING
                // and no id.
                Playlist playlist = Podcast28113_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four IDs must name string arrays; a missing extra gives 0, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces no save; a null filename keeps the extra's value,
                    // and if that is true the later save fails with ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this request started ends it here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.kind = playlist.kind;
                                this.expander.shuffleMode = playlist.shuffleMode;
                                this.expander.repeatMode = playlist.repeatMode;
                                this.expander.activityClassName = playlist.activityClassName;
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that lands while expand runs is checked before the result, so a
                    // playlist built after cancellation is dropped rather than stored or
                    // broadcast.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // On success AudioService is given the playlist as it was before
                        // expansion, while the expanded one replaces currentPlaylist before the
                        // broadcast; a requested save follows the broadcast and sends its own
                        // saved or error broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            // Send the expanded playlist to the intent's receiver
                            Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Podcast28113_PlaylistManager.currentPlaylist = expandedPlaylist;
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(outIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment, which after an expand is
                // the expanded playlist; with none, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Podcast28113_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as the intent arrives, so a cancel takes effect on a
            // load or expand already running on the worker instead of waiting behind it in the
            // queue; the intent is still passed to super, and onHandleIntent does nothing with it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) { loader.state = LoaderState.CANCELLED; }
                if (expander != null) { expander.cancel(); }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
