package com.welmebex.Anasheed_Mishari_Alafasy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast28118_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts use this prefix, but extras use the shorter EXTRA_PREFIX, so the two
     * prefixes cannot be swapped when building keys.
     */
    private static final String ACTION_PREFIX = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28118.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.";
    /**
     * Name of the SharedPreferences file holding the status.
     */
    private static final String PREFS_NAME = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28118.PlaylistManager";
    // Actions.
    // Public:
    /**
     * Load the main playlist file.
     */
    public static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    /**
     * Expand the cached playlist by using the look-up tables.
     */
    public static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    /**
     * Save the cached playlist.
     */
    public static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    /**
     * Cancel the requested operations that may be in progress.
     */
    public static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    // Extras.
    /**
     * File name identifying the playlist.
     */
    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Maximum age of playlist in milliseconds if ACTION_LOAD is specified.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Resource id identifying the string arrays containing file names of
     * audio sources, if ACTION_EXPAND is specified.
     */
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    /**
     * Resource id identifying the string arrays containing the look-up titles
     * of sources, if ACTION_EXPAND is specified.
     */
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    /**
     * Resource id identifying the string arrays containing the look-up
     * descriptions of sources, if ACTION_EXPAND is specified.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /**
     * Resource id identifying the string arrays containing the look-up track
     * types of media for sources, if ACTION_EXPAND is specified.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Indication whether a playlist is to be saved after expansion, if
     * ACTION_EXPAND is specified.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Playlist loading or expansion status.
     */
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    /**
     * ID identifying a playlist.
     */
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // Broadcast action strings.
    /**
     * Broadcast action: a playlist has been loaded.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast action: a playlist has not been loaded.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast action: a playlist has been expanded.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast action: a playlist has been saved.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast action: an operation such as playlist loading, expanding or
     * saving has been cancelled or has failed.
     */
    public static final String BROADCAST_ACTION_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     *  Cached copy of the playlist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Current status of the PlaylistManager Service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Flag for tracking if the Service has been cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Instance of the current PlaylistLoader helper object.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Instance of the current PlaylistExpander helper object.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * The LocalBroadcastManager instance for broadcasting Intents back to
     * Activity.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Helper method to create a suitable Intent for loading the specified
     * playlist from a file.
     *
     * @param context the context from which the Service is called.
     * @param filename the name of the playlist file.
     * @return the Intent that can be used to start the Service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Podcast28118_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the expiry check in loadPlaylist, so a playlist loaded with
        // this Intent is never STALE. Without this extra, onHandleIntent falls back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Load a Playlist from a file using the {@link Playlist.PlaylistLoader}
     * helper object.
     *
     * @param filename name of the playlist file.
     * @param maxAge maximum age of the playlist (milliseconds after save
     *               date-time before data is considered to have expired.)
     * @return loaded Playlist object.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // This stays null on every path except a successful load. Callers read the outcome from
        // status instead.
        Playlist playlist = null;

        this.playlistLoader = new Playlist.PlaylistLoader();

        if (this.playlistLoader != null) {
            try {
                // Read before open() so that the time spent opening does not count toward the
                // playlist's age.
                long nowMilliSecs = System.currentTimeMillis();

                this.playlistLoader.open(this,filename);

                // Check for cancellations.
                if (this.playlistLoader.isCancelled() ||
                        this.playlistLoader.hasFailed()) {
                    // When the loader reports cancelled or failed, status is left as the caller
                    // set it (LOADING).
                    return playlist;
                }

                // Check if data have expired.
                long ageMilliSecs =
                        nowMilliSecs - this.playlistLoader.timestamp;

                // Only a positive maxAge enables the check. A save time in the future (negative
                // age) also counts as stale. For example, maxAge 86400000 with a timestamp
                // 90000000 ms before now gives STALE.
                if (maxAge > 0L &&
                    (ageMilliSecs < 0L || ageMilliSecs > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // Load Playlist data from file.
                playlist = this.playlistLoader.readPlaylist(this);

                // FRESH is committed before AudioService is told, so status checks made during
                // that call already see the completed load.
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING. This catch
                // must stay ahead of IOException, its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Load the save status from SharedPreferences.
     *
     * @param context the context from which the SharedPreferences will be
     *                loaded.
     * @return the PlaylistStatus.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Status is read from SharedPreferences, not from a service instance, so any component can
        // check it.
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
        );

        if (prefs != null) {
            // Returns UNKNOWN when no status has ever been saved under "STATUS".
            if (prefs.contains("STATUS") == true) {
                String statusName = prefs.getString(
                        "STATUS",
                        PlaylistStatus.UNKNOWN.name()
                );

                // The stored text must be a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for any other string.
                result = PlaylistStatus.valueOf(statusName);
            }
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The cache is static, so it outlives a service instance and is shared with the next one.
     * ACTION_EXPAND and ACTION_SAVE read it.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save a Playlist to a file using the {@link Playlist.PlaylistLoader#save(Context, String)}
     * helper method.
     *
     * @param playlist Playlist to save.
     * @param filename name of file.
     */
    private void savePlaylist(Playlist playlist,
                              String filename) {

        // A null playlist or a null or empty file name fails here without touching the loader. The
        // error broadcast then carries no file name when it is null.
        if (playlist == null ||
                filename == null ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // This replaces any loader left from a load; onDestroy and ACTION_CANCEL act on whichever
        // loader this field holds.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (this.playlistLoader != null) {

            try {
                this.playlistLoader.save(this, filename);

                // Status is set before the broadcast so receivers checking status see SAVED.
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename,null);
            }
        }
    }

    /**
     * Set the current status and save it to SharedPreferences.
     *
     * @param status the PlaylistStatus.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads this.status, so setStatus must run
        // before each error broadcast.
        this.status = status;

        saveStatus("STATUS", status);
    }

    /**
     * Broadcast with the {@link #BROADCAST_ACTION_PLAYLIST_SAVED} action.
     * This is used to report to the Activity that the Playlist has been saved,
     * possibly after expansion.
     *
     * @param filename name of the file that was saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent messageIntent = new Intent();

        messageIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(
                EXTRA_FILENAME,
                filename
        );

        broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Save the save status to SharedPreferences.
     *
     * @param key the SharedPreferences key.
     * @param status the PlaylistStatus.
     */
    private void saveStatus(String key,
                            PlaylistStatus status) {

        // Same file and key as loadStatus; every caller passes "STATUS".
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
        );

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString(key, status.name());
                // Commit immediately so that the new status can be read at
                // once by the static status checks.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast with the {@link #BROADCAST_ACTION_ERROR} action.
     *
     * @param filename optional: name of file that failed to load or save.
     * @param playlistId optional: name of Playlist that failed to expand
     *                   (if expanding.)
     */
    private void broadcastError(String filename, String playlistId) {
        Intent messageIntent = new Intent();

        messageIntent.setAction(BROADCAST_ACTION_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error broadcast carries the status; file name and playlist id are added only when
        // non-null.
        messageIntent.putExtra(
                EXTRA_STATUS,
                this.status.name()
        );

        if (filename != null) {
            messageIntent.putExtra(
                    EXTRA_FILENAME,
                    filename
            );
        }

        if (playlistId != null) {
            messageIntent.putExtra(
                    EXTRA_PLAYLIST_ID,
                    playlistId
            );
        }

        broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Null until a load, an expansion or setPlaylist fills the cache.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Get a flag indicating whether this Playlist is currently being expanded.
     *
     * @param context the context from which this method is being called, for
     *                retrieving the PlaylistStatus.
     * @return indication whether this Playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;

        // Reads the last committed status, which persists after the service has ended.
        PlaylistStatus status = loadStatus(context);

        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    /**
     * Get a flag indicating whether this Playlist is currently being loaded or
     * expanded.
     *
     * @param context the context from which this method is being called, for
     *                retrieving the PlaylistStatus.
     * @return indication whether this Playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status = loadStatus(context);

        if (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    /**
     * Get a flag indicating whether this Playlist is currently being saved or
     * expanded.
     *
     * @param context the context from which this method is being called, for
     *                retrieving the PlaylistStatus.
     * @return indication whether this Playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status = loadStatus(context);

        if (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    /**
     * Constructor.
     */
    public Podcast28118_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super(Podcast28118_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        // broadcastManager must be set here, since every broadcast runs later on the worker thread
        // and reads it.
        super.onCreate();

        // Get the LocalBroadcastManager for sending Intents back to the
        // Activity.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a loader that is still at work unless the playlist is being
        // saved, and cancel an expansion that is still running.
        if (this.status != PlaylistStatus.SAVING) {
            // While status is SAVING the loader is left alone, so a save in progress is not cut
            // off.
            if (this.playlistLoader != null) {
                if (this.playlistLoader.isRunning() ||
                    this.playlistLoader.isPending()) {
                    this.playlistLoader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // Only an expander that is pending or expanding is cancelled; a finished one is left as
        // is.
        if (this.playlistExpander != null) {
            if (this.playlistExpander.isPending() ||
                this.playlistExpander.isRunning()) {
                this.playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process:
     * loading, expanding or saving the playlist.
     *
     * @param intent The value passed to Context.startService(Intent intent).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed before any check, so isLoadingOrExpanding is true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAge =
                        intent.getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS,
                                86400000L
                        );

                // A null or empty file name ends in ERROR_LOADING without creating a loader.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist =
                            loadPlaylist(filename, maxAge);

                    // Check whether loading has been cancelled.
                    if (this.cancelled ||
                            (this.playlistLoader != null &&
                                    this.playlistLoader.isCancelled()) ||
                            (this.playlistExpander != null &&
                                    this.playlistExpander.isCancelled())) {
                        // Cancellation wins over a successful load: the loaded playlist is dropped
                        // and the cache keeps its previous value.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(
                                filename,
                                null
                        );
                        return;
                    }

                    // A null result covers STALE, NOT_FOUND, ERROR_LOADING and a failed loader;
                    // receivers tell these apart by EXTRA_STATUS in the NOT_LOADED broadcast.
                    if (playlist != null) {
                        Intent messageIntent = new Intent();

                        messageIntent.setAction(
                                BROADCAST_ACTION_PLAYLIST_LOADED
                        );
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Cache the Playlist.
                        currentPlaylist = playlist;

                        // Receivers can call getPlaylist() on this broadcast, because the cache
                        // was already replaced above.
                        messageIntent.putExtra(
                                EXTRA_FILENAME,
                                filename
                        );
                        messageIntent.putExtra(
                                EXTRA_PLAYLIST_ID,
                                playlist.id
                        );

                        this.broadcastManager.sendBroadcast(messageIntent);
                    } else {
                        Intent messageIntent = new Intent();

                        messageIntent.setAction(
                                BROADCAST_ACTION_PLAYLIST_NOT_LOADED
                        );
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        messageIntent.putExtra(
                                EXTRA_STATUS,
                                this.status.name()
                        );
                        messageIntent.putExtra(
                                EXTRA_FILENAME,
                                filename
                        );

                        this.broadcastManager.sendBroadcast(messageIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is committed first so that isExpanding and isSavingOrExpanding see it
                // from other components.
                setStatus(PlaylistStatus.EXPANDING);

                // Only the cached playlist is expanded. Without a prior successful load this ends
                // in ERROR_EXPANDING with neither file name nor id.
                Playlist playlist = this.currentPlaylist;
                Playlist expandedPlaylist = null;

                String playlistId;

                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(
                            null,
                            null
                    );
                    return;
                }

                // All four resource ids are needed. A missing extra leaves 0, which is never a
                // valid resource id, and getStringArray then throws Resources.NotFoundException.
                final int filesResId =
                        intent.getIntExtra(
                                EXTRA_FILES_RES_ID,
                                0
                        );
                final int titlesResId =
                        intent.getIntExtra(
                                EXTRA_TITLES_RES_ID,
                                0
                        );
                final int descriptionsResId =
                        intent.getIntExtra(
                                EXTRA_DESCRIPTIONS_RES_ID,
                                0
                        );
                final int trackTypesResId =
                        intent.getIntExtra(
                                EXTRA_TRACK_TYPES_RES_ID,
                                0
                        );
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Saving is off unless requested. A null file name still reaches savePlaylist,
                // which reports ERROR_SAVING.
                boolean saveAfterExpanding =
                        intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING,
                                false
                        );

                // Never save after expanding to an empty file name.
                if ("".equals(filename)) {
                    saveAfterExpanding = false;
                }

                // A cancel that arrived before this request started skips the expansion
                // altogether.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(
                            null,
                            playlist.id
                    );
                    return;
                } else {
                    // The look-up tables are string array resources.
                    Resources resources = getResources();

                    if (playlist != null && resources != null) {

                        this.playlistExpander = new Playlist.PlaylistExpander(
                                playlist.id,
                                playlist.name
                        );

                        if (this.playlistExpander != null) {

                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);

                            // Id and title come through the constructor; tracks, author,
                            // description and image URL are copied below from the cached playlist.
                            Playlist.PlaylistExpander expander = this.playlistExpander;

                            expander.items = playlist.items;
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;

                            expandedPlaylist = expander.expand(
                                    files,
                                    titles,
                                    descriptions,
                                    trackTypes
                            ).build();
                        }
                    }
                }

                // Check whether the expansion has been cancelled while it
                // was running.
                if (this.playlistExpander != null &&
                        this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(
                            null,
                            playlistId
                    );
                } else if (expandedPlaylist != null) {

                    // When saving follows, status then moves on to SAVING and ends as SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {

                        Intent messageIntent = new Intent();

                        messageIntent.setAction(
                                BROADCAST_ACTION_PLAYLIST_EXPANDED
                        );
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Cache the Playlist.
                        currentPlaylist = expandedPlaylist;

                        messageIntent.putExtra(
                                EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id
                        );

                        this.broadcastManager.sendBroadcast(messageIntent);
                    }

                    // The expanded playlist is saved only after the cache and the EXPANDED
                    // broadcast are updated.
                    if (saveAfterExpanding) {
                        savePlaylist(
                                expandedPlaylist,
                                filename
                        );
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(
                            null,
                            playlistId
                    );
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist overwrites this with SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the cache holds; a null cache ends in ERROR_SAVING.
                Playlist playlist = this.currentPlaylist;

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    /**
     * This runs on the main thread before the Intent is queued, so a cancel reaches a load or
     * expansion already running on the worker thread instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The field is volatile because the worker thread reads it in onHandleIntent.
                this.cancelled = true;

                if (this.playlistLoader != null) {
                    this.playlistLoader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }

                // stopSelf() leads to onDestroy, which cancels the loader and expander again if
                // they are still active.
                stopSelf();
            }
        }

        // The cancel Intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
