/*
 * Shows a podcast's episodes in a RecyclerView, plays them through a bound AudioService and
 * downloads them through a bound AudioCacheService. onStart binds both services and registers four
 * local broadcast receivers, and onStop saves, unbinds and unregisters them, so audioService and
 * cacheService are only filled in between those calls. The playlist is either built in onCreate
 * from resource arrays or, when it is expandable, loaded or expanded by
 * Podcast28115_PlaylistManager. That manager hands the playlist over through
 * setCurrentPlaylist/getCurrentPlaylist and announces it with a broadcast, which
 * PlaylistManagerReceiver turns into a showPlaylist call. Context-menu entries carry the action as
 * the group id and the track index as the item id. CacheSyncTask brings the cache states in line
 * with the files on disk and the player after each service connection or cache load.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as the click listener for the player buttons and as both callbacks the PlaylistAdapter
 * rows use: long presses build menus through onCreateItemContextMenu, and taps open an episode
 * through onEpisodeClick.
 */
public class Podcast28115 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.EpisodeClickListener {
	private static boolean cacheActionsEnabled;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
	/**
	 * Last text put in the title view by showStatusText; it is saved as StatusText and shown again
	 * in onCreate, so an error message survives recreation.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * bound becomes true only in onServiceConnected, while bindRequested is set just before
	 * bindService, so onStart never binds twice while a connection is pending; onStop resets both.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Null until the cache connection completes and again after onStop, so code that uses it
	 * checks for null first.
	 */
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds only the most recently started sync task; onStop cancels and clears it.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog; 0 after showTrackInfo, or the value saved in
	 * onSaveInstanceState when the dialog is rebuilt.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by applyTrackInfo, read by onPrepareDialog for dialog 2,
	 * and round-tripped through the saved-state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched for dialog 3. The track-info menu entry sets it,
	 * onPrepareDialog starts the fetch for it, and showTrackInfo or cancelling the progress dialog
	 * clears it.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask currentTask;
	/**
	 * isNewHtml compares an item URI against this value: a live stream whose URI equals it skips
	 * the metadata download and gets empty metadata.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays must be expanded by the playlist manager; it decides in
	 * onCreate whether to load or build in place, and in onStop and onRestart whether to save or
	 * reload.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is played once a playlist and a service are both present; it is cleared
	 * after one use.
	 */
	private boolean autoPlayRequested;
	private boolean configRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * True means the refresh spinner is owed but the refresh menu item did not exist yet;
	 * onCreateOptionsMenu shows it once the item is created.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; only expandable playlists get one.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * May be swapped for the service's own instance in onServiceConnected, so that screen and
	 * player share one Playlist object and its current index.
	 */
	private Playlist playlist;
	private AdapterDataSource playlistTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private int toolbarColor;
	/**
	 * -1 means not looked up yet; onCreate fills it from ResourceLookup.getAppNameId, and it is
	 * passed to ResourceLookup.getAppName for the share fallback text.
	 */
	int defaultColor = -1;
	/**
	 * The group (1 ringtone, 2 notification, 3 alarm) and the track index waiting for a
	 * permission; they survive the dialog and the settings screen, and -1 means nothing is
	 * pending.
	 */
	private int pendingPermissionGroup = -1;
	private int pendingPermissionItem = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int savedDefaultOne = -536870913;
	private int savedDefaultTwo = -536870913;
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean storageRingtoneAllowed = false;
	private boolean storageNotificationAllowed = false;
	private boolean storageAlarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareMenuVisible = false;
	/**
	 * Flipped by blinkHelper on every tick to alternate the time label.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * Created with the activity on its thread, so posted runnables run on that thread's queue;
	 * showTrackInfo and the dialog-3 error paths defer their UI work through it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Index from the AutoPlayTrack intent extra; -1 means none. It is consumed once by
	 * onServiceConnected or showPlaylist.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Player connection: it stores the service and reconciles the playlist, then performs any
	 * pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Podcast28115.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Podcast28115.this.serviceBound = true;
			isPlayerUiUpdateNeeded();
			// Reconciliation happens only when both the screen's playlist and the service exist.
			if (Podcast28115.this.playlist != null && Podcast28115.this.audioService != null) {
				Playlist servicePlaylist = Podcast28115.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// If the service already holds a non-empty playlist for this podcast, the
					// screen adopts the service's object so that the current index and playback
					// state match what is playing.
					if (Podcast28115.this.playlist.isSamePlaylist(servicePlaylist)) {
						Podcast28115.this.playlist = servicePlaylist;
						Podcast28115.this.audioService.playerType = 2;
						Podcast28115.this.audioService.setActive(isAudioCacheEnabled());
						isAudioCacheEnabled();
						// The adapter is pointed at the adopted playlist so that its rows show the
						// service's state.
						PlaylistAdapter adapter = (PlaylistAdapter) Podcast28115.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service holds no playlist, or an empty one, so it gets the screen's
					// playlist instead.
					Podcast28115.this.audioService.setPlaylist(Podcast28115.this.playlist);
					Podcast28115.this.audioService.playerType = 2;
					Podcast28115.this.audioService.setActive(isAudioCacheEnabled());
				}
				isAudioCacheEnabled();
				// Cache states are reconciled now that the player state can be read.
				Podcast28115.this.startCacheSync();
				// An explicit track from the intent takes priority over the plain auto-play
				// request; for example, AutoPlayTrack=3 plays index 3. Both flags are cleared so
				// that a later reconnect does not replay.
				if (Podcast28115.this.autoPlayTrack >= 0) {
					Podcast28115.this.playTrackAt(Podcast28115.this.autoPlayTrack);
					Podcast28115.this.autoPlayTrack = -1;
					Podcast28115.this.autoPlayRequested = false;
				} else if (Podcast28115.this.autoPlayRequested) {
					Podcast28115.this.playTrackAt(0);
					Podcast28115.this.autoPlayRequested = false;
				}
			}
			// Rebuilds the options menu so that onPrepareOptionsMenu can show goto_current_track
			// now that the service is known.
			Podcast28115.this.supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			Podcast28115.this.serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Podcast28115.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Podcast28115.this.cacheBound = true;
			// Selects the shared audio_cache.dat first and then merges this podcast's own cache
			// file into it.
			Podcast28115.this.cacheService.setCurrentFile("audio_cache.dat");
			Podcast28115.this.cacheService.loadAndMerge("Podcast28115_cache.dat");
			isAudioCacheEnabled();
			// When the player is already playing this podcast, the service is marked active once
			// the cache is available.
			if (Podcast28115.this.audioService != null && Podcast28115.this.playlist != null
					&& Podcast28115.this.playlist.isSamePlaylist(Podcast28115.this.audioService.getPlaylist())) {
				Podcast28115.this.audioService.setActive(true);
			}
			// The adapter reads each row's download state from the cache service, so it is
			// attached here and detached on disconnect and in onStop.
			PlaylistAdapter adapter = (PlaylistAdapter) Podcast28115.this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setDataSource(Podcast28115.this.cacheService);
			}
			Podcast28115.this.startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Podcast28115.this.cacheBound = false;
			Podcast28115.this.playlistTask = null;
			isAudioCacheEnabled();
			PlaylistAdapter adapter = (PlaylistAdapter) Podcast28115.this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setDataSource(null);
			}
		}
	};
	/**
	 * Each tick alternates currentTimeView between INVISIBLE (4) and VISIBLE (0). The flag is
	 * flipped after it is applied, so the first tick hides the label and the second shows it.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Podcast28115.this.currentTimeView != null) {
				TextView view;
				int visibility;
				if (Podcast28115.this.titleBlinkOn) {
					view = Podcast28115.this.currentTimeView;
					visibility = 0;
				} else {
					view = Podcast28115.this.currentTimeView;
					visibility = 4;
				}
				view.setVisibility(visibility);
				Podcast28115.this.titleBlinkOn = !Podcast28115.this.titleBlinkOn;
			}
		}
	});
	/**
	 * Copies the player position to the seek bar and time label, then reschedules itself every
	 * 1000 ms only while playing, so it stops by itself on pause or stop. A position of -1 shows
	 * as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Podcast28115.this.audioService != null) {
				if (Podcast28115.this.seekBar != null) {
					int position = Podcast28115.this.audioService.getPosition();
					if (position != -1) {
						Podcast28115.this.seekBar.setProgress(position);
						Podcast28115.this.setCurrentTimeText(formatTime(position));
					} else {
						Podcast28115.this.seekBar.setProgress(position);
						Podcast28115.this.setCurrentTimeText("0:00");
					}
					if (Podcast28115.this.audioService.isPlaying()) {
						Podcast28115.this.seekBar.postDelayed(Podcast28115.this.progressUpdater, 1000L);
					}
					return;
				}
				isPlayerUiUpdateNeeded();
			}
		}
	};

	/**
	 * PendingIntents whose intents differ only in extras are treated as equal, so the caller's
	 * request code keeps each track's play intent separate. RequestCodes.next() supplies a fresh
	 * code.
	 */
	static PendingIntent createPlayPendingIntent(Context app, Playlist pl, int trackIndex, String trackTitle, int reqCode) {
		return PendingIntent.getService(app, reqCode, createPlayIntent(app, pl, trackIndex, trackTitle), 0);
	}

	/**
	 * Builds the PLAY intent for AudioService. The playlist object itself is not included: only
	 * its id, the manager's action prefix, an optional title, and a PendingIntent for loading
	 * Podcast28115_playlist.json travel with it.
	 */
	private static Intent createPlayIntent(Context app, Playlist pl, int trackIndex, String trackTitle) {
		Intent playIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, app, AudioService.class);
		playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
		if (pl != null) {
			playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_ID", pl.id);
		}
		playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_MANAGER_PREFIX", Podcast28115_PlaylistManager.getActionPrefix());
		// Empty titles are left out rather than sent as an empty extra.
		if (trackTitle != null && !trackTitle.isEmpty()) {
			playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TITLE", trackTitle);
		}
		Intent loadIntent = Podcast28115_PlaylistManager.createLoadIntent(app, "Podcast28115_playlist.json");
		playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(app, RequestCodes.next(), loadIntent, 0));
		return playIntent;
	}

	/**
	 * Builds the share text "title (artist, album, date) uri" from whichever parts are present and
	 * puts it into the listening_to string. For example, title "Ep 1", artist "A" and no album or
	 * date give "Ep 1 (A) " followed by the URI. With no title only the URI is used, and a null
	 * item gives an empty argument.
	 */
	private String getListeningToText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String date = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				// The parentheses are added only when at least one detail exists; otherwise the
				// bare title is used.
				if (hasArtist || hasAlbum || hasDate) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasDate) {
							Date parsed = DateParser.parse(date);
							details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(), 524304);
						}
					} else if (!hasAlbum) {
						if (hasDate) {
							Date parsed = DateParser.parse(date);
							details = details + DateUtils.formatDateTime(this, parsed.getTime(), 524304);
						}
					} else {
						details = details + album;
						if (hasDate) {
							Date parsed = DateParser.parse(date);
							details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(), 524304);
						}
					}
					title = details + ")";
				}
				// title is non-empty here, so a space always separates it from the URI.
				text = (title.length() > 0 ? title + " " : title) + item.uri;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Records the pending request before anything else, because the dialog buttons and
	 * onRequestPermissionsResult read it later. Without the permission, the request goes through a
	 * rationale dialog or straight to the system. With it, the group is mapped to a sound type at
	 * once.
	 */
	private void requestStoragePermissionAndSetSound(int requestCode, int position) {
		this.pendingPermissionGroup = requestCode;
		this.pendingPermissionItem = position;
		// A result other than 0 (PERMISSION_GRANTED) means the storage permission is missing.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// -2 is BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE. Only OK asks the
							// system, reusing the stored group as the request code.
							case -2:
								Podcast28115.this.pendingPermissionGroup = -1;
								Podcast28115.this.pendingPermissionItem = -1;
								return;
							case -1:
								ActivityCompat.requestPermissions(Podcast28115.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast28115.this.pendingPermissionGroup);
								return;
							default:
								Podcast28115.this.pendingPermissionGroup = -1;
								Podcast28115.this.pendingPermissionItem = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Podcast28115.this.pendingPermissionGroup = -1;
						Podcast28115.this.pendingPermissionItem = -1;
					}
				});
				return;
			}
			// The answer arrives in onRequestPermissionsResult under the same request code, which
			// maps it to a sound type.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		// Menu groups map to SetRingtoneService types: 1 to 1 (ringtone), 2 to 2 (notification), 3
		// to 4 (alarm). For example, group 3 for track 5 calls setTrackAsSound(5, 4).
		switch (requestCode) {
			case 1:
				setTrackAsSound(position, 1);
				break;
			case 2:
				setTrackAsSound(position, 2);
				break;
			case 3:
				setTrackAsSound(position, 4);
				break;
			default:
				break;
		}
		// The request has been handled synchronously, so nothing is left pending.
		this.pendingPermissionGroup = -1;
		this.pendingPermissionItem = -1;
	}

	/**
	 * Asks the playlist manager to read the saved JSON if it is no older than maxAgeMillis. The
	 * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and NOT_LOADED
	 * leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28115.PlaylistManager.action.LOAD", null,
				this, Podcast28115_PlaylistManager.class);
		intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", "Podcast28115_playlist.json");
		intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fetch state is cleared at once. The dialog work is posted to the handler, where the progress
	 * dialog 3 is removed, the fields are filled, the scroll is reset to the top and dialog 2 is
	 * shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Podcast28115.this.removeDialog(3);
					Podcast28115.this.applyTrackInfo(item, metadata);
					Podcast28115.this.trackInfoScrollY = 0;
					Podcast28115.this.showingTrackInfo = true;
					Podcast28115.this.showDialog(2);
					Podcast28115.this.isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the playlist and stores its enum name under REPEAT_MODE
	 * in the SoundBoardActivity preferences. Menu callers pass a null message and get no toast;
	 * the repeat button passes one.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences sharedPreferences = getSharedPreferences("com.welmebex.Anasheed_Mishari_Alafasy.SoundBoardActivity", 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0 && message != null && message.length() > 0) {
			// A single Toast is kept and its text replaced, so repeated taps update one toast
			// instead of creating several.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Fills the track-info fields from the item and, for streams, from their metadata. Artist,
	 * album and year are always blanked, so onPrepareDialog hides those sections.
	 */
	private void applyTrackInfo(AudioItem item, StreamMetadata metadata) {
		String shoutcast;
		// StreamMetadata.empty() is compared by reference, so only that exact object counts as no
		// metadata.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// A non-empty song title is appended after a blank line; for example, item "Live" with
			// song "X" gives "Live", an empty line, then "X".
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			// Five lines: online or offline (from status being non-zero), current and unique
			// listeners, peak, maximum and bitrate.
			shoutcast = new StringBuilder()
					.append(getString(metadata.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back or
	 * outside-touch goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private static boolean isPlayerUiUpdateNeeded() {
		return false;
	}

	/**
	 * False for a missing service or an empty name; otherwise it checks whether the file exists at
	 * the path the service reports.
	 */
	private static boolean isCachedFilePresent(AudioCacheService cacheService, String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for any non-null value that differs from lastBadHtml, so every URI counts as new while
	 * lastBadHtml is null.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	private static String formatTime(int millis) {
		return TimeFormatter.formatMillis(millis);
	}

	/**
	 * OK opens the system MANAGE_WRITE_SETTINGS screen for this package with request code 50.
	 * onActivityResult then checks the permission again and continues with the storage step for
	 * the same pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		this.pendingPermissionGroup = requestCode;
		this.pendingPermissionItem = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case -2:
						Podcast28115.this.pendingPermissionGroup = -1;
						Podcast28115.this.pendingPermissionItem = -1;
						return;
					case -1: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.welmebex.Anasheed_Mishari_Alafasy"));
						Podcast28115.this.startActivityForResult(intent, 50);
						return;
					}
					default:
						Podcast28115.this.pendingPermissionGroup = -1;
						Podcast28115.this.pendingPermissionItem = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Podcast28115.this.pendingPermissionGroup = -1;
				Podcast28115.this.pendingPermissionItem = -1;
			}
		});
	}

	// Keeps the current track position when the service holds an equivalent playlist.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// When the service has no playlist, newPlaylist is handed over unchanged.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// The receivers assign the field before calling, so playlist is newPlaylist here.
				// An identical service playlist skips the index mapping but still copies the
				// playback state.
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					// A playlist for another podcast stays in the service; the method returns
					// without handing anything over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// If the service's index is missing or no longer points at its current item,
					// the item is looked up in the new list, first by item and then by URI. For
					// example, if a new episode is added at the top, old index 4 becomes 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one out of range, leaves the new playlist's own index as
					// it is.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * The view is looked up lazily because onStop and playTrackAt set titleView to null.
	 */
	private void showStatusText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private static boolean isNowPlayingTextShown() {
		return false;
	}

	/**
	 * The index is set first, so without an adapter or a service only the selection moves. A saved
	 * resume position of 0 or more is sent as SEEK_TO. If the player is not bound yet, the same
	 * play intent is used to bind with BIND_AUTO_CREATE.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The item comes from the adapter, so without an adapter, or before the service connects,
		// only the selection moves.
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		} else {
			item = null;
		}
		if (item != null && audioService != null) {
			// The service gets the current playlist before the intent, so TRACK_INDEX refers to
			// this list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", position);
			if (cacheService != null) {
				int savedPosition = cacheService.getProgress(item.uri);
				if (savedPosition >= 0) {
					intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", savedPosition);
				}
			}
			startService(intent);
			// Forces showStatusText to look the view up again.
			titleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid index, not a live stream, and, for
	 * a ringtone, telephony available. Only then does SetRingtoneService get the item, folder and
	 * type; each failed check shows its own toast.
	 */
	private void setTrackAsSound(int position, int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Type 1 is the ringtone, which needs a phone radio; notification and alarm
					// sounds are allowed without one.
					if (!hasTelephony() && soundType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
				.show();
	}

	private static boolean isAudioCacheEnabled() {
		return true;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Accepts only the SetRingtoneService type codes: 1 ringtone, 2 notification, 4 alarm. Any
	 * other value, such as the menu group 3, throws IllegalArgumentException, so callers must
	 * translate group 3 to 4 first.
	 */
	private String getSoundTypeName(int soundType) {
		int nameId;
		if (soundType != 4) {
			switch (soundType) {
				case 1:
					nameId = R.string.ringtone;
					break;
				case 2:
					nameId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
			}
		} else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	private static boolean isAutoPlayOnLoadEnabled() {
		return false;
	}

	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Publishes a playlist header built without addTracks, with the same id and episode activity
	 * that onCreate uses. The track resource arrays go to the manager, which expands and saves
	 * them and reports PLAYLIST_EXPANDED or ERROR. The spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent expandServiceIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28115.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast28115_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Podcast28115/podcast_playlist_8";
		builder.kind = Playlist.PlaylistKind.MANUAL;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28115_Episode";
		Podcast28115_PlaylistManager.setCurrentPlaylist(builder.build());
		expandServiceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28115_track_files);
		expandServiceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28115_track_titles);
		expandServiceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28115_track_descriptions);
		expandServiceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28115_track_types);
		expandServiceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", "Podcast28115_playlist.json");
		// Asks the manager to write the expanded list to the JSON file, so PLAYLIST_EXPANDED does
		// not need its own save call.
		expandServiceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandServiceIntent);
		showRefreshProgress();
	}

	/**
	 * The adapter is created once, with this activity as both row callbacks; later calls only swap
	 * in the playlist and data source. The saved scroll position is then restored, and any
	 * auto-play request is carried out.
	 */
	private void showPlaylist() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
					R.layout.podcast_list_row_podcast28115));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setDataSource(cacheService);
				}
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// This reads as isStopped() || (isPaused() && !isCurrentPlaylist), so a paused
				// episode of this podcast is left alone rather than restarted.
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrackAt(autoPlayTrack);
				}
				// Cleared even when nothing was played, so the request is used at most once.
				autoPlayTrack = -1;
			} else {
				if (!autoPlayRequested) {
					return;
				}
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrackAt(0);
				}
			}
			autoPlayRequested = false;
		}
	}

	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Reads the row saved by saveListState from this activity's private preferences; it defaults
	 * to row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Stores the first fully visible row (mapping -1, when no row is fully visible, to 0), the
	 * playback state and the current index. It is called from onPause and before a refresh.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only while a service is bound and holds this podcast's playlist. The prev and next
	 * buttons and AudioServiceReceiver use it to decide whether the service is theirs to drive.
	 */
	private boolean isPlaybackActiveForPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Writing system settings needs Settings.System.canWrite from API 23; earlier versions grant
	 * it with the manifest.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A new task is created on each call because an AsyncTask can execute only once.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute(new Void[0]);
		}
	}

	/**
	 * A missing TelephonyManager is treated as having telephony; phone type 0 (PHONE_TYPE_NONE)
	 * means no phone radio.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * Only the exact "mounted" state passes, so read-only storage ("mounted_ro") counts as
	 * unavailable.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * When the refresh item exists, its view is replaced by a ProgressBar and nothing stays owed.
	 * Otherwise refreshInProgress is set so that onCreateOptionsMenu shows the spinner once the
	 * item exists.
	 */
	private void showRefreshProgress() {
		boolean startWhenReady;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
			startWhenReady = false;
		} else {
			startWhenReady = true;
		}
		refreshInProgress = startWhenReady;
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshInProgress = false;
	}

	/**
	 * The playlist travels through setCurrentPlaylist, not the intent; the manager writes it to
	 * Podcast28115_playlist.json and answers with PLAYLIST_SAVED.
	 */
	private void save() {
		Intent saveServiceIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28115.PlaylistManager.action.SAVE", null,
				this, Podcast28115_PlaylistManager.class);
		saveServiceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", "Podcast28115_playlist.json");
		Podcast28115_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveServiceIntent);
	}

	/**
	 * Negative positions, such as RecyclerView's -1 for no position, are ignored. The episode
	 * screen gets the playlist through setCurrentPlaylist and only the index through the intent,
	 * and an interstitial ad may show before it opens.
	 */
	@Override
	public final void onEpisodeClick(int position) {
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast28115_Episode.class);
		// CLEAR_TOP brings an existing episode screen to the front with this intent instead of
		// stacking another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast28115_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (cacheService != null) {
				// Starts as 1 and drops to 0 unless the service is playing this playlist and the
				// row is its current track.
				int isCurrent = 1;
				if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
					if (cacheActionsEnabled) {
						String uri = item.uri;
						CacheItem.CacheState state;
						int canDownload;
						// Download appears only when the URI is not already queued, downloading,
						// downloaded or playing; Download-and-play is also hidden while streaming.
						if (cacheService != null && (state = cacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
							canDownload = 1;
						} else {
							canDownload = 0;
						}
						if (canDownload != 0) {
							if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					String uri = item.uri;
					if ((cacheService != null && cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING ? 1 : 0) != 0) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					String streamUri = item.uri;
					CacheItem.CacheState state;
					int canStream;
					// Stream appears unless the URI is already streaming, downloading, downloaded
					// or playing.
					if (cacheService != null && (state = cacheService.getStatus(streamUri)) != CacheItem.CacheState.STREAMING
							&& state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
						canStream = 1;
					} else {
						canStream = 0;
					}
					if (canStream != 0) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					// A null audioService also sets isCurrent to 0, so the audioService calls just
					// below run only when it is non-null.
					if ((audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) ? 1 : 0) == 0 || !playlist.isCurrentIndex(position)) {
						isCurrent = 0;
					}
					if (isCurrent != 0 && audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrent != 0 && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					if ((audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) ? 1 : 0) == 0 || !playlist.isCurrentIndex(position)) {
						isCurrent = 0;
					}
					AudioService.PlaybackState state = playlist.playbackState;
					// Play is offered for any track except the current one while it is Playing.
					if (isCurrent == 0 || state != AudioService.PlaybackState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent != 0) {
						// Pause covers Preparing as well as Playing, so a track that is still
						// buffering can be paused.
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete is offered only for cached files.
					if (item != null && cacheService.isCached(item.uri)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast28115_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string-array resource rather than being fixed in
		// code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The shared static checker decides whether the parent screen can be reached.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
					requestStoragePermissionAndSetSound(pendingPermissionGroup, pendingPermissionItem);
				}
			} else {
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The playlist's current index picks the track, so a row selected with prev or
					// next before playing is the one that starts.
					intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return;
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return;
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return;
				}
			} else {
				if (id == R.id.prev) {
					if (isPlaybackActiveForPlaylist()) {
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
						return;
					}
					if (playlist != null) {
						// Without the player, only the selection moves; notifyDataSetChanged
						// redraws the rows so the highlight follows it.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if (id == R.id.next) {
					if (isPlaybackActiveForPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
						return;
					}
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if (id == R.id.indicator_shuffle) {
					if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						getString(R.string.audio_shuffle_is_on);
						return;
					}
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
					return;
				}
				if (id == R.id.indicator_repeat) {
					// A missing playlist or repeat mode counts as OFF. The cycle is OFF, then
					// ONE_TRACK, then ALL_TRACKS, then OFF, each with its own toast.
					Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							return;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info is started by showing the progress dialog 3, whose onPrepareDialog launches
		// the fetch for pendingItem.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null) {
					pendingItem = selected;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1:
				// WRITE_SETTINGS is needed before the storage permission step; without it, the
				// system settings screen comes first, and onActivityResult resumes the request.
				if (storageRingtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSetSound(1, itemId);
						break;
					}
					requestWriteSettingsPermission(1, itemId);
				}
				break;
			case 2:
				if (storageNotificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSetSound(2, itemId);
						break;
					}
					requestWriteSettingsPermission(2, itemId);
				}
				break;
			case 3:
				if (storageAlarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSetSound(3, itemId);
						break;
					}
					requestWriteSettingsPermission(3, itemId);
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selected = playlist.getItem(itemId);
						if (selected != null) {
							String text = getListeningToText(selected);
							// If the built text is empty, the share falls back to a listening_to
							// sentence naming the app.
							String shareText = text.length() == 0
									? getString(R.string.listening_to, ResourceLookup.getAppName(this, defaultColor)) : text;
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isRemote() && !selected.trackType.isLiveStream()) {
						// The play PendingIntent goes along with the download, and the fresh
						// request code keeps it separate from other tracks' play intents. Without
						// a bound cache service, the same request is sent to AudioCacheService as
						// a DOWNLOAD intent with AUTOPLAY set.
						int requestCode = RequestCodes.next();
						PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist, itemId, selected.title, requestCode);
						if (playPendingIntent != null) {
							if (cacheService != null) {
								cacheService.startDownload(selected.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", selected.uri);
								downloadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							break;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isRemote() && !selected.trackType.isLiveStream()) {
						// Without a bound cache service, the download is sent to AudioCacheService
						// as an intent with AUTOPLAY false.
						if (cacheService == null) {
							Intent downloadIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", selected.uri);
							downloadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
							startService(downloadIntent);
							break;
						}
						cacheService.downloadFile(selected.uri, false);
					}
				}
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						cacheService.cancelDownload(selected.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when the row is the current track of this podcast's
				// playlist in the service; for any other row they do nothing.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					int rewound = 0;
					// For the current track, the player seeks to 0 and the saved position is
					// reset; for any other track, only the saved position is reset. The rows are
					// redrawn only when something was reset.
					if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) ? 1 : 0) != 0) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
						}
						rewound = 1;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemId), 0);
						rewound = 1;
					}
					if (rewound != 0) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						// Without a bound cache service, the delete is sent to AudioCacheService
						// as a DELETE intent; its DELETED broadcast triggers the toast in
						// AudioCacheServiceReceiver.
						if (cacheService == null) {
							Intent deleteIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", selected.uri);
							startService(deleteIntent);
							break;
						}
						cacheService.deleteFile(selected.uri);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast28115_activity_title);
		// The recycler is looked up right after super.onCreate, so the layout must already be in
		// place by then.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultColor == -1) {
			defaultColor = ResourceLookup.getAppNameId(this);
		}
		boolean restoringTrackInfo;
		// Restores the dialog and refresh state saved in onSaveInstanceState. Track info counts as
		// being restored if its dialog was showing or a fetch was in progress.
		if (bundle != null) {
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				showStatusText(statusText);
			}
			refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayRequested = false;
		// If the manager is not already loading, an expandable playlist is requested from it, and
		// a fixed one is built from the resource arrays and shown at once.
		if (!Podcast28115_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28115_track_types, R.array.Podcast28115_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A one-day limit (86,400,000 ms) applies on a plain start; while track info is
				// being restored, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Podcast28115/podcast_playlist_8";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Podcast28115_track_files,
						R.array.Podcast28115_track_titles,
						R.array.Podcast28115_track_descriptions,
						R.array.Podcast28115_track_types);
				resourceBuilder.kind = Playlist.PlaylistKind.MANUAL;
				resourceBuilder.shuffleMode = currentShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.activityClassName = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28115_Episode";
				playlist = resourceBuilder.build();
				showPlaylist();
			}
		} else {
			// The manager is still working from an earlier instance: expandability is worked out
			// only on a fresh start, since saved state already holds it. The pending broadcast
			// will deliver the playlist.
			if (bundle == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28115_track_types,
						R.array.Podcast28115_track_files);
			}
			if (Podcast28115_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Stream 3 is STREAM_MUSIC, so the volume keys change media volume on this screen.
		setVolumeControlStream(3);
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						Podcast28115.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Podcast28115.this.showingTrackInfo = false;
					}
				}).create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (Podcast28115.this.currentTask != null) {
							Podcast28115.this.currentTask.cancel(true);
							Podcast28115.this.currentTask = null;
							Podcast28115.this.pendingItem = null;
							Podcast28115.this.removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// 2 is SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar instead of the
				// overflow.
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The banner is loaded again once the base class reports a delayed ad load.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// Opens the episode screen only when the service plays this podcast and a current
			// index exists; otherwise it shows no_current_track.
			case R.id.goto_current_track: {
				if (playlist != null && audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (isCurrentPlaylist && currentIndex != -1) {
						Intent intent = new Intent(this, Podcast28115_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						Podcast28115_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						handled = true;
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;
			// Saves the scroll position first, so it can be restored when the expanded playlist
			// arrives.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.share: {
				String text = "";
				// The service's now-playing text is used, unless it is the no_track placeholder,
				// followed by the current item's URI. Without a service, the text comes from the
				// playlist's current item. If nothing is found, the text falls back to the app
				// name.
				if (audioService != null && audioService.hasNowPlaying()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = getListeningToText(playlist.getCurrentItem());
				}
				String shareText = text.length() == 0
						? getString(R.string.listening_to, ResourceLookup.getAppName(this, defaultColor)) : text;
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		// Unhandled items, including the shuffle entries, go to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position and the playback state are written each time the screen leaves the
		// foreground.
		saveListState();
		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title shows the track_has_no_title text instead.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(0);
					}
					if (artistLine != null) {
						artistLine.setVisibility(0);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(0);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(8);
					}
					if (artistLine != null) {
						artistLine.setVisibility(8);
					}
					if (artistText != null) {
						artistText.setVisibility(8);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(0);
					}
					if (albumLine != null) {
						albumLine.setVisibility(0);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(0);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(8);
					}
					if (albumLine != null) {
						albumLine.setVisibility(8);
					}
					if (albumText != null) {
						albumText.setVisibility(8);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(0);
					}
					if (yearLine != null) {
						yearLine.setVisibility(0);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(0);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(8);
					}
					if (yearLine != null) {
						yearLine.setVisibility(8);
					}
					if (yearText != null) {
						yearText.setVisibility(8);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(0);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(0);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(0);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(8);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(8);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(8);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(0);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(0);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(0);
						// The scroll is posted so that it runs after layout, when the description
						// height is known and scrollTo can move.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Podcast28115.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(8);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(8);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(8);
					}
				}
				return;
			}
		} else if (id == 3) {
			AudioItem item = this.pendingItem;
			if (item != null) {
				// Live streams get listener metadata from a Downloader unless the URI matches
				// lastBadHtml; in that case the dialog opens at once with empty metadata.
				if (item.trackType.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						this.pendingItem = item;
						Podcast28115AudioCallback callback = new Podcast28115AudioCallback(this, item);
						Downloader metadataTask = new Downloader(callback);
						currentTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}
				this.pendingItem = item;
				Podcast28115TrackInfoCallback callback = new Podcast28115TrackInfoCallback(this, item);
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					currentTask = assetTask;
					try {
						String uri = item.uri;
						String folder = playlist.folder;
						// Asset paths are prefixed with the playlist folder; for example, folder
						// "audio" and URI "ep1.mp3" give "audio/ep1.mp3". A null or empty folder
						// leaves the URI as is.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, the fetch state is cleared and a runnable
						// for the item is posted instead of a task result.
						e.printStackTrace();
						currentTask = null;
						this.pendingItem = null;
						if (handler != null) {
							handler.post(new Podcast28115ShowInfoRunnable(this, item));
						}
						return;
					}
				}
				// Any other track, neither live nor asset, is read from its URI by RemoteInfoTask.
				RemoteInfoTask urlTask = new RemoteInfoTask(callback);
				currentTask = urlTask;
				urlTask.execute(new String[]{item.uri});
				return;
			}
			// Dialog 3 was shown with no pending item, for example after a cancel, so an error
			// runnable is posted.
			if (handler != null) {
				handler.post(new Podcast28115ErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// goto_current_track is visible only while the service plays this podcast with a current
		// index; connections and playlist loads rebuild the menu so this is checked again.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			Playlist playlist = this.playlist;
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = this.playlist.getCurrentIndex();
				if (isCurrentPlaylist && currentIndex != -1) {
					visible = true;
				}
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setTrackAsSound(this.pendingPermissionItem, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setTrackAsSound(this.pendingPermissionItem, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setTrackAsSound(this.pendingPermissionItem, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionGroup = -1;
		this.pendingPermissionItem = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast28115_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the system keeps this instance across a configuration change; onPause sets it
		// back to false.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// The keys must match the ones onCreate reads, including the "LastBad7Html" spelling. The
		// scroll offset is read from the live view only while the dialog shows; otherwise onCreate
		// falls back to 0.
		super.onSaveInstanceState(bundle);
		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * The bindRequested flags stop a second bindService while a connection is still pending, and
	 * onStop resets them. The player is only bound. The cache
	 * service is also started so it keeps running after unbinding.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// The default play mode is read again on each start, so a change in preferences applies
		// when the user returns.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// The cache service is started before binding; the binding adds BIND_IMPORTANT to
			// BIND_AUTO_CREATE.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast28115_cache.dat");
		}
		// Each receiver is registered only while its field is null; onStop unregisters it and
		// clears the field, so every start registers exactly one set.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28115.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28115.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28115.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28115.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Podcast28115_PlaylistManager.isSaving(this)) {
			save();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setDataSource(null);
		}
		// Runs before cacheService is set to null below, so the save still gets the bound service.
		AudioCacheService.startSaveCache(this, cacheService);
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		// Also clears refreshInProgress, so a refresh still running does not bring its spinner
		// back on the next menu build.
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		// Supplies the layout the base class inflates; it must contain the recycler, track_title
		// and time_current views looked up here.
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's outcomes. A loaded playlist is adopted, synced with the
	 * service, shown and saved. NOT_LOADED falls back to expanding the resources. An expanded
	 * playlist is adopted without a save, because the manager saves it itself, and the spinner
	 * stops. An ERROR with ERROR_EXPANDING also stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28115.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action);
			int attachToService = 1;
			if (loaded) {
				// Checked before the playlist is replaced: the new list is attached only if a
				// service exists and holds no playlist or this podcast's old one. A service
				// playing something else is left alone.
				if (Podcast28115.this.audioService == null
						|| Podcast28115.this.audioService.getPlaylist() != null
						&& !Podcast28115.this.audioService.getPlaylist().isSamePlaylist(Podcast28115.this.playlist)) {
					attachToService = 0;
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = Podcast28115.this.currentShuffleMode();
				Playlist loadedPlaylist = Podcast28115_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Podcast28115.this.playlist = loadedPlaylist;
					// The repeat mode is reset to the default (OFF) and the shuffle mode reapplied
					// on every load, whatever the file stored.
					Podcast28115.this.playlist.repeatMode = repeatMode;
					Podcast28115.this.playlist.shuffleMode = shuffleMode;
					Podcast28115.this.syncWithServicePlaylist(Podcast28115.this.playlist);
					Podcast28115.this.showPlaylist();
					Podcast28115.this.save();
					if (attachToService != 0) {
						// attachToService is 1 only when audioService is non-null, so this call
						// cannot reach a null service.
						Podcast28115.this.audioService.setPlaylist(Podcast28115.this.playlist);
						Podcast28115.this.audioService.playerType = 2;
					}
					isAutoPlayOnLoadEnabled();
					isPlayerUiUpdateNeeded();
					isAudioCacheEnabled();
					Podcast28115.this.supportInvalidateOptionsMenu();
				}
				return;
			}
			if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				Podcast28115.this.expandPlaylist();
				return;
			}
			if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28115.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if (Podcast28115.this.audioService == null
						|| Podcast28115.this.audioService.getPlaylist() != null
						&& !Podcast28115.this.audioService.getPlaylist().isSamePlaylist(Podcast28115.this.playlist)) {
					attachToService = 0;
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = Podcast28115.this.currentShuffleMode();
				Playlist expandedPlaylist = Podcast28115_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					Podcast28115.this.playlist = expandedPlaylist;
					Podcast28115.this.playlist.repeatMode = repeatMode;
					Podcast28115.this.playlist.shuffleMode = shuffleMode;
					Podcast28115.this.syncWithServicePlaylist(Podcast28115.this.playlist);
					Podcast28115.this.showPlaylist();
					if (attachToService != 0) {
						Podcast28115.this.audioService.setPlaylist(Podcast28115.this.playlist);
						Podcast28115.this.audioService.playerType = 2;
					}
					isAudioCacheEnabled();
					Podcast28115.this.supportInvalidateOptionsMenu();
				}
				// Called even when the manager had no playlist, so the spinner never stays after
				// an expand finishes.
				Podcast28115.this.hideRefreshProgress();
				return;
			}
			if (!"com.welmebex.Anasheed_Mishari_Alafasy.Podcast28115.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28115.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING gets a reaction, which
					// stops the refresh progress that expandPlaylist started.
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
						case ERROR_EXPANDING:
							Podcast28115.this.hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Keeps the rows in step with the cache service. STATUS_CHANGE redraws them. DELETED shows a
	 * toast if the URI belongs to this playlist. LOADED for either of this screen's two cache
	 * files starts a new sync. ERROR shows the service's message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isAudioCacheEnabled();
			String action = intent.getAction();
			if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = Podcast28115.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if (!"com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED".equals(action)
					&& !"com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED".equals(action)) {
					String uri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
					if (uri != null && uri.length() > 0 && Podcast28115.this.playlist != null
							&& Podcast28115.this.playlist.indexOfUri(uri) != -1) {
						Toast.makeText(Podcast28115.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
					return;
				}
				if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED".equals(action)) {
					String fileName = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");
					// Only the two files this screen uses trigger a sync; loads of other podcasts'
					// cache files are ignored.
					if (fileName != null
							&& (fileName.equals("audio_cache.dat") || fileName.equals("Podcast28115_cache.dat"))) {
						Podcast28115.this.startCacheSync();
						RecyclerView.Adapter adapter = Podcast28115.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					return;
				}
				if (!"com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED".equals(action)
						&& "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Toast.makeText(Podcast28115.this, errorMessage, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
			String uri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && Podcast28115.this.playlist != null) {
				Podcast28115.this.playlist.indexOfUri(uri);
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this podcast's playlist. State changes
	 * redraw the rows, position changes move the seek bar and time label, and errors appear in the
	 * title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Podcast28115.this.isPlaybackActiveForPlaylist()) {
				return;
			}
			if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATE");
				intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = Podcast28115.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED".equals(action)) {
				if (Podcast28115.this.seekBar != null) {
					// The extra defaults to 0, so a broadcast without a position resets the bar to
					// the start.
					int seekPosition = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_POSITION", 0);
					Podcast28115.this.seekBar.setProgress(seekPosition);
					Podcast28115.this.setCurrentTimeText(formatTime(seekPosition));
					return;
				}
				isPlayerUiUpdateNeeded();
				return;
			}
			if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextShown();
				return;
			}
			if (!"com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED".equals(action)
					&& "com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Podcast28115.this.showStatusText(errorMessage);
				}
			}
		}
	}

	// Reconciles the cache states of the playlist items with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {}

		/**
		 * Runs on a worker thread. The playlist and cache service are read once at the start, the
		 * audio service directly. Returns a Boolean that tells onPostExecute whether any cache
		 * entry was changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = Podcast28115.this.playlist;
			AudioCacheService cache = Podcast28115.this.cacheService;
			boolean changed = false;
			if (currentPlaylist != null && cache != null) {
				// Storage readability and the download allowance are sampled once for the whole
				// pass.
				boolean storageAvailable = StorageUtils.isExternalStorageReadable();
				boolean canDownload = StorageUtils.canDownload();
				if (Podcast28115.this.audioService != null) {
					boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(Podcast28115.this.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? Podcast28115.this.audioService.getCurrentItem() : AudioItem.empty();
					int size = currentPlaylist.size();
					changed = false;
					// The loop also checks isCancelled on each pass, so a cancel from onStop ends
					// it between tracks.
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem track = currentPlaylist.getItem(index);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrentTrack = track.isSameAs(currentItem);
							if (cache.hasItem(uri)) {
								CacheItem cacheItem = cache.getCacheItem(uri);
								// A kept entry whose file is gone, or whose storage cannot be
								// read, loses its kept flag.
								if (cacheItem.kept) {
									if ((storageAvailable && isCachedFilePresent(cache, cacheItem.fileName) ? 1 : 0) == 0) {
										cache.setItemKept(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if ((storageAvailable && isCachedFilePresent(cache, cacheItem.fileName) ? 1 : 0) != 0) {
										cache.setItemKept(uri, true);
									} else {
										cache.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are downloaded again when downloads are allowed,
								// but only for remote tracks that are not live streams.
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (track.isRemote() && !track.trackType.isLiveStream()) {
										cache.downloadFile(track.uri, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentTrack)) {
									cache.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track takes its state from the player: STREAMING or
							// PLAYING while playing, PAUSED while paused. When stopped, continue
							// leaves the entry unchanged.
							if (isCurrentPlaylist && isCurrentTrack) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (Podcast28115.this.audioService.isPlaying()) {
									if (Podcast28115.this.audioService.isStreaming()) {
										service = cache;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = cache;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!Podcast28115.this.audioService.isPaused()) {
										continue;
									}
									service = cache;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the player, only the file checks run: kept entries with a file
					// present, and entries that are not downloaded, are skipped, and every other
					// cache entry counts as changed.
					int size = currentPlaylist.size();
					changed = false;
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem track = currentPlaylist.getItem(index);
						if (track != null) {
							String uri = track.uri;
							if (cache.hasItem(uri)) {
								CacheItem cacheItem = cache.getCacheItem(uri);
								if (cacheItem.kept) {
									if ((storageAvailable && isCachedFilePresent(cache, cacheItem.fileName) ? 1 : 0) != 0) {
										continue;
									}
									cache.setItemKept(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if ((storageAvailable && isCachedFilePresent(cache, cacheItem.fileName) ? 1 : 0) != 0) {
										cache.setItemKept(uri, true);
									} else {
										cache.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (Podcast28115.this.playlist != null) {
				AudioCacheService service = Podcast28115.this.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && Podcast28115.this.recyclerView != null) {
				RecyclerView.Adapter adapter = Podcast28115.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
