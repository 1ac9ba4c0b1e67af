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
 * Runs commands that load, expand or save playlists in a background thread.
 */
public class Podcast28108_PlaylistManager extends IntentService {

	/**
	 * The actions that this class supports.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * The keys for extras in the intents that this class supports.
	 */
	private static final String EXTRA_PREFIX = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.";
	/**
	 * Extra keys share EXTRA_PREFIX, which differs from getActionPrefix(). Senders must use these
	 * constants rather than rebuilding the strings.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * The broadcast actions that this class supports.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * SharedPreferences file and keys used to store service state info.
	 */
	private static final String PREFS_NAME = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28108.PlaylistManager";
	/**
	 * Only this one key is ever written. Each new status overwrites the previous one.
	 */
	private static final String STATUS_PREF = "STATUS";

	/**
	 * The playlist most recently loaded or expanded.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These are volatile because onHandleIntent writes them on the worker thread, while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, this is never cleared in this class. Every later load or expand handled by the
	 * same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * The result status that this class stores in SharedPreferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only constructor. Constructs an IntentService.
	 */
	public Podcast28108_PlaylistManager() {
		super("Podcast28108_PlaylistManager");
	}

	/**
	 * Returns an Intent to launch this service that loads a Playlist from a file.
	 * @param context Used to construct the Intent
	 * @param filename The path of the Playlist file to load.
	 * @return An Intent to launch this service that loads a Playlist.
	 */
	static Intent buildLoadIntent(final Context context, final String filename) {
		// Load a playlist
		final Intent ret = new Intent(ACTION_LOAD, null, context, Podcast28108_PlaylistManager.class);
		// Extras
		ret.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check, so this intent loads the file however old it is. An intent
		// without this extra gets the one-day default in onHandleIntent.
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return ret;
	}

	/**
	 * Gets the Playlist given the filename.
	 * @param filename The filename of the playlist.
	 * @param maxAgeMillisecs The maximum age of the file; 0 or less means any age.
	 * @return The Playlist, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (this.loader != null) {
			PlaylistStatus failure;
			try {
				// The time is taken before open, so the age is measured from when the load
				// started.
				final long now = System.currentTimeMillis();
				this.loader.open(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// Reject a file that is too old or dated in the future
					final long age = now - this.loader.timestamp;
					// Example with maxAgeMillisecs 86400000: timestamp = now - 90000000 gives age
					// 90000000, which is STALE. A timestamp of now + 2000 gives age -2000, which
					// is also STALE. A STALE result returns null, and the caller then broadcasts
					// PLAYLIST_NOT_LOADED.
					if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = this.loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before currentPlaylist is replaced and before the
					// loaded broadcast goes out.
					AudioService.onPlaylistLoaded(playlist);
				}
				// If the loader was cancelled or failed without throwing, this returns null and
				// sets no new status.
				return playlist;
			} catch (final FileNotFoundException e) {
				failure = PlaylistStatus.NOT_FOUND;
			} catch (final IOException e) {
				e.printStackTrace();
				failure = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(failure);
		}
		return playlist;
	}

	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			// Read the status
			if (prefs.contains(STATUS_PREF)) {
				// The stored string must be a PlaylistStatus constant name, as storeStatus writes
				// it. Otherwise valueOf throws IllegalArgumentException.
				ret = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}

	public static String getActionPrefix() {
		return "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28108.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Podcast28108_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		// Save the file if the playlist is not null and a filename is specified.
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlistToSave);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Notify of the playlist save
					broadcastPlaylistSaved(filename);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					// Notify of the error
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Notify of the error
			broadcastError(filename, null);
		}
	}

	/**
	 * The field feeds the broadcast extras of this instance. The preference lets other components
	 * query the status through readStatus.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		storeStatus(STATUS_PREF, newStatus);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent saveIntent = new Intent();
		saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Extras
		saveIntent.putExtra(EXTRA_FILENAME, filename);
		// Send broadcast
		this.broadcastManager.sendBroadcast(saveIntent);
	}

	private void storeStatus(final String key, final PlaylistStatus statusToStore) {
		// Get preferences
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			// Start editing
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Write the status as a string
				editor.putString(key, statusToStore.name());
				// Do the actual save
				editor.commit();
			}
		}
	}

	private void broadcastError(final String failedFile, final String playlistId) {
		// Broadcast that there's an error
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Extras
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (failedFile != null) {
			errorIntent.putExtra(EXTRA_FILENAME, failedFile);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// Send broadcast
		this.broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Used to broadcast message back to the view
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop any loading
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Stop any expanding
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					// Load from a playlist file
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked first. A playlist that loaded fully is still
					// discarded if a cancel arrived meanwhile.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						// The loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Notify of the error
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Notify of the new playlist
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Podcast28108_PlaylistManager.currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(loadedIntent);
					} else {
						// Notify that no playlist was loaded
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the current playlist with tracks from resources
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the static currentPlaylist, not from anything in
				// the intent. With no current playlist it fails with ERROR_EXPANDING.
				final Playlist original = Podcast28108_PlaylistManager.currentPlaylist;
				if (original != null) {
					final String playlistId = original.id;
					// Each resource id extra is required. A missing one defaults to 0, which
					// getStringArray cannot resolve and throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then reports ERROR_SAVING
					// after the expanded broadcast has gone out.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expanded = null;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(original.id, original.name);
							if (this.expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander expander = this.expander;
								expander.description = original.description;
								expander.artwork = original.artwork;
								expander.author = original.author;
								expander.description = original.description;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that arrived during build overrides any result. The expanded
					// playlist is dropped and currentPlaylist is left unchanged.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist from before expansion, because
						// currentPlaylist is replaced only afterwards.
						AudioService.onPlaylistExpanded(original);
						// Notify of the expanded playlist
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Podcast28108_PlaylistManager.currentPlaylist = expanded;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						this.broadcastManager.sendBroadcast(expandedIntent);
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save a playlist
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				// Get the filename from the intent
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel an expand or load operation (handled in onStartCommand).
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// The cancel is handled here because IntentService runs queued intents one at a time on
		// its worker thread. onStartCommand runs on the main thread, so the cancel reaches the
		// load or expand that is in progress.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Request the loader to cancel
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			// Request the expander to cancel
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, so onHandleIntent later receives it and ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
