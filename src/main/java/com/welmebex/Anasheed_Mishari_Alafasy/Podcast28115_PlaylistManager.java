/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and checks its
 * age, EXPAND builds a larger playlist from the held one plus four string-array resources, and
 * SAVE writes the held playlist to a file. Each step writes a PlaylistStatus to a volatile field
 * and to private SharedPreferences, so the static isLoading, isSaving and isExpanding helpers can
 * read progress from any context. Results go out as local broadcasts, and the finished playlist is
 * kept in a static field that EXPAND and SAVE read. CANCEL is caught in onStartCommand on the main
 * thread, ahead of the queue, where it flags or cancels the running loader and expander.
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

public class Podcast28115_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28115.PlaylistManager.";
	private static final String NAME = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28115.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	private static final String LOAD = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28115.PlaylistManager.action.LOAD";
	private static final String EXPAND = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28115.PlaylistManager.action.EXPAND";
	private static final String SAVE = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28115.PlaylistManager.action.SAVE";
	private static final String CANCEL = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28115.PlaylistManager.action.CANCEL";

	private static final String PLAYLIST_LOADED = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28115.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28115.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28115.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28115.PlaylistManager.broadcast.ERROR";

	private static final String FILENAME = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 h × 60 min × 60 s × 1000 ms; this is the default max age when a LOAD intent carries no
	 * MAX_AGE_MILLISECS extra.
	 */
	private static final long MAX_AGE_ONE_DAY_MILLISECS = 86400000L;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile boolean cancelled;
	/**
	 * Static so the loaded or expanded playlist outlives this service instance and stays reachable
	 * through getCurrentPlaylist; EXPAND and SAVE both work from it.
	 */
	private static Playlist currentPlaylist;


	public Podcast28115_PlaylistManager() {
		super("Podcast28115_PlaylistManager");
	}
	
	/**
	 * Sets the max age to zero, which loadPlaylist treats as no age limit, unlike the one-day
	 * default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD, null, context, Podcast28115_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Opens the file through a fresh loader held in the loader field so a cancel can reach it, and
	 * reads the playlist only if the loader is neither cancelled nor failed. Returns null for
	 * stale, missing, unreadable, cancelled or failed input; in the last two cases no status is
	 * set here, so the caller's LOADING stays.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before opening, so the age is measured against the time of the request
				// rather than the time reading finished.
				long ageZeroTime = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = ageZeroTime - loader.timestamp;
					// A max age of zero or less accepts a playlist of any age.
					if (maxAge > 0) {
						// A negative age means a timestamp in the future. Example: with maxAge
						// 86400000 and a file stamped two days back, age is 172800000, so the
						// status becomes STALE and null is returned.
						if (age < 0 || age > maxAge) {
							newStatus = PlaylistStatus.STALE;
							setStatus(newStatus);
							return playlist;
						}
					}
					playlist = loader.readPlaylist(this);
					newStatus = PlaylistStatus.FRESH;
					setStatus(newStatus);
					// The audio service learns of the playlist before onHandleIntent sends the
					// LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException ex) {
				newStatus = PlaylistStatus.NOT_FOUND;
				setStatus(newStatus);
			} catch (IOException ex) {
				ex.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(newStatus);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status saved by writeStatus under the same preferences name and key, so it works
	 * without a running service, and gives UNKNOWN if nothing was stored. valueOf throws if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(NAME,
				Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			status = PlaylistStatus.valueOf(pref.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
		// without touching disk.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the loader field, which onDestroy leaves uncancelled while the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Each call updates both the field and the preferences; the synchronous commit in writeStatus
	 * lets the static readers see the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(STATUS_KEY, newStatus);
	}

	private void writeStatus(String keyName, PlaylistStatus status) {
		SharedPreferences pref = this.getSharedPreferences(NAME,
				Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(keyName, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The ERROR broadcast carries the current status name, so callers set the specific failure
	 * status first and receivers can tell which phase failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, status.name());
		if (filename != null) intent.putExtra(FILENAME, filename);
		if (playlistId != null) intent.putExtra(PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here, and also as saving in isSaving.
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending loader is marked cancelled unless a save is in progress, so a save
		// already under way is not cut short; a pending or running expander is cancelled in every
		// case.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
		final String action = intent.getAction();
        // Load the playlist file.
        if (LOAD.equals(action)) {
            // LOADING is persisted before the filename is checked, so isLoading reports true from
            // the start of the request.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(FILENAME);
            long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS,
                    MAX_AGE_ONE_DAY_MILLISECS);
            if (filename == null || "".equals(filename)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Any of three cancel signals discards the result: the flag set in onStartCommand, the
            // loader's own state, or an expander cancelled by CANCEL.
            if (cancelled ||
            		(loader != null && loader.isCancelled()) ||
                    (expandTask != null && expandTask.isCancelled())) {
               	setStatus(PlaylistStatus.CANCELLED_LOADING);
               	broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                	Intent intent2 = new Intent();
                	intent2.setAction(PLAYLIST_LOADED);
                	intent2.addCategory(Intent.CATEGORY_DEFAULT);
                	// Stored before broadcasting so a receiver that calls getCurrentPlaylist sees
                	// the new playlist.
                	currentPlaylist = playlist;
                	intent2.putExtra(FILENAME, filename);
                	intent2.putExtra(PLAYLIST_ID,	playlist.id);
                	broadcastManager.sendBroadcast(intent2);
                }
            } else {
            	Intent intent2 = new Intent();
            	intent2.setAction(PLAYLIST_NOT_LOADED);
            	intent2.addCategory(Intent.CATEGORY_DEFAULT);
            	// STATUS tells receivers why it failed: STALE, NOT_FOUND, ERROR_LOADING, or still
            	// LOADING when the loader failed without an exception.
            	intent2.putExtra(STATUS, status.name());
            	intent2.putExtra(FILENAME, filename);
            	broadcastManager.sendBroadcast(intent2);
            }

        } else if (EXPAND.equals(action)) {
            // Expand the playlist.
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs a playlist already held from an earlier LOAD, EXPAND or
            // setCurrentPlaylist; with none it fails at once.
            Playlist oldPlaylist = currentPlaylist;
            if (oldPlaylist == null) {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
                return;
            }
            Playlist newPlaylist = null;
            String playlistId = oldPlaylist.id;
            // Each resource id extra must name a string array, since getStringArray is called on
            // all four below.
            int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(FILENAME);
            boolean save = false;
            // Saving needs the SAVE_AFTER_EXPANDING extra. A null filename still passes this check
            // and then ends in ERROR_SAVING inside savePlaylist.
            if (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false)) {
            	save = true;
            }
            if (cancelled) {
               	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               	broadcastError(null, oldPlaylist.id);
               	return;
            } else if (oldPlaylist != null) {
            	Resources res = getResources();
            	if (res != null) {
            		// The expander is given the old playlist's id and name, and the author,
            		// description, link and artwork are copied, so the expanded playlist carries
            		// the same id and metadata.
            		expandTask = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
            		if (expandTask != null) {
            			String[] files = res.getStringArray(filesResId);
            			String[] titles = res.getStringArray(titlesResId);
            			String[] descriptions = res.getStringArray(descriptionsResId);
            			String[] trackTypes = res.getStringArray(trackTypesResId);
                		expandTask.author = oldPlaylist.author;
                		expandTask.description = oldPlaylist.description;
                		expandTask.link = oldPlaylist.link;
            			expandTask.artwork = oldPlaylist.artwork;
            			newPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
                	}
            	}
            	
            }
            // Checked after building, so a cancel during expand discards the result.
            if (expandTask != null && expandTask.isCancelled()) {
               	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               	broadcastError(null, playlistId);
                return;
            }
            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The audio service is called with the old playlist, before currentPlaylist is
                // replaced below.
                AudioService.onPlaylistExpanded(oldPlaylist);
                if (newPlaylist != null) {
                	Intent intent2 = new Intent();
                	intent2.setAction(PLAYLIST_EXPANDED);
                	intent2.addCategory(Intent.CATEGORY_DEFAULT);
                	currentPlaylist = newPlaylist;
                	intent2.putExtra(PLAYLIST_ID, newPlaylist.id);
                	broadcastManager.sendBroadcast(intent2);
                }
                // Saving comes after the EXPANDED broadcast, so the status moves from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (save) {
                	savePlaylist(newPlaylist, filename);
                }
            } else {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, playlistId);
            }
        } else if (SAVE.equals(action)) {
        	// savePlaylist sets SAVING again and replaces it with ERROR_SAVING if no playlist is
        	// held or the filename is null or empty.
        	setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
        } else if (CANCEL.equals(action)) {
            // Nothing to do.
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        // CANCEL is handled here on the main thread because super.onStartCommand only queues
	        // the intent behind the work in progress; the flag, the loader state and the expander
	        // cancel reach the running task directly.
	        if (CANCEL.equals(action)) {
	        	cancelled = true;
	    		if (loader != null) {
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if (expandTask != null) {
	    			expandTask.cancel();
	    		}
	    		// stopSelf leads to onDestroy, which again cancels a pending or running expander
	    		// and, unless a save is in progress, the loader.
	    		stopSelf();
	        }
	    }
	    // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
	    return super.onStartCommand(intent, flags, startId);
	}

}
