/*
 * Runs playlist load, expand and save requests one at a time as a background IntentService and
 * reports each outcome through in-process local broadcasts. Clients start it with ACTION_LOAD,
 * ACTION_EXPAND or ACTION_SAVE intents whose extras carry a file name, a maximum age or
 * string-array resource ids. A load reads a playlist file through Playlist.PlaylistLoader; an
 * expand rebuilds the current playlist from resource arrays through Playlist.PlaylistExpander and
 * can then save it. The loaded or expanded playlist is kept in a static field that other classes
 * read, and every status change is also written to private SharedPreferences so the static helpers
 * can query progress from any ContextWrapper. ACTION_CANCEL is acted on in onStartCommand, not in
 * the work queue.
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

public class Podcast28111_PlaylistManager extends IntentService {
	/**
	 * Fields shared between the main thread (onStartCommand, onDestroy) and the IntentService
	 * worker thread (onHandleIntent) are volatile, so a cancel set on one thread is seen by the
	 * other.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives each service instance; it is replaced whenever a loaded or expanded
	 * broadcast is sent.
	 */
	private static Playlist currentPlaylist;

	// Actions
	private static final String ACTION_LOAD = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28111.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28111.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28111.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28111.PlaylistManager.action.CANCEL";

	// Extras
	private static final String EXTRA_STATUS = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Drops the trailing "action.LOAD" (11 characters) from ACTION_LOAD, leaving the shared prefix
	 * that ends in "PlaylistManager.".
	 */
	public static String getActionPrefix() {
		return ACTION_LOAD.substring(0, ACTION_LOAD.length() - "action.LOAD".length());
	}

	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28111.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28111.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28111.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28111.PlaylistManager.broadcast.ERROR";

	// Preferences
	private static final String PREF_NAME = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28111.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public Podcast28111_PlaylistManager() {
		super("Podcast28111_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when no status has been stored; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences p = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (p != null && p.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(p.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus call of any service instance,
	 * even one already destroyed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING) ? true : false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader that is saving is left alone so a save in progress is not marked cancelled; a
	 * pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.playlistExpander != null) {
			if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
				this.playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		// IntentService delivers queued intents here one by one on its worker thread, so a load,
		// expand and save never overlap.
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {

			// Loading
			this.setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the maximum age is 86400000 ms (one day); createLoadIntent passes
			// 0 instead, which turns the age check off.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after loading because a cancel arriving through
				// onStartCommand only flags the loader; the result is then dropped and reported as
				// CANCELLED_LOADING.
				if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled())
						|| (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.sendErrorBroadcast(filename, null);
					return;
				}
				if (playlist != null) {
					this.sendPlaylistLoadedBroadcast(playlist, filename);
				} else {
					// The not-loaded broadcast carries whatever status loadPlaylist left, for
					// example STALE, NOT_FOUND or ERROR_LOADING.
					Intent intent1 = new Intent();
					intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent1.addCategory(Intent.CATEGORY_DEFAULT);
					intent1.putExtra(EXTRA_STATUS, this.status.name());
					intent1.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(intent1);
				}
			} else {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.sendErrorBroadcast(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {

			// Expanding
			this.setStatus(PlaylistStatus.EXPANDING);
			Playlist expandedPlaylist = null;
			// Reads the static field once into a local, so the whole expand works on one playlist
			// even if the field is replaced meanwhile.
			Playlist currentPlaylist = Podcast28111_PlaylistManager.currentPlaylist;
			if (currentPlaylist != null) {
				final String playlistId = currentPlaylist.id;
				// Each resource id defaults to 0 when its extra is absent, and getStringArray is
				// then called with that id.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name turns saving off; a null name keeps the flag, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
				if (!this.cancelled) {
					if (currentPlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (this.playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.playlistExpander.name = currentPlaylist.name;
								this.playlistExpander.author = currentPlaylist.author;
								this.playlistExpander.description = currentPlaylist.description;
								this.playlistExpander.artwork = currentPlaylist.artwork;
								expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
				} else {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.sendErrorBroadcast(null, currentPlaylist.id);
					return;
				}
				// The expander may be cancelled from the main thread while expand runs, so its
				// state is checked again before the result is used.
				if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.sendErrorBroadcast(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the expansion before the broadcast, which itself
					// makes the expanded playlist the current one.
					AudioService.onPlaylistExpanded(currentPlaylist);
					this.sendPlaylistExpandedBroadcast(expandedPlaylist);
					if (saveAfterExpanding) {
						this.savePlaylist(expandedPlaylist, filename);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.sendErrorBroadcast(null, playlistId);
				}
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.sendErrorBroadcast(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {

			// Saving
			this.setStatus(PlaylistStatus.SAVING);
			// A null current playlist is not rejected here; savePlaylist turns it into
			// ERROR_SAVING and an error broadcast.
			Playlist currentPlaylist = Podcast28111_PlaylistManager.currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			this.savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {

			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				// stopSelf ends the service, and onDestroy then cancels anything still pending;
				// the cancel intent still goes to the superclass and is queued, but onHandleIntent
				// ignores it.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast28111_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on every failure path; the status it sets tells why, and a failed or cancelled
	 * open leaves the status as LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The current time is taken before open, so time spent opening the file does not
				// count toward the age.
				long currMillis = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					return playlist;
				}
				// Example: a timestamp 3600000 ms old with the one-day default is fresh, while a
				// timestamp in the future gives a negative age and counts as stale.
				long age = currMillis - playlistLoader.timestamp;
				if (maxAgeMillis > 0) {
					if (age < 0 || age > maxAgeMillis) {
						this.setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}
				playlist = playlistLoader.readPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (final FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void sendPlaylistLoadedBroadcast(final Playlist playlist, final String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Sets the current playlist before sending, so a receiver that calls
			// getCurrentPlaylist already sees the new playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}

	private void sendPlaylistExpandedBroadcast(final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}

	private void sendPlaylistSavedBroadcast(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status extra comes from the status field, so setStatus must run before this call for
	 * receivers to see the right reason.
	 */
	private void sendErrorBroadcast(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The field serves this instance and the preference serves the static readers; both must
	 * change together.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		this.saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(final String prefKey, final PlaylistStatus status) {
		SharedPreferences p = this.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				// commit writes synchronously, so readStatus called just after setStatus sees the
				// new value.
				editor.commit();
			}
		}
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean succeeded = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replacing playlistLoader with a saving loader is what makes onDestroy skip the
			// loader while the status is SAVING.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader != null) {
				try {
					this.playlistLoader.save(this, filename);
					succeeded = true;
					this.setStatus(PlaylistStatus.SAVED);
					this.sendPlaylistSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Covers a null playlist, a null or empty file name and an IOException while writing; each
		// ends as ERROR_SAVING with an error broadcast.
		if (!succeeded) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.sendErrorBroadcast(((filename) != null) ? filename : null, null);
		}
	}

}
