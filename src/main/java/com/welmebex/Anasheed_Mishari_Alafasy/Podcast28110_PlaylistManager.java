/*
 * Runs playlist work on an IntentService worker thread, choosing a task from the intent action:
 * the shared prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or "action.CANCEL". Each
 * step records a PlaylistStatus in a field and in private SharedPreferences, so the static
 * readStatus helpers can report progress to other components. Results go out as local broadcasts
 * (PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR). The last
 * loaded or expanded playlist lives in a static field that EXPAND and SAVE read, so those need a
 * prior LOAD, EXPAND or setLoadedPlaylist call. CANCEL is acted on in onStartCommand on the main
 * thread, setting flags the worker checks between steps.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast28110_PlaylistManager extends IntentService {

    /**
     * The name passed to IntentService labels its worker thread; intents are handled one at a time
     * on it in arrival order.
     */
    public Podcast28110_PlaylistManager() {
        super("Podcast28110_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up in onCreate, before any intent is handled, because every broadcast helper below
        // sends through it; local broadcasts reach only receivers in this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader's state is left alone, so a save is not marked
        // cancelled; otherwise a pending or running loader is set to CANCELLED.
        if (status != PlaylistStatus.SAVING && fileTask != null)
            if (fileTask.isPending() || fileTask.isRunning())
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // stop any ongoing file loading operation

        // Stop any ongoing track expanding operation
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    public static String getActionPrefix() {
        return "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28110.PlaylistManager.";
    }

    /**
     * Builds an explicit intent for this service; the max age of 0 turns off the staleness check
     * in loadPlaylist, which only applies when the age limit is above zero.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Podcast28110_PlaylistManager.class);

        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // max age 0: the playlist is never stale

        return intent;
    }

    // Loads the specified file from app's local storage into memory, if file
    //  exists (returns null if not).
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

        Playlist playlist = null;
        // A fresh loader for every load, kept in the field so onStartCommand and onDestroy can
        // mark it cancelled from the main thread while open or readPlaylist runs.
        fileTask = new Playlist.PlaylistLoader();

        if (fileTask == null)
            return null;

        try {
            // Taken before open, so the age is measured from when the request started rather than
            // after any file I/O.
            long now = System.currentTimeMillis();

            fileTask.open(this, filename);

            if (fileTask.isCancelled() || fileTask.hasFailed()) {
                playlist = null;
                return null;
            }

            // Example: a timestamp 90,000,000 ms before now with the one-day default of 86,400,000
            // ms gives STALE; a timestamp in the future gives a negative age, which is also STALE.
            long age = now - fileTask.timestamp;

            if (maxAgeMilliseconds > 0 &&
                    (age < 0 || age > maxAgeMilliseconds)) {

                playlist = null;
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // FRESH is recorded only after the contents are read; a failure in readPlaylist ends
            // in one of the catch blocks instead.
            playlist = fileTask.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
        }
        catch (FileNotFoundException e) {
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch (IOException e) {
            e.printStackTrace();
            playlist = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }

        // Reached only on success, since every failure path above returns early, so AudioService
        // never gets a null playlist from here.
        AudioService.onPlaylistLoaded(playlist);

        return playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            String filename = null;

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final long maxAgeMilliseconds;
                final Playlist playlist;

                filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit is 1000*60*60*24 = 86,400,000 ms; intents
                // from createLoadIntent carry 0 and so never go stale.
                maxAgeMilliseconds = intent.getLongExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24); // default maxAge is 1 day

                // A missing or empty name fails at once with ERROR_LOADING; broadcastError adds
                // the filename extra only when it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMilliseconds);

                // Cancellation wins over the result: even a playlist that loaded is dropped and
                // reported as CANCELLED_LOADING if CANCEL arrived meanwhile.
                if (cancelled ||
                        (fileTask != null && fileTask.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The status extra holds the reason the load produced nothing, such as STALE,
                // NOT_FOUND or ERROR_LOADING, as set inside loadPlaylist.
                if (playlist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }

                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Kept in the static field, where a later EXPAND or SAVE intent reads it.
                    loadedPlaylist = playlist; // Store the playlist in the service
                    loadedIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    broadcastManager.sendBroadcast(loadedIntent);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final int filesResID, titlesResID, descriptionsResID, trackTypesResID;
                final boolean saveAfterExpanding;
                final Playlist currentPlaylist;
                final Playlist playlist;
                final String playlistID;

                // EXPAND works on the playlist from an earlier LOAD, EXPAND or setLoadedPlaylist;
                // with none it reports ERROR_EXPANDING without an ID.
                currentPlaylist = loadedPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                playlistID = currentPlaylist.id;
                // The four IDs select string-array resources, each read with getStringArray and
                // passed together to expand.
                filesResID = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResID = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResID = intent
                        .getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResID = intent
                        .getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra(("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME"));
                // Saving afterwards needs the boolean extra set and a filename that is not empty;
                // savePlaylist also rejects a null name.
                saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // A CANCEL seen before expansion starts skips the resource reads entirely.
                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    Resources res = this.getResources();

                    if (currentPlaylist != null && res != null) {
                        // Stored in the field before expand runs, so CANCEL on the main thread can
                        // call cancel on this same expander.
                        this.expander = new Playlist.PlaylistExpander(
                                currentPlaylist.id, currentPlaylist.name);

                        if (this.expander != null) {
                            String[] files = res.getStringArray(filesResID),
                                titles = res.getStringArray(titlesResID),
                                descriptions = res.getStringArray(descriptionsResID),
                                trackTypes = res.getStringArray(trackTypesResID);

                            // Copy the playlist's properties onto the expander
                            this.expander.name = currentPlaylist.name;
                            this.expander.link = currentPlaylist.link;
                            this.expander.artwork = currentPlaylist.artwork;
                            this.expander.description = currentPlaylist.description;

                            // expand takes the four parallel arrays and build produces a new
                            // Playlist, which replaces the stored one below.
                            playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        } else
                            playlist = null;
                    } else
                        playlist = null;
                }

                // A cancel during expand is reported with the ID captured before expansion, not
                // with the new playlist's ID.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService hears of the expansion before receivers of the broadcast do.
                    AudioService.onPlaylistExpanded(currentPlaylist);

                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Store the expanded playlist in the service
                        loadedPlaylist = playlist;
                        expandedIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // Saving runs on the same worker thread, so status moves on from EXPANDED to
                    // SAVING and then SAVED or ERROR_SAVING before the next intent.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever playlist is stored statically; savePlaylist checks for null and
                // records the outcome itself.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME"));
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // This is handled in onStartCommand,
                //  but do nothing here, just in case.
            }
        }
    }

    /**
     * Rejects a null playlist and a null or empty filename with ERROR_SAVING, then wraps the
     * playlist in a new loader held in fileTask, where onDestroy sees it.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        fileTask = new Playlist.PlaylistLoader(playlist);

        if (fileTask == null)
            return;

        try {
            fileTask.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
    }

    /**
     * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile Playlist.PlaylistLoader fileTask;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread as soon as the intent arrives, so CANCEL
            // takes effect while the worker is still busy with an earlier intent.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (fileTask != null)
                    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // stop any ongoing file loading operation

                // Stop any ongoing track expanding operation
                if (expander != null)
                    expander.cancel();

                // Stop service immediately.
                stopSelf();
            }
        }

        // The superclass queues the intent for the worker thread; a CANCEL intent queued this way
        // meets the empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field feeds the STATUS extra of broadcasts from this instance; the stored copy is what
     * other components read through readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void storeStatus(String label, PlaylistStatus status) {
        // The preferences file name is the action prefix without its trailing dot; readStatus
        // derives it the same way, and the two must match.
        SharedPreferences prefs = this.getSharedPreferences(getActionPrefix().
                substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(label, status.name());
                // commit writes synchronously, so the new status is readable as soon as setStatus
                // returns; this runs on the worker thread, not the UI thread.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(getActionPrefix().
                substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);

        // The stored string comes from storeStatus via name(), so valueOf maps it back to the same
        // constant; with no entry the result is UNKNOWN.
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Reads the persisted value, so it reflects the last status written by any instance of this
     * service, not only a running one.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Sends the current status name, so callers set the status before calling; filename and
     * playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            errorIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", filename);

        if (playlistID != null)
            errorIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.PLAYLIST_ID", playlistID);

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * The static accessors share one playlist across service instances and callers, with no
     * locking around it.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Starts as UNKNOWN for each new service instance; the cancelled flag is set only by
     * onStartCommand and is not cleared afterwards.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Being static, it outlives each service instance, which is how a later EXPAND or SAVE intent
     * finds the playlist from an earlier LOAD.
     */
    private static Playlist loadedPlaylist;
}
