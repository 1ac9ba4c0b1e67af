/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time. Each stage's progress is kept as a PlaylistStatus in a volatile field and also
 * committed to private SharedPreferences, so other components can query it through readStatus and
 * the is… helpers. Outcomes are reported as LocalBroadcastManager broadcasts whose actions are
 * built from actionPrefix. The playlist produced by a load or an expansion is kept in the static
 * currentPlaylist, which the expand and save actions read, so one of those steps or
 * setCurrentPlaylist must come first. A cancel intent is caught in onStartCommand on the main
 * thread, which flags the worker, cancels the active loader or expander and stops the service.
 */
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

public class Podcast28119_PlaylistManager extends IntentService 
        {
    /**
     * Static, so it outlives any one service instance; it is replaced after a successful load and
     * after an expansion, and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status set; its name is sent in the error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader also performs saves; onStartCommand and onDestroy reach it from the main thread
     * to cancel it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Also exposed through getActionPrefix; every broadcast action below is built from it, so
     * receivers can filter on it.
     */
    private static final String actionPrefix =
        "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28119.PlaylistManager.";
    private static final String actionLoadPlaylist =
        actionPrefix + "action.LOAD";
    private static final String actionExpandPlaylist =
        actionPrefix + "action.EXPAND";
    private static final String actionSavePlaylist =
        actionPrefix + "action.SAVE";
    private static final String actionCancel =
        actionPrefix + "action.CANCEL";

    private static final String extraDataPrefix =
        "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.";
    private static final String extraFileName =
        extraDataPrefix + "FILENAME";
    private static final String extraMaxAgeMillisecs =
        extraDataPrefix + "MAX_AGE_MILLISECS";
    private static final String extraFilesResId =
        extraDataPrefix + "FILES_RES_ID";
    private static final String extraTitlesResId =
        extraDataPrefix + "TITLES_RES_ID";
    private static final String extraDescriptionsResId =
        extraDataPrefix + "DESCRIPTIONS_RES_ID";
    private static final String extraTrackTypesResId =
        extraDataPrefix + "TRACK_TYPES_RES_ID";
    private static final String extraPlaylistId =
        extraDataPrefix + "PLAYLIST_ID";
    private static final String extraStatus =
        extraDataPrefix + "STATUS";
    private static final String extraSaveAfterExpanding =
        extraDataPrefix + "SAVE_AFTER_EXPANDING";

    private static final String broadcastPrefix =
        actionPrefix + "broadcast.";
    private static final String broadcastPlaylistLoaded =
        broadcastPrefix + "PLAYLIST_LOADED";
    private static final String broadcastPlaylistNotLoaded =
        broadcastPrefix + "PLAYLIST_NOT_LOADED";
    private static final String broadcastPlaylistExpanded =
        broadcastPrefix + "PLAYLIST_EXPANDED";
    private static final String broadcastPlaylistSaved =
        broadcastPrefix + "PLAYLIST_SAVED";
    private static final String broadcastError =
        broadcastPrefix + "ERROR";

    /**
     * Name of the SharedPreferences file; statusKey is the one key this class writes there.
     */
    private static final String settingsName =
        "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28119.PlaylistManager";
    private static final String statusKey = "STATUS";

    /**
     * Default maximum age for a load intent that carries no max-age extra.
     */
    private static final long millisecsPerDay = 86400000L;

    public Podcast28119_PlaylistManager() {
        super("Podcast28119_PlaylistManager");
    }

    /**
     * Builds an explicit load intent for this service; because the max age is 0, loadPlaylist
     * skips the staleness test and reads whatever file it finds.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(actionLoadPlaylist,
            null, context, Podcast28119_PlaylistManager.class);
        intent.putExtra(extraFileName, fileName);
        // Zero means don't check expiration
        intent.putExtra(extraMaxAgeMillisecs, 0L);
        return intent;
    }

    /**
     * Sets the field and the persisted copy together, so a status read from another component
     * matches what the worker last recorded.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(statusKey, status);
    }

    /**
     * Static, so any ContextWrapper can query progress without a service instance; returns UNKNOWN
     * when nothing is stored, and valueOf throws IllegalArgumentException if the stored text is
     * not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
            settingsName, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(statusKey))
                status = PlaylistStatus.valueOf(
                    settings.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit writes synchronously on the worker thread, so the status is stored before the
     * broadcast that usually follows it.
     */
    private void writeStatus(String param, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(
            settingsName, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(param, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null when the loader is cancelled or failed, the file is stale, missing or
     * unreadable; each case except cancellation or failure also records its own status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open so the age is measured against when this run began, not when
                // reading finished.
                final long runStart = System.currentTimeMillis();
                loader.open(this, fileName);
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    final long loaderAge = runStart - loader.timestamp;
                    // Example: maxAge 86400000 and a timestamp 90000000 ms before runStart gives
                    // an age above the limit, so the status is STALE and null is returned; a
                    // negative age, a timestamp later than runStart, is also treated as stale.
                    if ((maxAgeMillisecs > 0) &&
                            ((loaderAge < 0) || (loaderAge > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty file name skips the write and goes straight to
     * ERROR_SAVING with an error broadcast; a successful write ends as SAVED with a saved
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean didSave = false;
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    didSave = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (didSave) {
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(fileName);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
        }
    }

    /**
     * Carries the current status name so receivers can tell which stage failed; the file name and
     * playlist id are added only when known.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(broadcastError);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extraStatus, status.name());
        if (fileName != null)
            intent.putExtra(extraFileName, fileName);
        if (playlistId != null)
            intent.putExtra(extraPlaylistId, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendSavedBroadcast(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(broadcastPlaylistSaved);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extraFileName, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from components that have no
     * reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Because the loader field also performs saves, it is not cancelled while the status is
     * SAVING, which lets an in-progress write finish.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            // Tell loader to cancel
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                // Tell expander to cancel
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread; a long load or expansion delays every queued intent
     * behind it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (actionLoadPlaylist.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(extraFileName);
                // A load intent without the extra falls back to a one-day limit, unlike
                // createLoadIntent, which disables the check.
                final long maxAgeMillisecs =
                    intent.getLongExtra(extraMaxAgeMillisecs, millisecsPerDay);
                if ((fileName != null) && (!"".equals(fileName))) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // A cancellation seen after the load wins over any result, so a playlist read
                    // just before cancelling is dropped and not published.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileName, null);
                    } else if (playlist != null) {
                        currentPlaylist = playlist;
                        if (playlist != null) {
                            final Intent result = new Intent();
                            result.setAction(broadcastPlaylistLoaded);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            result.putExtra(extraFileName, fileName);
                            result.putExtra(extraPlaylistId, playlist.id);
                            broadcastManager.sendBroadcast(result);
                        }
                    } else {
                        // Reached when loadPlaylist returns null without a cancellation; the
                        // status extra tells receivers why, for example STALE or NOT_FOUND.
                        final Intent result = new Intent();
                        result.setAction(broadcastPlaylistNotLoaded);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra(extraStatus, status.name());
                        result.putExtra(extraFileName, fileName);
                        broadcastManager.sendBroadcast(result);
                    }
                } else {
                    // A missing or empty file name fails at once without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                }
            } else if (actionExpandPlaylist.equals(action)) {
                // Expansion builds a new playlist from four parallel string-array resources whose
                // IDs come from the intent; an ID left at its default of 0 is not a valid
                // resource, and getStringArray would throw.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null; 
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(extraFilesResId, 0);
                    final int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
                    final int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
                    final int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
                    final String fileName = intent.getStringExtra(extraFileName);
                    // A null file name passes the empty-string check, so savePlaylist then rejects
                    // it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) &&
                        intent.getBooleanExtra(extraSaveAfterExpanding, false);

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // The expander copies the current playlist's id, name and
                                // metadata, so the expanded playlist keeps the same identity.
                                expander = new Playlist.PlaylistExpander
                                    (playlist.id, playlist.name);
                                if (expander != null) {
                                    final String[] files =
                                        res.getStringArray(filesResId);
                                    final String[] titles =
                                        res.getStringArray(titlesResId);
                                    final String[] descriptions =
                                        res.getStringArray(descriptionsResId);
                                    final String[] trackTypes =
                                        res.getStringArray(trackTypesResId);
                                    expander.author = playlist.author;
                                    expander.artwork = playlist.artwork;
                                    expander.description = playlist.description;
                                    expander.link = playlist.link;

                                    expandedPlaylist =
                                        expander.expand(files, titles, descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation during expand() takes precedence over a built result, and
                    // currentPlaylist is left unchanged.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            final Intent result = new Intent();
                            result.setAction(broadcastPlaylistExpanded);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist sees the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            result.putExtra(extraPlaylistId, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(result);
                        }
                        // Saving runs after the expanded broadcast, so the status moves EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (actionSavePlaylist.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at the time this intent is handled, not a
                // copy taken when the intent was sent.
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(extraFileName);
                savePlaylist(playlist, fileName);
            } else if (actionCancel.equals(action)) {
                // Does nothing, used only in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy; stopSelf then leads to onDestroy, which repeats the cancellation, and
     * the cancel intent itself reaches onHandleIntent as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (actionCancel.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    // Tell loader to cancel
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    // Tell expander to cancel
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
