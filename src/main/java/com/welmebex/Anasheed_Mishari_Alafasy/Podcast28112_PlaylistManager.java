/*
 * Runs as an IntentService that loads, expands and saves a playlist on its single worker thread.
 * It records each phase as a PlaylistStatus in private SharedPreferences and reports results as
 * local broadcasts. A load reads a file through PlaylistLoader, can reject it by age, and stores
 * the result in the static currentPlaylist. An expand rebuilds that current playlist from four
 * resource string arrays through PlaylistExpander and may then save it, while a save writes the
 * current playlist to a file. Cancel intents are caught in onStartCommand on the main thread,
 * which sets a volatile flag and cancels the active loader or expander, and the worker checks
 * these after each step.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.welmebex.Anasheed_Mishari_Alafasy.Playlist.PlaylistExpander;
import com.welmebex.Anasheed_Mishari_Alafasy.Playlist.PlaylistLoader;
import com.welmebex.Anasheed_Mishari_Alafasy.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast28112_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance. Load, expand and setCurrentPlaylist replace
	 * it, and expand and save read it, so an expand or save needs an earlier load or
	 * setCurrentPlaylist call.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	// The IntentService thread will read this and quit if it's "true".
	// These are volatile to guarantee other threads won't see a cached
	// value
	private volatile boolean cancelled;
	/**
	 * Holds the last value written by setStatus. broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name in EXTRA_STATUS, so it must be set before those broadcasts are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so the main thread (onStartCommand, onDestroy) can cancel the work running on
	 * the worker thread. Each load and each save replaces playlistLoader with a new loader.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	
	// Intent actions
	private static final String ACTION_PREFIX = 
			"com.welmebex.Anasheed_Mishari_Alafasy.Podcast28112.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * onStartCommand acts on a cancel intent at once. The super call still queues it, and
	 * onHandleIntent then does nothing with it.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Intent extras
	private static final String EXTRA_PREFIX = 
	 "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.";
	
	/**
	 * Public because the result broadcasts carry the filename back to receivers under this key.
	 */
	public static final String EXTRA_FILENAME = 
			EXTRA_PREFIX + "extra.FILENAME";
	
	public static final String EXTRA_PLAYLIST_ID = 
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * If this extra is absent, onHandleIntent uses one day, 24*60*60*1000 = 86,400,000 ms.
	 * createLoadIntent always sends 0, which turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * A missing resource-ID extra reads as 0, which Resources.getStringArray rejects with
	 * Resources.NotFoundException.
	 */
	private static final String EXTRA_FILES_RES_ID = 
			EXTRA_PREFIX + "extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = 
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_STATUS = 
			EXTRA_PREFIX + "extra.STATUS";

	// Broadcast actions
	public static final String BROADCAST_PREFIX = 
			ACTION_PREFIX + "broadcast.";
	
	public static final String BROADCAST_PLAYLIST_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = 
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR = 
			BROADCAST_PREFIX + "ERROR";
	
	// Shared preferences
	private static final String PREFERENCE_NAME = 
			"com.welmebex.Anasheed_Mishari_Alafasy.Podcast28112.PlaylistManager";

	/**
	 * The preferences key under which setStatus stores the enum constant's name() and readStatus
	 * reads it back.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * Returns an intent which can be used to load a playlist by passing it
	 * to the <code>Context.startService()</code> method.
	 * 
	 * @param packageContext cannot be <code>null</code>
	 * @param inputFilename cannot be <code>null</code>
	 * @return cannot be <code>null</code>
	 */
	static Intent createLoadIntent(
			Context packageContext,
			String inputFilename) {
		
		// Names this class as the component, so startService delivers the intent to this service;
		// the data URI is null.
		Intent intent = new Intent(
				ACTION_LOAD, 
				null, 
				packageContext, 
				Podcast28112_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, inputFilename);
		
		// Set to zero to effectively disable this feature (ignore the age of
		// the playlist on disk).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Loads a playlist from a file.
	 * 
	 * @param inputFilename cannot be <code>null</code> or empty
	 * @param maxAgeMillis how old a playlist in UTC millisecs can be before it's
	 *     rejected.  Set this to 0 to effectively ignore playlist age. 
	 * @return could be <code>null</code> if the playlist wasn't loaded
	 */
	private Playlist loadPlaylist(String inputFilename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		
		playlistLoader = new PlaylistLoader();
		
		if (playlistLoader == null)
			return null;
		
		try {
			// Taken before open(), so the age is measured from the moment loading began.
			long currentTimeMillis = System.currentTimeMillis();
			
			playlistLoader.open(this, inputFilename);
			
			// A cancelled or failed loader returns null here without changing the status, so the
			// status stays LOADING as onHandleIntent set it.
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				// Check the age of the playlist data loaded. Don't use it if
				// it's too stale.
				long playlistTimeMillis = playlistLoader.timestamp;
				
				// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, the age
				// is larger than the limit, so the status becomes STALE and the method returns
				// null without reading the playlist.
				long playlistAgeMillis = currentTimeMillis - playlistTimeMillis;
				
				boolean tooOld = false;
				
				if (maxAgeMillis > 0) {
					// A negative age (creation time later than the device
					// time) is rejected as well
					if (playlistAgeMillis < 0 ||
						playlistAgeMillis > maxAgeMillis) {
						tooOld = true;
					}
				}

				// Don't use the playlist if it's too stale.
				if (tooOld) {
					setStatus(PlaylistStatus.STALE);
					
					return null;
					
				}
				// The playlist is read only after the age check passes. This method does not set
				// currentPlaylist; onHandleIntent does that after its cancellation check.
				loadedPlaylist = playlistLoader.readPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				
                                AudioService.onPlaylistLoaded(loadedPlaylist);
				
			}
			else {
				loadedPlaylist = null;
			}
		}
		catch (java.io.FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
				
		return loadedPlaylist;
	}
	
	// Reads the last saved status
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Returns UNKNOWN when the key was never written. Enum.valueOf throws
		// IllegalArgumentException if the stored text is not a constant's name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = 
				contextWrapper.getSharedPreferences(
						PREFERENCE_NAME, 
						MODE_PRIVATE);
		
		if (preferences != null) {
			if (preferences.contains(STATUS)) {
				status = PlaylistStatus.valueOf(
						preferences.getString(
								STATUS, 
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets other code provide the playlist that the next expand or save acts on, without a load.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	// Saves the playlist into a file
	private void savePlaylist(Playlist inputPlaylist, String inputFilename) {
		Playlist playlist = inputPlaylist;
		String filename = inputFilename;
		
		if (playlist != null &&
			filename != null &&
			!"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
                        playlistLoader = new PlaylistLoader(playlist);
			
			if (playlistLoader == null)
				return;
			
			try {
				playlistLoader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes the preferences synchronously, so readStatus in other components sees the
	 * new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		saveStatus(STATUS, status);
		
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Saves a status under the given key.
	 * 
	 * @param key cannot be <code>null</code> or empty
	 * @param value cannot be <code>null</code>
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = 
				getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				
				editor.commit();
			}
		}
	}
	
	/**
	 * Reports the current status field, so callers set the failure status before calling. A null
	 * filename or ID leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// Playlist manager service
	public Podcast28112_PlaylistManager() {
                // The name is passed to IntentService for its worker thread.
                super("Podcast28112_PlaylistManager");
	}
	

	/**
	 * These helpers read the persisted status, so they need no service instance. They report the
	 * last status written, not whether the service is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
				
		return playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
				
		return 
			status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
				
		return 
			status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// onCreate runs before any intent is handled, so every broadcast path finds
		// broadcastManager set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Cancel a running playlist load unless a save is in progress
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && 
				(playlistLoader.isRunning() || playlistLoader.isPending()))
			{
                                playlistLoader.state = LoaderState.CANCELLED;
			}
		}
		
		// Cancel a running expand operation
		if (playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService calls this on its worker thread, one queued intent at a time, so load,
		// expand and save never overlap within one instance.
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is validated, so isLoadingOrExpanding
				// reports true as soon as handling starts.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 
						24L * 60L * 60L * 1000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;
				}
				
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				
				// Checked after loadPlaylist returns, so a playlist that was read is still dropped
				// on cancellation and currentPlaylist keeps its old value.
				if (cancelled ||
					(playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

					return;
				}
				
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set before the broadcast is sent, so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = loadedPlaylist;
						
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(
								EXTRA_PLAYLIST_ID, 
								loadedPlaylist.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// EXTRA_STATUS tells the receiver why nothing loaded: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING when the loader failed or was cancelled without an
					// exception.
					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// This local variable shadows the static field of the same name for the rest of
				// this branch.
				Playlist currentPlaylist = Podcast28112_PlaylistManager.getCurrentPlaylist();
				
				String playlistID = null;
				Playlist expandedPlaylist = null;
				
				if (currentPlaylist != null) {
					playlistID = currentPlaylist.id;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					return;
				}
				
				int filesResID = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				
				int titlesResID = 
						intent.getIntExtra(
								EXTRA_TITLES_RES_ID, 
								0);
				
				int descriptionsResID = 
						intent.getIntExtra(
								EXTRA_DESCRIPTIONS_RES_ID, 
								0);
				
				int trackTypesResID = 
						intent.getIntExtra(
								EXTRA_TRACK_TYPES_RES_ID, 
								0);
				
				String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				// !"".equals(null) is true, so a missing filename passes this test. If
				// EXTRA_SAVE_AFTER_EXPANDING is true, savePlaylist then receives null and reports
				// ERROR_SAVING.
				boolean save = !"".equals(filename);
				save = 
					save && 
					intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, 
							false);
				
				// A cancel that arrives before the resources are read ends the expand here, and
				// currentPlaylist is left unchanged.
				if (cancelled) {
					expandedPlaylist = null;
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				// Expand the playlist with the track info from the resource
				// arrays
				else if (currentPlaylist != null) {
					Resources res = getResources();
							
					if (res != null) {
						// The new playlist keeps the current playlist's id and name. Description,
						// author and artwork are copied below, and the tracks come from the four
						// parallel resource arrays.
						playlistExpander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                                            
						if (playlistExpander != null) {

							String[] files = res.getStringArray(filesResID);
							String[] titles = res.getStringArray(titlesResID);
							String[] descriptions = 
									res.getStringArray(descriptionsResID);
							String[] trackTypes = 
									res.getStringArray(trackTypesResID);

							playlistExpander.description = currentPlaylist.description;
							playlistExpander.description = currentPlaylist.description;
							playlistExpander.author = currentPlaylist.author;
							playlistExpander.artwork = currentPlaylist.artwork;

							expandedPlaylist = playlistExpander.expand(
									files, 
									titles, 
									descriptions, 
									trackTypes).build();
						}
					}
				}
				
				// Checked again after expand() returns, because a cancel can arrive while it is
				// running.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);

					return;
				}
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
                                        
					AudioService.onPlaylistExpanded(currentPlaylist);
					
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Because of the local shadowing, this.currentPlaylist refers to the
						// static field, which is replaced with the expanded playlist before the
						// broadcast.
						this.currentPlaylist = expandedPlaylist;
						
						broadcastIntent.putExtra(
								EXTRA_PLAYLIST_ID, 
								expandedPlaylist.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// The save runs after the EXPANDED broadcast, so receivers get
					// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
					if (save)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only if its inputs are valid. Setting it here
				// makes isSavingOrExpanding true from the start.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlistToSave = Podcast28112_PlaylistManager.getCurrentPlaylist();
				
				savePlaylist(
						playlistToSave,
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy with an earlier intent.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// cancelled is never cleared in this class, so later intents handled by this same
				// instance also see it as true.
				cancelled = true;
				
	                        if (playlistLoader != null)
	                        {
		                        playlistLoader.state = LoaderState.CANCELLED;
	                        }
				
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				// Stops the service, after which onDestroy repeats the loader and expander
				// cancellation checks.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
