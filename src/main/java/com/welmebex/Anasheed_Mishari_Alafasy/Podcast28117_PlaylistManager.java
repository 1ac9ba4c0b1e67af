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
 * IntentService that runs load, expand, save and cancel commands one at a time on a worker thread.
 * Results go out as local broadcasts, and the last status is kept in shared preferences so
 * getStatus can read it from elsewhere.
 */
public class Podcast28117_PlaylistManager extends IntentService {

	/**
	 *  Constants
	 **/ 
	
	// action prefix
	private static final String ACTION_PREFIX = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28117.PlaylistManager.";
	
	// extra prefix
	private static final String EXTRA_PREFIX = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.";
	
	// in
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// out
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR"; 	
	
	// command extras
	static final String EXTRA_FILE_NAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_NAME = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";	
	
	// maximum age of saved playlist (in millisecs) before considering it to be stale and requiring a refresh = 24 hours 
	private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;	
	/** extra to override default of MAX_AGE_MILLISECS */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";	

	/** extras for expanding playlist */ 
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/** Status names */
	private static final String STATUS = "STATUS";
	
	// preferences
	private static final String PREF_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	 
	// expander
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 * Nothing here resets it, so once set, every later load or expand in this service instance
	 * counts as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the last value passed to setStatus. onDestroy and the status extras of broadcasts read
	 * this copy, not the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// the current playlist object
	private static Playlist currentPlaylist;
	
	// for sending local broadcasts 
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Replaced by every load and every save, so it always refers to the last operation started.
	 * Cancel and onDestroy act on that instance.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	public Podcast28117_PlaylistManager() {
		super("Podcast28117_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so none can be sent before onCreate has run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// if we're loading an existing playlist, cancel it
		if (status != PlaylistStatus.SAVING) { // not an issue when saving	
			// During a save the loader is left alone so the write can finish. Only a pending or
			// running load is marked cancelled.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// cancel expander
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/*
	 *  (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			// cancel required?
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Cancel is handled here on the main thread because onHandleIntent would only see
				// it after the current request finished. The super call still queues the intent,
				// and there it does nothing.
				cancelled = true;
				
				// get the playlist loader to stop loading
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				// get the playlist expander to cancel
				if (expander != null) {
					expander.cancel();
				}
		        
		    	// stop the service
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Creates an intent with parameters to load a playlist
	 * 
	 * @param context
	 * @param filename
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast28117_PlaylistManager.class);
		intent.putExtra(Podcast28117_PlaylistManager.EXTRA_FILE_NAME, filename);
		// Zero turns off the age check in loadPlaylist, so a file opened through this intent is
		// never STALE. The 24 hour default applies only when the extra is absent.
		intent.putExtra(Podcast28117_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // 0 = no limit; default is Podcast28117_PlaylistManager.MAX_AGE_MILLISECS;
		return intent;
	}
	
	/*
	 * Loads a playlist
	 *  
	 * @param filename
	 * @param maxAgeMillisecs - maximum age of the loaded file before treating it as stale; 0 or less means no limit
	 * @return the loaded playlist, or null if it was not loaded
	 */	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		PlaylistStatus errorStatus = null;
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null; // abort (cannot load)
		}
		try {
			// The time is taken before loading. Age is measured from the timestamp stored with the
			// file.
			final long now = System.currentTimeMillis();
			
			loader.open(this, filename);

			// Cancelled while loading playlist
			if (loader.isCancelled() || loader.hasFailed()) {
				// Leaves the status at LOADING. The caller decides how a cancellation is reported.
				return null;
			}
			
			// Check age
			final long age = now - loader.timestamp;
			// Only applies when maxAgeMillisecs is above 0. A negative age (timestamp in the
			// future) also counts as stale. Example: a limit of 86,400,000 ms and a file saved 25
			// hours ago gives an age of 90,000,000, so the result is STALE and null.
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) { 
				setStatus(PlaylistStatus.STALE);
				return null;				
			}			
			
			// The complete playlist is now loaded
			playlist = loader.readPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
			
			// pass the loaded playlist to the audio service
			AudioService.onPlaylistLoaded(playlist);
			
	    } catch (FileNotFoundException fnf) {
			// A missing file is an expected outcome, reported as NOT_FOUND without a stack trace.
			errorStatus = PlaylistStatus.NOT_FOUND;		
		} catch (IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}	
		
		// set the error status
		if (errorStatus != null) {
			setStatus(errorStatus);
		}
		
		// Null for a stale, missing, unreadable or cancelled file. Every case except cancellation
		// has already set its status.
		return playlist;
	}
	
	/**
	 * Gets the saved status of loading/expanding a playlist
	 * 
	 * @param contextWrapper
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, 0);
		if (prefs != null && prefs.contains(STATUS)) {
			// valueOf throws if the stored text is no longer a constant name, so renaming a
			// PlaylistStatus constant breaks reading an older stored status.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Static, so there is one playlist per process rather than per service instance. Receivers of
	 * the LOADED and EXPANDED broadcasts read it through these accessors.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Saves the specified playlist to the specified filename
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {	
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Save the playlist to the specified file
			
			loader = new Playlist.PlaylistLoader(playlist); // This loader is being reused to save the file
			if (loader == null) {
				return;
			}
			try {
				// Success returns early. An IOException falls through to the error path below.
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
	
				// send intent broadcast to inform listeners that the file has now been saved
				sendPlaylistSaved(filename);
	
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// set the error status and send an error broadcast
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		// sendError reads the status field, so the status must be set before the call.
		sendError(filename, null);
	}


	/**
	 * Sets the current status
	 *  
	 * @param status
	 */	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field and the preferences are updated together so this service and getStatus agree.
		// commit writes synchronously, so a reader that gets a later broadcast already sees the
		// new value.
		saveStatus(STATUS, status);
	}
	
	/**
	 * Whether the playlist is currently expanding or not
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Whether a playlist is currently loading or not
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Whether the playlist is currently saving or not
	 * 
	 * @param contextWrapper
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Saves the current status
	 *  
	 * @param key
	 * @param status
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		
		// save the status
		final SharedPreferences prefs = getSharedPreferences(PREF_NAME, 0);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends an error intent so that listeners can update themselves with the latest 
	 * status / warn the user that something's gone wrong
	 * 
	 * @param filename (optional)
	 * @param playlistId (optional)
	 */
	private void sendError(String filename, String playlistId) {
		
		// send broadcast intent to inform listeners that an error has occurred (with status)
		
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);	
		// Callers set the status first. Listeners learn the cause of the error only from this
		// extra.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILE_NAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_NAME, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}	
	
	/** 
	 * Sends an intent to inform listeners that a playlist has been saved 
	 * 
	 * @param filename 
	 */
	private void sendPlaylistSaved(String filename) {
		// send broadcast intent to inform listeners that the file has now been saved
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE_NAME, filename); 
		
		broadcastManager.sendBroadcast(intent);  
	}
	
	// this method is invoked on the worker thread with a request to process.
	// only one Intent is processed at a time, but the processing happens on a
	// worker thread that runs independently from other application logic.
	// So, if this code takes a long time, it will hold up other requests to
	// the same IntentService, but it will not hold up anything else.
	// When all requests have been handled, the IntentService stops itself,
	// so you should not call stopSelf().
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load as background task
				
				setStatus(PlaylistStatus.LOADING);
				
				// Call the loader to load the file
				final String filename = intent.getStringExtra(EXTRA_FILE_NAME);

				// Get maximum age of file (in milliseconds) to use when considering whether to load file
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
				
				// A missing or empty filename fails before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				} else {
					// loadPlaylist itself sets FRESH, STALE, NOT_FOUND or ERROR_LOADING.
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancelled?
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Checked before the null test so a cancelled load reports
						// CANCELLED_LOADING rather than NOT_LOADED.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
						return;
					}
					
					if (playlist == null) {
						// The playlist was not loaded (stale, not found or error)
						
						// send broadcast intent to inform activities that playlist did not load
						final Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);	
						// Carries the status left by loadPlaylist, so receivers can tell a stale
						// file from a missing or unreadable one.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILE_NAME, filename);		
						
						broadcastManager.sendBroadcast(i); 
						return;
					} else {			
	
						// Callback with a broadcast message to say that the playlist has been loaded into memory 
						// and client will need to use the static getter to access it
	
						if (playlist != null) {
							// send broadcast intent to inform activities that playlist is has loaded into memory
							final Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							
							// set the playlist as current playlist
							currentPlaylist = playlist;
							
							// The static playlist is assigned before this broadcast, so receivers
							// calling getCurrentPlaylist get the new one.
							i.putExtra(EXTRA_FILE_NAME, filename);		
							i.putExtra(EXTRA_PLAYLIST_NAME, playlist.id);
							
							broadcastManager.sendBroadcast(i); 
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// retrieve the current playlist
				final Playlist currentPlaylist = Podcast28117_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					// get parameters
					
					final String playlistId = currentPlaylist.id;
					
					// All four resource ids are required. A missing extra leaves the id at 0, and
					// getStringArray then throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);	
					final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
					// Saving afterwards needs both the flag and a non-empty filename. A null
					// filename passes this test and then ends in ERROR_SAVING inside savePlaylist.
					final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// default to null return value
					Playlist playlist = null;
					
					// check for cancellation before loading
					if (cancelled) {
						// Catches only a cancel that arrived before expansion began. A cancel
						// during expansion is caught through expander.isCancelled below.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, currentPlaylist.id);
						return;
					} else {	
	
					    // Call the expander to expand the references
					    
					    if (currentPlaylist != null) {
							final Resources res = getResources();
					    	if (res != null) {
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
								if (expander != null) {
									
									// get arrays of resources
									
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
					
									// transfer the settings of the playlist to the expander
									expander.kind = currentPlaylist.kind;
									// Kind, shuffle and repeat modes and the episode class are carried over from
									// the source playlist so the expanded result keeps them.
									expander.shuffleMode = currentPlaylist.shuffleMode;
									expander.repeatMode = currentPlaylist.repeatMode;
									expander.activityClassName = currentPlaylist.activityClassName;
										
									// expand the playlist
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();							
								}
					    	}
					    }
					}
				    
					// cancelled during loading
					if (expander != null && expander.isCancelled()) {
						// Checked before the result, so a cancelled expansion reports
						// CANCELLED_EXPANDING even if expand returned a playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
						return;
					}
					
					// whether we are done or there was an error, write the status to the common preference store
					if (playlist != null) {
						// Here the local currentPlaylist is the playlist before expansion. That
						// one goes to AudioService, and the static field is then replaced by the
						// expanded playlist.
						setStatus(PlaylistStatus.EXPANDED);
						// pass the expanded playlist's source to the audio service
						AudioService.onPlaylistExpanded(currentPlaylist);
						
						// send broadcast intent to inform activities that playlist is has loaded into memory
						if (playlist != null) {
							final Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// set the playlist as current playlist
							Podcast28117_PlaylistManager.currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_NAME, playlist.id);
							
							// Sent before any save, so receivers see EXPANDED first. A save then
							// moves the status to SAVING and then SAVED or ERROR_SAVING.
							broadcastManager.sendBroadcast(i); 
						}
						
						// save the file?
						if (saveAfter) {
							// Save the playlist to the specified file
							savePlaylist(playlist, filename);
						}					
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
					
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);					
				}				
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again. With no current playlist it ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);			
				final String filename = intent.getStringExtra(EXTRA_FILE_NAME);

				// Save the playlist
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled via onStartCommand
			}
		}
	}
}
