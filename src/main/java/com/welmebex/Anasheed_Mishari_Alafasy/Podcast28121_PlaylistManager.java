/*
 * Runs playlist work on an IntentService worker thread, where each queued Intent either loads a
 * playlist file, expands the loaded playlist from string-array resources, or saves it to a file.
 * Each step goes through setStatus, which writes the PlaylistStatus name into private
 * SharedPreferences so the static getStatus helpers can read it from any Context. Each outcome is
 * announced as a local broadcast carrying the filename, playlist id or status. The loaded playlist
 * lives in a static field that load writes and expand and save read, so expand and save need an
 * earlier load or setLoadedPlaylist. Cancel requests reach onStartCommand on the main thread and
 * are checked after each load or expand.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast28121_PlaylistManager extends IntentService {
    /**
     * Broadcast actions sent to local receivers; every outgoing Intent also carries
     * CATEGORY_DEFAULT.
     */
    private static final String TAG_PLAYLIST_LOADED = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28121.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String TAG_PLAYLIST_NOT_LOADED = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String TAG_PLAYLIST_SAVED = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28121.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String TAG_PLAYLIST_EXPANDED = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28121.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String TAG_ERROR = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28121.PlaylistManager.broadcast.ERROR";
    /**
     * Actions accepted by onHandleIntent and onStartCommand; they share the prefix returned by
     * getActionPrefix.
     */
    private static final String ACTION_LOAD = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28121.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28121.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28121.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28121.PlaylistManager.action.CANCEL";
    /**
     * Extra keys use a shorter prefix than the actions, so getActionPrefix does not match them.
     */
    private static final String EXTRA_FILENAME = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PREFERENCE_NAME = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28121.PlaylistManager";
    private static final String PREFERENCE_TAG_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance; IntentService stops itself once its queue is
     * empty, and the next start builds a new instance with fresh instance fields.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so once a CANCEL arrives, any later LOAD or EXPAND handled by this
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    public Podcast28121_PlaylistManager() {
        super("Podcast28121_PlaylistManager");
    }
    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so the file is read whatever
     * its timestamp; the one-day default in onHandleIntent applies only when this extra is absent.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, ctx, Podcast28121_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
    /**
     * Returns null when the loader is cancelled or fails, or when the file is stale, missing or
     * unreadable, with status set to match. The loader goes in a field so onStartCommand and
     * onDestroy can cancel it mid-read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from just before the file is opened. With maxAgeMillis
                // 86,400,000 and a file timestamp two days older (age 172,800,000), the file
                // counts as STALE and is not read; a timestamp in the future gives a negative age
                // and is also stale.
                long n = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = n - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Runs before onHandleIntent stores the playlist in loadedPlaylist and
                        // sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }
    /**
     * Returns UNKNOWN when no status has been written. Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREFERENCE_TAG_STATUS)) {
                s = PlaylistStatus.valueOf(pref.getString(PREFERENCE_TAG_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return s;
    }
    public static String getActionPrefix() {
        return "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28121.PlaylistManager.";
    }
    /**
     * Lets callers seed the playlist that EXPAND and SAVE read without running a LOAD.
     */
    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }
    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING. On success the
     * method returns early, so the error status and broadcast at the end are reached only on
     * failure.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        persistStatus(PREFERENCE_TAG_STATUS, status);
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent it = new Intent();
        it.setAction(TAG_PLAYLIST_SAVED);
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(it);
    }
    private void persistStatus(String tag, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(tag, status.name());
                editor.commit();
            }
        }
    }
    /**
     * The current status name lets receivers tell which failure occurred; filename and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent it = new Intent();
        it.setAction(TAG_ERROR);
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            it.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            it.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(it);
    }
    /**
     * Null until a load or expand succeeds or setLoadedPlaylist is called.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    /**
     * These helpers read the persisted status, not the field, so they report the last status
     * written even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = getStatus(ctx);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = getStatus(ctx);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }
    @Override public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this, and onCreate runs before any onHandleIntent call.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    @Override public void onDestroy() {
        // The loader is not cancelled while a save is under way.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename check, so even an immediate failure
                // passes through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist p = loadPlaylist(filename, maxAgeMillis);
                // Checked after the load returns, so a cancel during the read discards even a
                // successfully read playlist. A cancelled expander left by an earlier EXPAND in
                // this instance also counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (p != null) {
                    if (p != null) {
                        Intent it = new Intent();
                        it.setAction(TAG_PLAYLIST_LOADED);
                        it.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting, so receivers that call getLoadedPlaylist get
                        // the new playlist.
                        loadedPlaylist = p;
                        it.putExtra(EXTRA_FILENAME, filename);
                        it.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcaster.sendBroadcast(it);
                    }
                } else {
                    Intent it = new Intent();
                    it.setAction(TAG_PLAYLIST_NOT_LOADED);
                    it.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
                    // loader reported failure without throwing.
                    it.putExtra(EXTRA_STATUS, status.name());
                    it.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(it);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = loadedPlaylist;
                if (p == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so cancel and error broadcasts name the playlist that was being expanded.
                String prevId = p.id;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] types;
                Playlist newPlaylist = null;
                // Each id defaults to 0, which Resources.getStringArray rejects with
                // NotFoundException, so all four ids must be supplied.
                int resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int resId2 = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int resId3 = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int resId4 = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                } else if (p != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field so onStartCommand and onDestroy can cancel it during
                        // expand.
                        expander = new Playlist.PlaylistExpander(p.id, p.name);
                        if (expander != null) {
                            files = res.getStringArray(resId);
                            titles = res.getStringArray(resId2);
                            descriptions = res.getStringArray(resId3);
                            types = res.getStringArray(resId4);
                            Playlist.PlaylistExpander currentExpander = expander;
                            currentExpander.author = p.author;
                            currentExpander.name = p.name;
                            currentExpander.name = p.name;
                            currentExpander.description = p.description;
                            newPlaylist = currentExpander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }
                // Checked after expand, so a cancel during expansion discards the new playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, prevId);
                    return;
                }
                // Status moves to EXPANDED and loadedPlaylist is replaced before the broadcast.
                // When saving follows, the status then moves to SAVING and ends at SAVED or
                // ERROR_SAVING.
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(p);
                    if (newPlaylist != null) {
                        Intent it = new Intent();
                        it.setAction(TAG_PLAYLIST_EXPANDED);
                        it.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = newPlaylist;
                        it.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(it);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, prevId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid.
                setStatus(PlaylistStatus.SAVING);
                Playlist p = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    /**
     * Runs on the main thread as each Intent arrives, before it joins the worker queue. A CANCEL
     * stops the current loader and expander at once, while its queued copy does nothing in
     * onHandleIntent.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
