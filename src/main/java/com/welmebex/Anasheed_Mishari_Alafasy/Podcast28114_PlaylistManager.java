/*
 * Runs playlist loads, expansions and saves on a background worker thread. Each Intent carries one
 * action, onHandleIntent dispatches it, and the result goes out as a local broadcast with
 * filename, playlist id or status extras. Every status change passes through setStatus, which also
 * writes the status name to private shared preferences, so static helpers such as readStatus and
 * isExpanding can query it from any context. A loaded or expanded playlist is kept in a static
 * field, and an expand or save acts on whatever a prior load or setCurrentPlaylist left there. A
 * cancel intent is handled in onStartCommand, ahead of the queue, by flagging the running loader
 * or expander.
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

public class Podcast28114_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast names share the prefix from getActionPrefix, which is a static method
	 * so these static initialisers can call it.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Obtained in onCreate; every broadcast goes through it, so broadcasts are delivered only
	 * within this app's process.
	 */
	private LocalBroadcastManager broadcaster;
	private static final String SHARED_PREFS_NAME = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28114.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";
	/**
	 * Static so the playlist outlives each service instance, which the system destroys once its
	 * queue empties; set on a successful load or expand, read by expand and save.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; status is also the in-memory copy of the persisted status that
	 * error broadcasts report.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never cleared here, so later loads and expands handled by this
	 * instance that get past their input checks end as cancelled.
	 */
	private volatile boolean cancelled;

	public Podcast28114_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(Podcast28114_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Builds an explicit intent for ACTION_LOAD to pass to startService. The max age of 0 disables
	 * the staleness check in loadPlaylist, whereas an intent without that extra gets a one-day
	 * limit in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		//Construct an Intent for loading a playlist in this IntentService.
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast28114_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  //0: no age checking
		return intent;
	}

	/**
	 * Opens the file with a new PlaylistLoader, kept in the field so a cancel can flag it. It
	 * reads the playlist only when the loader has neither failed nor been cancelled and the file
	 * is fresh enough. Age is this call's start time minus the loader's timestamp: with a limit of
	 * 86400000, a timestamp 90000000 ms old gives STALE, and a future timestamp gives a negative
	 * age, also STALE. Only the FRESH path can return a playlist; on a cancel or failure inside
	 * open, the status stays LOADING as set by onHandleIntent.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		PlaylistStatus newStatus;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;
		try
		{
			long timeStarted = System.currentTimeMillis();
			loader.open(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed())
			{
				long age = timeStarted - loader.timestamp;
				if (maxAgeMillisecs <= 0L                          //no age checking
					|| (age >= 0L && age <= maxAgeMillisecs)) //confirm non-stale
				{
					playlist = loader.readPlaylist(this);
					newStatus = PlaylistStatus.FRESH;
					setStatus(newStatus);
					// AudioService is notified here, before onHandleIntent stores the playlist in
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					newStatus = PlaylistStatus.STALE;
					setStatus(newStatus);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			newStatus = PlaylistStatus.NOT_FOUND;
			setStatus(newStatus);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
			setStatus(newStatus);
		}
		return playlist;
	}

	/**
	 * Returns the status last persisted by setStatus in any instance, or UNKNOWN if none was
	 * stored. valueOf throws IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs
			= context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(SHARED_PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(
				sharedPrefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * A plain static method, so the static constant initialisers above can call it.
	 */
	static public String getActionPrefix()
	{
		return "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28114.PlaylistManager.";
	}

	/**
	 * Lets callers supply the playlist that a later expand or save acts on, without running a
	 * load.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Writes through a PlaylistLoader wrapped around the playlist. Success sets SAVED and
	 * broadcasts the filename. A null playlist, a null or empty filename, or an IOException all
	 * end as ERROR_SAVING with an error broadcast. The loader field is replaced so a cancel can
	 * reach it, while onDestroy leaves a loader alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try
			{
				loader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the in-memory field and the shared preference in step; the persisted copy is what the
	 * static helpers read.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(SHARED_PREF_STATUS, status);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, blocking the worker thread until the status is stored.
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPrefs
			= getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editPrefs = sharedPrefs.edit();
			if (editPrefs != null)
			{
				editPrefs.putString(key, status.name());
				editPrefs.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure or cancellation
	 * occurred; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, so the result reflects the last transition even when no service
	 * instance is running.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before onHandleIntent runs, since every broadcast path dereferences it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect while an
		// earlier intent is still being handled on the worker thread. The cancel intent is still
		// passed to super and queued, but onHandleIntent matches no branch for it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			// Requests a stop; onDestroy then flags any loader or expander that is still running
			// or pending.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A loader is not cancelled while saving, so teardown does not interrupt a write; running
		// or pending loads and expansions are flagged cancelled.
		if (status != PlaylistStatus.SAVING)
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the worker thread, one intent at a time in arrival order, so load, expand and
		// save never overlap within one instance.
		if (intent == null) return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// LOADING is persisted first so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, a file older than one day (86,400,000 ms) is treated as stale.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				1000L * 60L * 60L * 24L);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Checked after the load because a cancel arrives asynchronously; any of the three
			// flags wins, and the loaded playlist is then discarded.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Reached for NOT_FOUND, STALE, ERROR_LOADING or a loader failure; the status extra
			// tells receivers which one.
			if (playlist == null) //then the playlist could not be loaded
			{
				Intent newIntent = new Intent();
				newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				newIntent.putExtra(EXTRA_STATUS, status.name());
				newIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(newIntent);
				return;
			}
			//else, the playlist has been loaded; store it in the service context and notify
			//any interested listeners
			if (playlist == null) return;
			Intent newIntent = new Intent();
			newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before the broadcast, so receivers calling getCurrentPlaylist see the new
			// playlist.
			currentPlaylist = playlist;
			newIntent.putExtra(EXTRA_FILENAME, filename);
			newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(newIntent);
		}
		else if (ACTION_EXPAND.equals(action))
		{
			// Builds a new playlist from the current one plus four string-array resources whose
			// ids come in the intent.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			String playlistId;
			if (playlist != null)
			{
				playlistId = playlist.id;
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// All four ids must be supplied; a missing one defaults to 0, and getStringArray
			// throws Resources.NotFoundException for it.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag and a filename that is not empty; a null filename passes this
			// test and savePlaylist then rejects it with ERROR_SAVING.
			boolean save = (!"".equals(filename)
				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			Playlist expandedPlaylist = null;
			// Snapshot of the cancel flag taken before expanding, so a cancel that has already
			// arrived skips the work entirely.
			boolean cancelledBeforeExpanding = cancelled;
			if (cancelledBeforeExpanding)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null)
			{
				Resources resources = getResources();
				if (resources != null)
				{
					// Assigned to the field before expand runs, so a concurrent cancel or
					// onDestroy can stop it partway.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null)
					{
						String[] fileSuffixes = resources.getStringArray(filesResId);
						String[] trackTitles = resources.getStringArray(titlesResId);
						String[] trackDescriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Copied from the source so the expanded playlist keeps its link, author,
						// name and artwork.
						expander.link = playlist.link;
						expander.author = playlist.author;
						expander.name = playlist.name;
						expander.artwork = playlist.artwork;
						expandedPlaylist = expander.expand(fileSuffixes, trackTitles, trackDescriptions,
							trackTypes).build();
					}
				}
			}
			// A cancel that landed during expand discards whatever expand returned instead of
			// storing it.
			boolean cancelledWhileExpanding = (expander != null && expander.isCancelled());
			if (cancelledWhileExpanding)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) //then just send a broadcast and store it in this context
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is notified before currentPlaylist changes and the broadcast goes
				// out.
				AudioService.onPlaylistExpanded(playlist);
			}
			else //then we have an error
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist == null) return;
			Intent intent2 = new Intent();
			intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent2.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaces the source playlist, so a later save without a new load writes the expanded
			// version.
			currentPlaylist = expandedPlaylist;
			intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcaster.sendBroadcast(intent2);
			// Saving runs after the expanded broadcast, so receivers may see it before the status
			// moves to SAVING and then to SAVED or ERROR_SAVING.
			if (save) savePlaylist(expandedPlaylist, filename);
		}
		else if (ACTION_SAVE.equals(action))
		{
			// Saves currentPlaylist; if nothing was loaded or set, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			Playlist playlist = currentPlaylist;

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
	}
}
