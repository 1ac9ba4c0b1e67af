/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeping each step's
 * status as a string in shared preferences and reporting outcomes through local broadcasts. A load
 * reads a file through a PlaylistLoader, checks its age and hands the result to AudioService. An
 * expand merges tracks from four string-array resources into the static current playlist through a
 * PlaylistExpander, and can then save the result. A save writes the current playlist. Cancel
 * requests arrive through onStartCommand on the main thread, which sets volatile flags and stops
 * the service; the static current playlist is replaced by each successful load or expansion.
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

public class Podcast28120_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name starts with this prefix; extra keys are built on a separate
	 * prefix instead.
	 */
	final private static String MANAGER_PREFIX = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28120.PlaylistManager.";
	final private static String PREFS_NAME = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28120.PlaylistManager";
	final private static String BROADCAST_PREFIX;
	final private static String ACTION_PREFIX;
	final private static String EXTRA_PREFIX;
	final private static String PREFS_STATUS = "STATUS";
	
	final private static String BROADCAST_LOADED;
	final private static String BROADCAST_NOT_LOADED;
	final private static String BROADCAST_EXPANDED;
	final private static String BROADCAST_SAVED;
	final private static String BROADCAST_ERROR;
	
	final private static String ACTION_LOAD;
	final private static String ACTION_EXPAND;
	final private static String ACTION_SAVE;
	final private static String ACTION_CANCEL;
	
	final private static String EXTRA_FILENAME;
	final private static String EXTRA_MAX_AGE_MILLISECS;
	final private static String EXTRA_PLAYLIST_ID;
	final private static String EXTRA_STATUS;
	final private static String EXTRA_FILES_RES_ID;
	final private static String EXTRA_TITLES_RES_ID;
	final private static String EXTRA_DESCRIPTIONS_RES_ID;
	final private static String EXTRA_TRACK_TYPES_RES_ID;
	final private static String EXTRA_SAVE_AFTER_EXPANDING;
	
	/**
	 * Static, so it outlives a single service instance; expand and save read it, and
	 * broadcastLoaded, broadcastExpanded and setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These are volatile because onStartCommand and onDestroy read or cancel them on the main
	 * thread while onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelRequested;
	/**
	 * Mirrors the last status written to preferences and is sent in the not-loaded and error
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	static {
		BROADCAST_PREFIX = MANAGER_PREFIX + "broadcast.";
		ACTION_PREFIX = MANAGER_PREFIX + "action.";
		EXTRA_PREFIX = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.";

		BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
		BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
		BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
		BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
		BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
		
		ACTION_LOAD = ACTION_PREFIX + "LOAD";
		ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
		ACTION_SAVE = ACTION_PREFIX + "SAVE";
		ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
		
		EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
		EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	}
	
	public Podcast28120_PlaylistManager() {
		super("Podcast28120_PlaylistManager");
	}
	
	/**
	 * Receivers can match any broadcast from this service by this prefix.
	 */
	public static String getActionPrefix() {
		return MANAGER_PREFIX;
	}
	
	/**
	 * A max age of 0 turns the age check off; if the extra were absent, onHandleIntent would use a
	 * one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast28120_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader ends
	 * cancelled or failed after open; in that last case the status is not changed here and stays
	 * LOADING. The loader is kept in the field so a cancel request can reach it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist loaded = null;
		PlaylistStatus statusUpdate = null;
		long ageMillis = 0L;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so age is measured from the start of the load.
				// With a one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms earlier is
				// STALE, and a future timestamp gives a negative age, which is also STALE.
				long now = System.currentTimeMillis();
				
				loader.open(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					ageMillis = now - loader.timestamp;
					// A positive max age rejects files older than it or dated in the future
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						loaded = loader.readPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loaded);
					} else {
						updateStatus(PlaylistStatus.STALE);
						loaded = null;
					}
				}
			} catch (FileNotFoundException fnf) {
				loaded = null;
				statusUpdate = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioex) {
				loaded = null;
				ioex.printStackTrace();
				statusUpdate = PlaylistStatus.ERROR_LOADING;
			}
		
			// Exceptions only record the status, which is written once here after the try block.
			if (statusUpdate != null) {
				updateStatus(statusUpdate);
			}
		}
		
		return loaded;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads preferences rather than the instance field, so callers can check progress without a
	 * running service. A missing key gives UNKNOWN; a stored string that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && (prefs.contains(PREFS_STATUS))) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the field holds the saving loader, so it is not marked cancelled; a
		// running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 1000 * 60 * 60 * 24 is 86,400,000 ms, one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				
				if (fileName != null && !"".equals(fileName)) {
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
					
					// Checked after the load, so a cancel that arrives during reading reports
					// CANCELLED_LOADING as an error even if a playlist was read. A cancelled
					// expander left from earlier work in this instance also counts.
					if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						PlaylistStatus statusUpdate = PlaylistStatus.CANCELLED_LOADING;
						updateStatus(statusUpdate);
						broadcastError(fileName, null);
						return;
					}
					
					if (loadedPlaylist != null) {
						broadcastLoaded(loadedPlaylist, fileName);
					} else {
						// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
						// apart, or see LOADING when the loader was cancelled or failed without an
						// exception.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					PlaylistStatus statusUpdate = PlaylistStatus.ERROR_LOADING;
					updateStatus(statusUpdate);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// The static field is read once so later steps all work on the same playlist.
				Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					String playlistId = playlist.id;
					
					// A missing extra gives 0, and getStringArray throws
					// Resources.NotFoundException for an unknown id, so callers must supply all
					// four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					Playlist expandedPlaylist = null;
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean save = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelRequested) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] fileNames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Reads the volatile field once. The builder starts from the
								// current playlist's tracks before the resource tracks are given
								// to expand().
								Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.items = playlist.items;
								currentExpander.description = playlist.description;
								currentExpander.name = playlist.name;
								currentExpander.kind = playlist.kind;
								expandedPlaylist = currentExpander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Catches a cancel that arrived while expand() ran.
					if (expander != null && expander.isCancelled()) {
						PlaylistStatus statusUpdate = PlaylistStatus.CANCELLED_EXPANDING;
						updateStatus(statusUpdate);
						broadcastError(null, playlistId);
						return;
					}
					
					if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						// broadcastExpanded makes the expanded playlist current before any save
						// starts.
						broadcastExpanded(expandedPlaylist);
						
						if (save) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static current playlist; a null playlist or a null or empty name ends
				// as ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}
			
		}
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				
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
	
	/**
	 * Stores a loader wrapping the playlist in the shared field, where onDestroy's SAVING check
	 * leaves it uncancelled. Success broadcasts and returns early; every other path falls through
	 * to the error report.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			updateStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				
				try {
					loader.save(this, fileName);
					updateStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
					return;
				} catch (IOException ioex) {
					ioex.printStackTrace();
				}
			}
		}
		
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Updates both the field and preferences; commit writes synchronously, so readStatus in
	 * another component sees the new value as soon as this returns.
	 */
	private void updateStatus(PlaylistStatus statusUpdate) {
		status = statusUpdate;
		writeStatus(PREFS_STATUS, status);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The playlist is made current before the broadcast is sent, so a receiver calling
	 * getCurrentPlaylist gets it.
	 */
	private void broadcastLoaded(Playlist loaded, String fileName) {
		if (loaded != null) {
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(BROADCAST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = loaded;
			loadedIntent.putExtra(EXTRA_FILENAME, fileName);
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
			broadcastManager.sendBroadcast(loadedIntent);
		}
	}

	private void broadcastExpanded(Playlist expanded) {
		if (expanded != null) {
			Intent expandedIntent = new Intent();
			expandedIntent.setAction(BROADCAST_EXPANDED);
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = expanded;
			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
			broadcastManager.sendBroadcast(expandedIntent);
		}
	}

	private void broadcastSaved(String fileName) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, fileName);
		
		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * The status extra tells receivers which step failed or was cancelled; the file name and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(errorIntent);
	}

}
