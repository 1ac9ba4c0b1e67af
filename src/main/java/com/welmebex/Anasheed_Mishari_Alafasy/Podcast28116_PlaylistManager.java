/*
 * Runs playlist load, expand and save requests as a queued background service, one intent at a
 * time on the IntentService worker thread. CANCEL intents are caught early in onStartCommand on
 * the main thread and flag running work through volatile fields. Each step records a
 * PlaylistStatus both in the instance field and in private shared preferences, so other code can
 * query progress through the static getStatus helpers. Results go out as local broadcasts. A
 * loaded or expanded playlist is stored in the static currentPlaylist before its broadcast is
 * sent. EXPAND and SAVE both work on that stored playlist, so it must first be set by a LOAD or by
 * setCurrentPlaylist.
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

public class Podcast28116_PlaylistManager extends IntentService {

  /**
   * Static, so it outlives each service instance and is shared with package code through
   * getCurrentPlaylist and setCurrentPlaylist; it stays null until a load, an expand or
   * setCurrentPlaylist stores one.
   */
  private static Playlist currentPlaylist;

  /**
   * Mirrors the last value written by setStatus; sendErrorBroadcast reads it, so a status must be
   * set before an error broadcast to report the right cause.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private LocalBroadcastManager broadcastManager;

  /**
   * Set only by a CANCEL in onStartCommand and never cleared here, so it stays true for every
   * later request in the same service instance.
   */
  private volatile boolean cancelled;
  /**
   * These hold the latest expander and loader and are not reset between requests, so the LOAD
   * cancellation check and onDestroy may see an object left by an earlier request.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;

  public Podcast28116_PlaylistManager() {
    super(Podcast28116_PlaylistManager.class.getSimpleName());
  }

  /**
   * Builds a LOAD request with a maximum age of 0, which loadPlaylist treats as accepting any age.
   */
  static Intent createLoadIntent(Context context, String playlistFile) {
    Intent intent = new Intent(
        "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28116.PlaylistManager.action.LOAD", null, context,
        Podcast28116_PlaylistManager.class);
    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", playlistFile);
    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the read playlist, or null when the loader failed, was cancelled, the file was stale
   * or an exception occurred. The status then tells which: STALE, NOT_FOUND, ERROR_LOADING, or
   * still LOADING when the loader reports failure or cancellation without throwing.
   */
  private Playlist loadPlaylist(String playlistFile, long maxAgeMilliseconds) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before open, so time spent opening does not count toward the age.
        long now = System.currentTimeMillis();
        loader.open(this, playlistFile);
        if (!loader.hasFailed() && !loader.isCancelled()) {
          long age = now - loader.timestamp;
          // Example: a maximum of 86400000 and a file stamped 1000 ms ago gives age 1000, which is
          // accepted; a timestamp in the future gives a negative age and counts as stale.
          if (maxAgeMilliseconds <= 0L || (age >= 0L && age <= maxAgeMilliseconds)) {
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // Hand the loaded playlist to AudioService
            AudioService.onPlaylistLoaded(playlist);
          } else {
            // Playlist is older than the allowed maximum age
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        // This catch must stay before the IOException one, since FileNotFoundException is a
        // subclass and would otherwise be caught there.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the persisted status, so it reflects the last setStatus from any service instance. No
   * stored value gives UNKNOWN, and a stored string that is not a constant name makes valueOf
   * throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences =
        context.getSharedPreferences(
            "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28116.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      if (sharedPreferences.contains("STATUS")) {
        String status =
            sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        result = PlaylistStatus.valueOf(status);
      }
    }
    return result;
  }

  /**
   * Action and broadcast names start with this prefix; extra keys use a different prefix without
   * the Podcast28116 segment, so receivers cannot build extra keys from it.
   */
  public static String getActionPrefix() {
    return "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28116.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Needs a non-null playlist and a non-empty file name; otherwise, or on IOException, it ends
   * with ERROR_SAVING and an error broadcast carrying the file name, which may be null. Success
   * moves from SAVING to SAVED, then sends a PLAYLIST_SAVED broadcast.
   */
  private void savePlaylist(Playlist playlist, String playlistFile) {
    boolean error = false;
    if (playlist != null && playlistFile != null && !"".equals(playlistFile)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, playlistFile);
          setStatus(PlaylistStatus.SAVED);
          sendSavedBroadcast(playlistFile);
        } catch (IOException e) {
          e.printStackTrace();
          error = true;
        }
      }
    } else {
      error = true;
    }
    // The status is set before the broadcast because sendErrorBroadcast copies the current status
    // into its STATUS extra.
    if (error) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(playlistFile, null);
    }
  }

  /**
   * Updates the in-memory field and the shared preferences together; commit writes synchronously,
   * so a getStatus call right after sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", status);
  }

  private void sendSavedBroadcast(String playlistFile) {
    Intent broadcastIntent = new Intent();
    broadcastIntent
        .setAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28116.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent
        .putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", playlistFile);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Stores the enum name, which getStatus turns back with valueOf, so renaming a constant breaks
   * reading values stored earlier.
   */
  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences sharedPreferences =
        getSharedPreferences("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28116.PlaylistManager", MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Either argument may be null and is then left out; receivers tell failures apart by the STATUS
   * extra.
   */
  private void sendErrorBroadcast(String playlistFile, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent
        .setAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28116.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.STATUS", status.name());
    if (playlistFile != null) {
      broadcastIntent
          .putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", playlistFile);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.PLAYLIST_ID",
          playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These helpers read the persisted status, not the field, so they work from any component
   * holding a ContextWrapper.
   */
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING)
        || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING)
        || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * The broadcast manager is created here, so none of the send methods may run before onCreate.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    // Prepare for sending broadcasts
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * While the status is SAVING the loader is not marked cancelled, but the expander is cancelled
   * in any status; only running or pending work is touched.
   */
  @Override
  public void onDestroy() {
    // Cancel running tasks
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isRunning() || loader.isPending())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Each branch sets its starting status first, so getStatus reports LOADING, EXPANDING or SAVING
   * while the request runs.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    // Only one queued request is processed at a time

    if (intent != null) {
      final String action = intent.getAction();
      if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28116.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String playlistFile =
            intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME");
        // 86400000 ms is one day; it applies only when the sender omits the extra, since
        // createLoadIntent always sets 0.
        long maxAgeMilliseconds =
            intent.getLongExtra(
                "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.MAX_AGE_MILLISECS",
                86400000L);
        // A null or empty file name skips loading and ends as ERROR_LOADING.
        if (playlistFile != null && !"".equals(playlistFile)) {
          Playlist playlist = loadPlaylist(playlistFile, maxAgeMilliseconds);
          // Publishes only if no cancel arrived and neither the loader nor the
          // expander was cancelled. Otherwise the request ends as CANCELLED_LOADING.
          if (!cancelled
              && (loader == null || !loader.isCancelled())
              && (expander == null || !expander.isCancelled())) {
            // A null result without cancellation sends PLAYLIST_NOT_LOADED with the status
            // loadPlaylist left, such as STALE or NOT_FOUND.
            if (playlist != null) {
              if (playlist != null) {
                // Publish the loaded playlist
                Intent broadcastIntent = new Intent();
                broadcastIntent
                    .setAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28116.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before sending, so a receiver that calls getCurrentPlaylist gets this
                // playlist.
                setCurrentPlaylist(playlist);
                broadcastIntent.putExtra(
                    "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", playlistFile);
                broadcastIntent
                    .putExtra(
                        "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.PLAYLIST_ID",
                        playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
            } else {
              // Something went wrong
              Intent broadcastIntent = new Intent();
              broadcastIntent
                  .setAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.STATUS",
                  status.name());
              broadcastIntent
                  .putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", playlistFile);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(playlistFile, null);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(playlistFile, null);
        }
      } else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28116.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // Expansion starts from the stored current playlist; without one the request ends as
        // ERROR_EXPANDING with neither a file name nor an ID in the broadcast.
        Playlist placeholderPlaylist = getCurrentPlaylist();
        if (placeholderPlaylist != null) {
          String placeholderPlaylistId = placeholderPlaylist.id;
          // Expand the current playlist from the given resource arrays
          int[] expandedArrays = new int[4];
          // Each array ID defaults to 0 when its extra is missing, so a caller must supply all
          // four.
          expandedArrays[0] =
              intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILES_RES_ID", 0);
          expandedArrays[1] =
              intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TITLES_RES_ID", 0);
          expandedArrays[2] =
              intent.getIntExtra(
                  "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          expandedArrays[3] =
              intent.getIntExtra(
                  "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String playlistFile =
              intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME");
          // A null file name passes the empty-string test, so a requested save still runs and
          // savePlaylist rejects it with ERROR_SAVING; only an empty string turns saving off.
          boolean saveAfterExpanding =
              !"".equals(playlistFile)
              && intent
                  .getBooleanExtra(
                      "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                      false);
          // A cancel that arrived before this point ends the request early without building
          // anything.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, placeholderPlaylist.id);
            return;
          } else if (placeholderPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              expander =
                  new Playlist.PlaylistExpander(placeholderPlaylist.id,
                      placeholderPlaylist.name);
              if (expander != null) {
                String[] expandableFiles = resources
                    .getStringArray(expandedArrays[0]);
                String[] expandedTitles = resources
                    .getStringArray(expandedArrays[1]);
                String[] expandedDescriptions = resources
                    .getStringArray(expandedArrays[2]);
                String[] expandedTrackTypes = resources
                    .getStringArray(expandedArrays[3]);

                expander.name = placeholderPlaylist.name;
                expander.description = placeholderPlaylist.description;
                expander.artwork = placeholderPlaylist.artwork;
                expander.link = placeholderPlaylist.link;
                // The expander takes the placeholder's ID, name, description, artwork and link,
                // then builds a new playlist from the four resource arrays.
                playlist = expander.expand(expandableFiles, expandedTitles,
                    expandedDescriptions, expandedTrackTypes).build();

              }
            }
          }
          // A cancel during expansion drops any built playlist and reports CANCELLED_EXPANDING
          // with the placeholder's ID.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, placeholderPlaylistId);
          } else {
            if (playlist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService receives the placeholder playlist, and the expanded one then replaces
              // it as current.
              AudioService.onPlaylistExpanded(placeholderPlaylist);
              // Publish the expanded playlist
              if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent
                    .setAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28116.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(playlist);
                broadcastIntent.putExtra(
                    "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
              // Saving follows the EXPANDED broadcast, so the status moves on to SAVING and then
              // to SAVED or ERROR_SAVING.
              if (saveAfterExpanding) {
                savePlaylist(playlist, playlistFile);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              sendErrorBroadcast(null, placeholderPlaylistId);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
        }

      } else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28116.PlaylistManager.action.SAVE".equals(action)) {
        // savePlaylist sets SAVING again; a null current playlist or a null or empty file name
        // ends as ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = getCurrentPlaylist();
        String playlistFile =
            intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, playlistFile);

      } else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28116.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a CANCEL reaches running work at once
   * through the volatile fields instead of waiting behind it in the queue.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28116.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // The CANCEL intent is still passed to super below and later reaches onHandleIntent, where
        // it does nothing.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
