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
 * A Service that loads, expands and saves a Playlist.
 */
public class Podcast28107_PlaylistManager extends IntentService {



	// The loaded playlist and the playlist status.
	private static Playlist loadedPlaylist;
	/**
	 * Kept in step with SharedPreferences by setStatus, so the static isLoading, isSaving and
	 * isExpanding checks can see it without a service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// For reading and writing playlist files.
	private volatile Playlist.PlaylistLoader playlistLoader;

	// For expanding a playlist from resource arrays.
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 * Nothing in this class resets it to false.
	 */
	private volatile boolean cancelled;

	// Broadcasts playlist status.
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates the service.
	 */
	public Podcast28107_PlaylistManager() {
		super("Podcast28107_PlaylistManager");
	}

	/**
	 * Builds an Intent which loads a playlist file in this service.
	 *
	 * @param fileName the playlist file to load
	 * @return an Intent which loads the playlist file.
	 */
	static Intent createLoadIntent(final Context context, String fileName) {
		Intent intent = new Intent(getActionPrefix()+"action.LOAD", null, context, Podcast28107_PlaylistManager.class);
		intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 turns off the age check in loadPlaylist, so this intent accepts a
		// playlist file of any age. The 24-hour default in onHandleIntent applies only when this
		// extra is absent.
		intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. In each case
	 * except a plain cancel or fail, the status says why. A playlist is returned only with status
	 * FRESH.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The age is measured against the file's timestamp. Example: with a max age of
				// 86,400,000 ms (24 h), a file written 90,000,000 ms ago is STALE. A timestamp in
				// the future gives a negative age, which is also treated as stale.
				long introTime = System.currentTimeMillis();

				playlistLoader.open(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long introAge = introTime - playlistLoader.timestamp;
					if ((maxAgeMillisecs > 0) && ((introAge < 0) || (introAge > maxAgeMillisecs))) {
						// Ignore Playlist that is too old.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent stores it
						// in loadedPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gets the last known PlaylistStatus.
	 *
	 * @param context the context whose SharedPreferences hold the status
	 * @return the last known PlaylistStatus.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// The preference file name and the "STATUS" key must match the ones saveStatus uses.
		SharedPreferences prefs = context.getSharedPreferences("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28107.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String savedStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// Enum.valueOf throws IllegalArgumentException if the stored name no longer
				// matches a PlaylistStatus constant.
				playlistStatus = Enum.valueOf(PlaylistStatus.class, savedStatus);
			}
		}
		return playlistStatus;
	}

	/**
	 * Shared prefix for both the action.* intents and the broadcast.* intents.
	 */
	public static String getActionPrefix() {
		return "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28107.PlaylistManager.";
	}

	/**
	 * Returns the loaded Playlist.
	 *
	 * @return the loaded Playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Sets the loaded Playlist.
	 *
	 * @param loadedPlaylist The playlist to load.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Podcast28107_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * A null playlist, or a null or empty file name, is reported as ERROR_SAVING with no playlist
	 * id.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(fileName);
				// The early return on success means the error status below is reached only after
				// an IOException.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Remembers the PlaylistStatus for later use.
	 *
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so the status is already stored when a broadcast that
		// follows is received.
		saveStatus("STATUS", status);
	}

	/**
	 * Broadcasts a PLAYLIST_SAVED message.
	 *
	 * @param filename the saved playlist file
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * Saves a PlaylistStatus value to SharedPreferences.
	 *
	 * @param key the preference key
	 * @param status the status to store
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28107.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error message.
	 *
	 * @param fileName the playlist file, or null
	 * @param playlistId the playlist id, or null
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so setStatus must be called before broadcastError.
		notLoadedIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null) {
			notLoadedIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			notLoadedIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(notLoadedIntent);
	}

	/**
	 * Tells you if we are expanding an audio Playlist.
	 *
	 * @param context the context whose SharedPreferences hold the status
	 * @return true IFF we are expanding an audio Playlist.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Tells you if we are loading an audio Playlist.
	 *
	 * @param context the context whose SharedPreferences hold the status
	 * @return true IFF we are loading an audio Playlist.
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Tells you if we are saving an audio Playlist.
	 *
	 * @param context the context whose SharedPreferences hold the status
	 * @return true IFF we are saving an audio Playlist.
	 */
	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving, because an expand can end with a save.
		return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Called by the system when the service is first created.  Do not call this method directly.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called by the system to notify a Service that it is no longer used and is being removed. The
	 * service should clean up any resources it holds (threads, registered receivers, etc) at this point.
	 * Upon return, there will be no more calls in to this Service object and it is effectively dead.
	 * Do not call this method directly.
	 */
	@Override
	public void onDestroy() {
		// A loader is not cancelled while status is SAVING, so a save already under way is left to
		// finish.
		if ((status != PlaylistStatus.SAVING) && ((playlistLoader != null)
			&& (playlistLoader.isRunning() || playlistLoader.isPending()))) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning()
					|| playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Called by the IntentService base class in a separate thread. Do not call this method directly.
	 *
	 * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ((getActionPrefix()+"action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs = intent.getLongExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.MAX_AGE_MILLISECS",
						24 * 60 * 60 * 1000);
				Playlist playlist = null;

				if ((fileName == null) || ("".equals(fileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked first, so a cancelled load is reported as
					// CANCELLED_LOADING even if a playlist came back.
					if ((cancelled)
						|| ((playlistLoader != null) && playlistLoader.isCancelled())
						|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist == null) {
						// Carries the status set in loadPlaylist (STALE, NOT_FOUND or
						// ERROR_LOADING), or LOADING if the loader failed without an exception.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.STATUS", this.status.name());
						notLoadedIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(notLoadedIntent);
					} else if (playlist != null) {
						// Broadcast the loaded playlist.
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers calling getLoadedPlaylist get
						// this playlist.
						loadedPlaylist = playlist;
						loadedIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", fileName);
						loadedIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}

			} else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the playlist from an earlier load. With none loaded, it ends
				// in ERROR_EXPANDING.
				Playlist playlistUrls = loadedPlaylist;
				Playlist playlist = null;

				if (playlistUrls == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlistUrls.id;


					// All four array ids must be supplied. The default of 0 is not a valid
					// resource id, so getStringArray would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);


					String fileName = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME");
					// A null file name passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fileName)
							&& intent.getBooleanExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistUrls.id);
						return;
					} else if (playlistUrls != null) {

						Resources rsrcs = getResources();

						if (rsrcs != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlistUrls.id, playlistUrls.name);
							if (playlistExpander != null) {

								String[] fileUrls = rsrcs.getStringArray(filesResId);
								String[] fileTitles = rsrcs.getStringArray(titlesResId);
								String[] fileDescriptions = rsrcs.getStringArray(descriptionsResId);
								String[] fileTrackTypes = rsrcs.getStringArray(trackTypesResId);

								playlistExpander.author = playlistUrls.author;
								playlistExpander.description = playlistUrls.description;
								playlistExpander.artwork = playlistUrls.artwork;
								playlistExpander.link = playlistUrls.link;
								playlist = playlistExpander.expand(fileUrls, fileTitles, fileDescriptions, fileTrackTypes).build();
							}
						}
					}
					// A cancel seen by the expander overrides any result it built.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the unexpanded playlist, before loadedPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(playlistUrls);
						if (playlist != null) {
							// Broadcast the expanded playlist.
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							expandedIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ((getActionPrefix()+"action.SAVE").equals(action)) {
				// savePlaylist sets the final status, SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME"));

			} else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
				// Do nothing.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel reaches the running load or expand at once instead
		// of waiting in the queue behind it.
		if ((intent != null) && ((getActionPrefix()+"action.CANCEL").equals(intent.getAction()))) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
