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

import com.welmebex.Anasheed_Mishari_Alafasy.AudioService.PlaybackState;
import com.welmebex.Anasheed_Mishari_Alafasy.Playlist.AdvanceMode;
import com.welmebex.Anasheed_Mishari_Alafasy.Playlist.PlaylistKind;
import com.welmebex.Anasheed_Mishari_Alafasy.Playlist.RepeatMode;
import com.welmebex.Anasheed_Mishari_Alafasy.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as the click listener for the player buttons and, for PlaylistAdapter, as both the
 * episode-click listener and the creator of each row's context menu.
 */
public class Podcast28119 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuCreator {
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the "material"
	 * parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker;
	/**
	 * Gates the download entries of the item context menu; as a static boolean it starts out
	 * false.
	 */
	private static boolean downloadEnabled;

	/**
	 * Last text put into the track title view; saved under "StatusText" and written back to the
	 * view in onCreate.
	 */
	private String statusMessage;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set once the cache service connection reports in; cleared in onStop and on disconnect.
	 */
	private boolean cacheServiceBound;
	/**
	 * Set as soon as bindService is called for the cache service, so onStart does not bind twice
	 * while a connection is still pending, and onStop knows it must unbind.
	 */
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Most recently launched reconciliation task; onStop cancels it, and each new launch replaces
	 * the reference without cancelling the old one.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated audio_track_info layout of dialog 2, created in onCreateDialog and filled from the
	 * trackInfo fields in onPrepareDialog.
	 */
	private View dialogView;
	/**
	 * Vertical scroll of the track-info text; read from the live dialog in onSaveInstanceState and
	 * reapplied by a posted scrollTo.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while dialog 3 is up; saved as "GettingTrackInfo" so a
	 * recreated activity knows a fetch was in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running fetch for the track-info dialog; cancelled when dialog 3 is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's uri before a metadata fetch, so an equal uri skips the
	 * download and shows empty metadata; volatile because it may be touched off the main thread,
	 * and persisted as "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that must be loaded or expanded by the
	 * playlist manager rather than built in place.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both a playlist and the audio service are available; consumed
	 * by the service connection or by refreshList.
	 */
	private boolean playFirstPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item that hosts the progress spinner; null until the options menu is built or
	 * when the menu has no refresh entry.
	 */
	private MenuItem refreshItem;
	/**
	 * Spinner wanted but not yet attached because the menu did not exist; onCreateOptionsMenu
	 * starts it later, and it is saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the options menu keeps its refresh entry.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is meant to be visible; OK, cancel and the restore logic
	 * all depend on it.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist this screen lists; replaced by playlist manager broadcasts and, when the
	 * service already holds the same list, by the service's own instance.
	 */
	private Playlist playlist;
	private AdapterDataSource adapterDataSource;
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView trackTitleText;
	private int toolbarColor;
	int themeColor;
	/**
	 * Pending ringtone request, 1 ringtone, 2 notification or 3 alarm, kept across permission
	 * dialogs and settings screens; -1 means none.
	 */
	private int pendingRingtoneType;
	/**
	 * Playlist index of the pending ringtone request; -1 means none.
	 */
	private int pendingItemIndex;
	private PlayerType playerType;
	/**
	 * One lazily created Toast reused by setRepeatMode so a new message replaces the text of the
	 * same toast.
	 */
	private Toast toast;
	private int lastPosition;
	private int lastDuration;
	/**
	 * True while connected to AudioService.
	 */
	private boolean serviceBound;
	/**
	 * True once bindService has been issued for AudioService, so onStart and playTrack do not bind
	 * twice and onStop unbinds even before the connection arrives.
	 */
	private boolean serviceBindRequested;
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean contextShareEnabled;
	private boolean optionsShareEnabled;
	/**
	 * Phase of the blinking time display; flipped on each blink tick.
	 */
	private boolean blinkVisible;
	/**
	 * Created by the constructor, so it posts to the main thread on which the framework builds
	 * activities; dialog work is posted here from fetch callbacks.
	 */
	private final Handler uiHandler;
	private int displayRotation;
	/**
	 * Track index passed in the "AutoPlayTrack" intent extra; -1 means none, and it is reset to -1
	 * once consumed.
	 */
	private int autoPlayTrack;
	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;
	/**
	 * Each tick toggles the current-time text between visible and invisible.
	 */
	private BlinkTimer blinkTimer;
	/**
	 * Polls the service position into the seek bar and time text, re-posting itself once a second
	 * only while the service reports playing.
	 */
	private Runnable progressUpdater;

	static {
		// One checker instance is built at class load and shared through the static field.
		Podcast28119.parentChecker = new AndromoActivity.ParentChecker();
	}

	/**
	 * Sets the -1 "none" sentinels and builds the two ServiceConnection objects once, so the same
	 * instances are passed to bindService and unbindService.
	 */
	public Podcast28119() {
		super();
		this.themeColor = -1;
		this.pendingRingtoneType = -1;
		this.pendingItemIndex = -1;
		this.playerType = PlayerType.STREAM;
		this.toast = null;
		this.lastPosition = -536870913;
		this.lastDuration = -536870913;
		this.serviceBound = false;
		this.serviceBindRequested = false;
		this.ringtoneEnabled = false;
		this.notificationEnabled = false;
		this.alarmEnabled = false;
		this.contextShareEnabled = false;
		this.optionsShareEnabled = false;
		this.blinkVisible = false;
		this.uiHandler = new Handler();
		this.displayRotation = -1;
		this.autoPlayTrack = -1;
		// On connect, an empty service gets this playlist, a service holding the same playlist has
		// its instance adopted (with its current index and state), and a service on another list
		// is left alone; then cache states are synced and any pending auto-play runs.
		this.audioServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(final ComponentName name, final IBinder service) {
				// The binder is a ServiceBinder whose serviceReference yields the service object,
				// so this only works for a service in the same process.
				Podcast28119.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
				Podcast28119.this.serviceBound = true;
				// Without a playlist yet, nothing is handed over; refreshList performs the pending
				// auto-play once a playlist arrives.
				if (Podcast28119.this.playlist != null && Podcast28119.this.audioService != null) {
					final Playlist servicePlaylist = Podcast28119.this.audioService.getPlaylist();
					// An absent or zero-size service playlist means nothing is loaded in the
					// player, so this activity's list is installed.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						Podcast28119.this.audioService.setPlaylist(Podcast28119.this.playlist);
						Podcast28119.this.audioService.playerType = 2;
						Podcast28119.this.audioService.setActive(true);
					}
					else if (Podcast28119.this.playlist.isSamePlaylist(servicePlaylist)) {
						// Adopting the service's instance keeps the list and the player on one
						// object, so index and playback state shown in rows match the player.
						Podcast28119.this.playlist = servicePlaylist;
						Podcast28119.this.audioService.playerType = 2;
						Podcast28119.this.audioService.setActive(true);
						final PlaylistAdapter adapter = (PlaylistAdapter) Podcast28119.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
					// Now that the player is known, cache rows can be marked playing, streaming or
					// paused for the current item.
					Podcast28119.this.cacheSyncTask = new CacheSyncTask();
					if (Podcast28119.this.cacheSyncTask != null) {
						Podcast28119.this.cacheSyncTask.execute(new Void[0]);
					}
					// An explicit track from the launching intent wins over the play-first
					// request; both flags are cleared so the play runs once.
					if (Podcast28119.this.autoPlayTrack >= 0) {
						Podcast28119.this.playTrack(Podcast28119.this.autoPlayTrack);
						Podcast28119.this.autoPlayTrack = -1;
						Podcast28119.this.playFirstPending = false;
					}
					else if (Podcast28119.this.playFirstPending) {
						// With no explicit track, track 0 is started.
						Podcast28119.this.playTrack(0);
						Podcast28119.this.playFirstPending = false;
					}
				}
				// Makes onPrepareOptionsMenu run again so "go to current track" reflects the newly
				// bound service.
				Podcast28119.this.supportInvalidateOptionsMenu();
			}

			@Override
			public void onServiceDisconnected(final ComponentName name) {
				// Only the flag is cleared; the audioService reference is kept until onDestroy.
				Podcast28119.this.serviceBound = false;
			}
		};
		// On connect, selects the shared cache file, merges this podcast's cache file into it,
		// reactivates the player when it holds this playlist, gives the adapter the cache as its
		// data source and starts a reconciliation.
		this.cacheServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(final ComponentName name, final IBinder service) {
				Podcast28119.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
				Podcast28119.this.cacheServiceBound = true;
				// The current file is selected before the podcast-specific file is merged into it;
				// the same pair of calls is repeated in onStart when already bound.
				Podcast28119.this.audioCacheService.setCurrentFile("audio_cache.dat");
				Podcast28119.this.audioCacheService.loadAndMerge("Podcast28119_cache.dat");
				if (Podcast28119.this.audioService != null && Podcast28119.this.playlist != null && Podcast28119.this.playlist.isSamePlaylist(Podcast28119.this.audioService.getPlaylist())) {
					Podcast28119.this.audioService.setActive(true);
				}
				// The adapter reads download and progress states from the cache service through
				// this data source.
				final PlaylistAdapter adapter = (PlaylistAdapter) Podcast28119.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setDataSource(Podcast28119.this.audioCacheService);
				}
				// A fresh reconciliation runs because cache data has just been loaded.
				Podcast28119.this.cacheSyncTask = new CacheSyncTask();
				if (Podcast28119.this.cacheSyncTask != null) {
					Podcast28119.this.cacheSyncTask.execute(new Void[0]);
				}
			}

			@Override
			public void onServiceDisconnected(final ComponentName name) {
				// Rows stop reading cache states once the service is gone.
				Podcast28119.this.cacheServiceBound = false;
				Podcast28119.this.adapterDataSource = null;
				final PlaylistAdapter adapter = (PlaylistAdapter) Podcast28119.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setDataSource(null);
				}
			}
		};
		// Visibility 0 is VISIBLE and 4 is INVISIBLE; the flag is flipped after each change so
		// successive ticks alternate.
		this.blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (Podcast28119.this.timeCurrentText != null) {
					if (Podcast28119.this.blinkVisible) {
						Podcast28119.this.timeCurrentText.setVisibility(0);
					}
					else {
						Podcast28119.this.timeCurrentText.setVisibility(4);
					}
					Podcast28119.this.blinkVisible = !Podcast28119.this.blinkVisible;
				}
			}
		});
		// Self-rescheduling poller; it stops by itself when the service is not playing and does
		// nothing while either the service or the seek bar is null.
		this.progressUpdater = new Runnable() {
			@Override
			public void run() {
				if (Podcast28119.this.audioService != null && Podcast28119.this.seekBar != null) {
					final int position = Podcast28119.this.audioService.getPosition();
					// A position of -1 shows "0:00" in the time text.
					if (position != -1) {
						Podcast28119.this.seekBar.setProgress(position);
						Podcast28119.this.setCurrentTimeText(TimeFormatter.formatMillis(position));
					}
					else {
						Podcast28119.this.seekBar.setProgress(position);
						Podcast28119.this.setCurrentTimeText("0:00");
					}
					// The next update is posted on the seek bar, one second later, only while
					// playback continues.
					if (Podcast28119.this.audioService.isPlaying()) {
						Podcast28119.this.seekBar.postDelayed(Podcast28119.this.progressUpdater, 1000L);
					}
				}
			}
		};
	}

	/**
	 * The request code must differ between calls: PendingIntent matching ignores extras, so two
	 * tracks with the same code would share one PendingIntent and the same track index.
	 */
	static PendingIntent createPlayPendingIntent(final Context context, final Playlist playlist, final int trackIndex, final String contentTitle, final int requestCode) {
		final Intent intent = createPlayIntent(context, playlist, trackIndex, contentTitle);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds the PLAY intent for AudioService with the track index, player type 2, the playlist id
	 * when known, the manager's action prefix and an optional title, plus a PendingIntent that
	 * starts a LOAD of Podcast28119_playlist.json through the playlist manager.
	 */
	private static Intent createPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String contentTitle) {
		final Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, context, (Class<?>) AudioService.class);
		intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_ID", playlist.id);
		}
		// The action prefix lets the receiver of this intent address this podcast's playlist
		// manager.
		intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_MANAGER_PREFIX", Podcast28119_PlaylistManager.getActionPrefix());
		// A null or empty title is left out rather than sent as an empty extra.
		if (contentTitle != null && !contentTitle.isEmpty()) {
			intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TITLE", contentTitle);
		}
		// The nested load request gets its own request code from RequestCodes.next(), for the same
		// PendingIntent-matching reason as above.
		final Intent requestLoadIntent = Podcast28119_PlaylistManager.createLoadIntent(context, "Podcast28119_playlist.json");
		final int requestCode = RequestCodes.next();
		final PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, requestLoadIntent, 0);
		intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		return intent;
	}

	/**
	 * Builds the share text for one item: the title, any artist, album and formatted date in
	 * parentheses, then the uri, all passed through the listening_to format string. For title
	 * "Ep", artist "A", album "B" and no date this gives "Ep (A, B) " followed by the uri; with no
	 * title only the uri is used, and with neither an empty string is formatted.
	 */
	private String describeItem(final AudioItem item) {
		String str = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.date;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				// The parenthesised group is added only when at least one of artist, album or date
				// is non-empty.
				if (hasArtist || hasAlbum || hasYear) {
					title = String.valueOf(title) + " (";
					if (hasArtist) {
						title = String.valueOf(title) + artist;
						if (hasAlbum) {
							title = String.valueOf(title) + ", " + album;
						}
						if (hasYear) {
							final Date date = DateParser.parse(year);
							// The flags 524304 are FORMAT_SHOW_DATE (16) plus FORMAT_ABBREV_ALL
							// (524288), giving a short, abbreviated date.
							title = String.valueOf(title) + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
						}
					}
					else if (hasAlbum) {
						title = String.valueOf(title) + album;
						if (hasYear) {
							final Date date = DateParser.parse(year);
							title = String.valueOf(title) + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
						}
					}
					else if (hasYear) {
						// With only a date there is no leading separator, so title "Ep" yields "Ep
						// (" followed by the date and ")".
						final Date date = DateParser.parse(year);
						title = String.valueOf(title) + DateUtils.formatDateTime(this, date.getTime(), 524304);
					}
					title = String.valueOf(title) + ")";
				}
				if (title.length() > 0) {
					str = String.valueOf(title) + " ";
				}
				// The uri always follows a titled entry, after a single space.
				str = String.valueOf(str) + item.uri;
			}
			else {
				// Untitled items are described by their uri alone, and only when it is non-empty.
				final String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					str = item.uri;
				}
			}
		}
		return this.getString(R.string.listening_to, str);
	}

	/**
	 * Ringtone codes are 1 ringtone, 2 notification and 3 alarm; the code doubles as the
	 * permission request code so onRequestPermissionsResult can tell which action to resume. When
	 * storage permission is already granted the ringtone is set at once, with code 3 mapped to
	 * setRingtone type 4, the value getRingtoneTypeName knows as the alarm sound.
	 */
	private void requestRingtonePermission(final int ringtoneType, final int itemIndex) {
		this.pendingRingtoneType = ringtoneType;
		this.pendingItemIndex = itemIndex;
		// A result other than 0 (PERMISSION_GRANTED) means external-storage write permission is
		// still missing.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			// The rationale dialog appears only when the platform asks for one; otherwise the
			// system permission prompt is shown directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int buttonId) {
						switch (buttonId) {
						case -1:
							// Button -1 is the positive button; the request code is read from the
							// field at click time, matching what was stored before the dialog
							// opened.
							ActivityCompat.requestPermissions(Podcast28119.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Podcast28119.this.pendingRingtoneType);
							break;
						case -2:
						// Negative button (-2) or any other button drops the pending request.
						default:
							Podcast28119.this.pendingRingtoneType = -1;
							Podcast28119.this.pendingItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						Podcast28119.this.pendingRingtoneType = -1;
						Podcast28119.this.pendingItemIndex = -1;
					}
				});
			}
			else {
				// The result comes back in onRequestPermissionsResult with ringtoneType as the
				// request code.
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
			}
		}
		else {
			// Types 1 and 2 pass through unchanged; 3 becomes 4, and unknown codes do nothing.
			switch (ringtoneType) {
			case 1:
				this.setRingtone(itemIndex, 1);
				break;
			case 2:
				this.setRingtone(itemIndex, 2);
				break;
			case 3:
				this.setRingtone(itemIndex, 4);
				break;
			default:
				break;
			}
			// The pending request is consumed whether or not a ringtone type matched.
			this.pendingRingtoneType = -1;
			this.pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load Podcast28119_playlist.json, accepting a stored copy no
	 * older than maxAgeMillisecs; PlaylistManagerReceiver takes PLAYLIST_LOADED, and on
	 * PLAYLIST_NOT_LOADED it falls back to expandPlaylist.
	 */
	private void startPlaylistLoad(final long maxAgeMillisecs) {
		final Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28119.PlaylistManager.action.LOAD", null, this, (Class<?>) Podcast28119_PlaylistManager.class);
		intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", "Podcast28119_playlist.json");
		intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		this.startService(intent);
	}

	/**
	 * Final step of a track-info fetch: clears the task and item so a save during display does not
	 * restore a fetch, then on the main thread swaps progress dialog 3 for info dialog 2 with
	 * freshly filled fields and the scroll reset to the top.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if (this.uiHandler != null) {
			this.uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// Removing dialog 3 discards its cached instance, so the next showDialog(3)
					// builds and prepares a new progress dialog.
					Podcast28119.this.removeDialog(3);
					Podcast28119.this.fillTrackInfo(item, metadata);
					Podcast28119.this.trackInfoScrollY = 0;
					Podcast28119.this.showingTrackInfo = true;
					Podcast28119.this.showDialog(2);
					Podcast28119.this.isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields from the item and optional stream metadata. With metadata, a
	 * non-empty song title is appended after a blank line: title "Radio" and song "Tune" give
	 * "Radio", two line separators, then "Tune"; the status, listener counts, peak, maximum and
	 * bitrate lines form the stream section.
	 */
	private void fillTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		final String shoutcastInfo;
		// Metadata is compared by reference with StreamMetadata.empty(), so only that very
		// instance counts as empty here.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			final String newline = System.getProperty("line.separator");
			this.trackInfoTitle = (metadata.getSongTitle().length() > 0) ? (item.title + newline + newline + metadata.getSongTitle()) : item.title;
			shoutcastInfo = this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ newline + this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
					+ newline + this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)
					+ newline + this.getString(R.string.metadata_max_listeners, metadata.maxListeners)
					+ newline + this.getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else {
			this.trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		this.trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are cleared so onPrepareDialog hides those rows.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Applies the mode to the service, the playlist and the
	 * "com.welmebex.Anasheed_Mishari_Alafasy.SoundBoardActivity" preferences, stored as the enum
	 * name under REPEAT_MODE. commit() writes synchronously. A null or empty message shows no
	 * toast.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, final String message) {
		// The service is updated when bound; the playlist copy keeps the mode when no service is
		// connected.
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		// Mode 0 is MODE_PRIVATE.
		final SharedPreferences prefs = this.getSharedPreferences("com.welmebex.Anasheed_Mishari_Alafasy.SoundBoardActivity", 0);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0 && message != null && message.length() > 0) {
			// The toast is created once with empty text and then has its text replaced before each
			// show.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, (CharSequence) "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by button id; the cancel
	 * listener covers back presses and outside taps, which fire no button.
	 */
	private void showPermissionRationale(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * True only for a non-null uri that differs from lastBadHtml; a null uri gives false.
	 */
	private boolean isDifferentFromLastBad(final String uri) {
		boolean differs = false;
		if (uri != null && !uri.equals(this.lastBadHtml)) {
			differs = true;
		}
		return differs;
	}

	/**
	 * False for a missing service or a null or empty name; otherwise checks the file at the path
	 * the cache service maps the name to.
	 */
	private static boolean cacheFileExists(final AudioCacheService cacheService, final String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Stores the pending ringtone request and, after the rationale, opens the system screen that
	 * grants this package write-settings access; onActivityResult with request code 50 resumes the
	 * request.
	 */
	private void requestWriteSettings(final int ringtoneType, final int itemIndex) {
		this.pendingRingtoneType = ringtoneType;
		this.pendingItemIndex = itemIndex;
		this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int buttonId) {
				switch (buttonId) {
				case -1: {
					// MANAGE_WRITE_SETTINGS opened with this package's uri lands on this app's
					// entry.
					final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.welmebex.Anasheed_Mishari_Alafasy"));
					// The result arrives in onActivityResult under request code 50, the value
					// checked there.
					Podcast28119.this.startActivityForResult(intent, 50);
					return;
				}
				case -2:
				default:
					Podcast28119.this.pendingRingtoneType = -1;
					Podcast28119.this.pendingItemIndex = -1;
					return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				Podcast28119.this.pendingRingtoneType = -1;
				Podcast28119.this.pendingItemIndex = -1;
			}
		});
	}

	// Moves the service's current track into the given playlist when both describe the same list.
	private void syncWithServicePlaylist(final Playlist managedPlaylist) {
		if (this.audioService != null && managedPlaylist != null) {
			final Playlist audioServicePlaylist = this.audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				// The playlist class is initialized before the comparisons below are made.
				Playlist.ensureInitialized();
				// When the service holds this activity's own playlist instance, the index search
				// is skipped and only the playback state is copied.
				if (!audioServicePlaylist.isIdenticalTo(this.playlist)) {
					// A service playing a different playlist keeps it; nothing is handed over and
					// the method returns.
					if (!audioServicePlaylist.isSamePlaylist(managedPlaylist)) {
						return;
					}
					// The service's own current index is trusted only when the item at that index
					// is the item the service reports as current.
					int foundIndex = audioServicePlaylist.getCurrentIndex();
					// Otherwise the current item is looked up in the given playlist, first as the
					// same item, then by uri, so a reloaded list with new item objects still finds
					// the track.
					if (foundIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(foundIndex), this.audioService.getCurrentItem())) {
						final AudioItem serviceItem = this.audioService.getCurrentItem();
						if (serviceItem != null) {
							// With no current item in the service, foundIndex ends at -1.
							foundIndex = managedPlaylist.indexOf(serviceItem);
							if (foundIndex == -1) {
								foundIndex = managedPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else {
							foundIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the given playlist's own current index
					// unchanged.
					if (managedPlaylist.isValidIndex(foundIndex)) {
						managedPlaylist.setCurrentIndex(foundIndex);
					}
				}
				// Rows then show the player's real state for the current track.
				managedPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			// Reached when the service had no playlist, held this same list, or a list that
			// matches it; the given playlist replaces the one in the service.
			this.audioService.setPlaylist(managedPlaylist);
			this.audioService.playerType = 2;
		}
	}

	/**
	 * Stores the text for state saving and shows it in the track title view, looking the view up
	 * only while the cached reference is null.
	 */
	private void setTrackTitle(final String titleText) {
		this.statusMessage = titleText;
		if (this.trackTitleText == null) {
			this.trackTitleText = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleText != null) {
			this.trackTitleText.setText(titleText);
		}
	}

	/**
	 * Looks the time view up lazily and caches it, so a missing view is searched for again on the
	 * next call.
	 */
	private void setCurrentTimeText(final String text) {
		if (this.timeCurrentText == null) {
			this.timeCurrentText = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.timeCurrentText != null) {
			this.timeCurrentText.setText(text);
		}
	}

	/**
	 * Moves the playlist cursor to trackIndex and, when the adapter has an item there and the
	 * service is bound, hands the playlist to the service and sends it a PLAY intent, including a
	 * resume position stored by the cache service. With no adapter, no item or no service only the
	 * cursor moves.
	 */
	private void playTrack(final int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		// The item is taken from the adapter, so nothing plays until refreshList has installed
		// one.
		final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 2;
			this.audioService.setActive(true);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, (Class<?>) this.audioService.getClass());
			intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
			if (this.audioCacheService != null) {
				// A stored progress of 0 or more becomes the SEEK_TO position, so playback resumes
				// where this uri last stopped.
				final int requestProgress = this.audioCacheService.getProgress(item.uri);
				if (requestProgress >= 0) {
					intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", requestProgress);
				}
			}
			// The service is started before it is bound, so it keeps running after onStop unbinds.
			this.startService(intent);
			// Cleared so the next setTrackTitle looks the view up again.
			this.trackTitleText = null;
			// Binding here covers a play request made before onStart's bind has produced a
			// connection.
			if (!this.serviceBound) {
				this.serviceBindRequested = true;
				this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Sets the item at index as ringtone (1), notification sound (2) or alarm sound (4) through
	 * SetRingtoneService. The checks run in order: external storage mounted, playlist present,
	 * valid index, not a live stream, and, for type 1 only, a phone radio; each failure shows its
	 * own toast.
	 */
	private void setRingtone(final int index, final int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(index)) {
					item = this.playlist.getItem(index);
				}
				if (item != null) {
					// Live streams have no fixed file to use as a sound, so they are refused with
					// a message naming the sound type.
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!this.hasPhone() && ringtoneType == 1) {
						// Only the ringtone type is refused on devices without telephony;
						// notification and alarm sounds are still allowed.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// The item, the playlist folder and the type are sent to the service; its
						// RINGTONE_SET and ERROR broadcasts are the ones SetRingtoneReceiver
						// listens for.
						final Intent intent = new Intent(this, (Class<?>) SetRingtoneService.class);
						intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps types 1, 2 and 4 to their string resources; any other value, including the request code
	 * 3, throws IllegalArgumentException, so callers must convert 3 to 4 first.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		int resId = 0;
		switch (ringtoneType) {
		case 1:
			resId = R.string.ringtone;
			break;
		case 2:
			resId = R.string.notification_sound;
			break;
		case 4:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return this.getString(resId);
	}

	/**
	 * Evaluates to "podcast_event".
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Requests a fresh expansion: a template playlist with this podcast's id, manual kind, shuffle
	 * mode and repeat off is stored as the manager's current playlist, then EXPAND is sent with
	 * the four resource arrays and a request to save the result to Podcast28119_playlist.json; the
	 * refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28119.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), (Class<?>) Podcast28119_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The same id is used when onCreate builds the playlist directly, which keeps the two
		// forms recognisable as the same playlist.
		expander.id = "Podcast28119/podcast_playlist_12";
		expander.kind = PlaylistKind.MANUAL;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.activityClassName = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28119_Episode";
		// The template is stored before the service is started; PlaylistManagerReceiver later
		// reads the result back through getCurrentPlaylist.
		Podcast28119_PlaylistManager.setCurrentPlaylist(expander.build());
		// The arrays are passed by resource id, so the manager service reads them itself.
		intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28119_track_files);
		intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28119_track_titles);
		intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28119_track_descriptions);
		intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28119_track_types);
		intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", "Podcast28119_playlist.json");
		// Because the expansion saves itself, the PLAYLIST_EXPANDED handler does not call
		// savePlaylistState.
		intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		// If the menu is not built yet, the spinner request is remembered in refreshAnimating.
		this.startRefreshAnimation();
	}

	/**
	 * Shows the current playlist, creating the adapter on first use and otherwise swapping its
	 * playlist and cache source, then restores the saved scroll position and performs any pending
	 * auto-play. An auto-play runs only when the service is stopped, or paused on a different
	 * playlist, so a track already playing or paused in this list is not interrupted.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}
		// The first adapter takes the cache service as it stands, possibly null; the cache
		// connection sets it later.
		if (this.recyclerView.getAdapter() == null) {
			final PlaylistAdapter adapter = new PlaylistAdapter(this, (PlaylistAdapter.EpisodeClickListener) this, (PlaylistAdapter.ContextMenuCreator) this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast28119);
			this.recyclerView.setAdapter(adapter);
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
				if (this.audioCacheService != null) {
					adapter.setDataSource(this.audioCacheService);
				}
			}
		}
		// The scroll is restored after the adapter is set, since scrolling needs the list's items.
		this.restoreScrollPosition();
		// Without a playlist or service the pending flags stay set for onServiceConnected to act
		// on.
		if (this.playlist != null && this.audioService != null) {
			boolean doAutoPlay = false;
			if (this.autoPlayTrack >= 0) {
				boolean playingThisList = false;
				playingThisList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// Example: autoPlayTrack 3 with the service paused on this same list leaves the
				// paused track alone and only clears the flag.
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThisList)) {
					doAutoPlay = true;
				}
				if (doAutoPlay) {
					this.playTrack(this.autoPlayTrack);
				}
				// The request is consumed even when playback was left untouched.
				this.autoPlayTrack = -1;
				this.playFirstPending = false;
			}
			else {
				// Nothing pending means nothing to do after the scroll restore.
				if (!this.playFirstPending) {
					return;
				}
				boolean playingThisList = false;
				playingThisList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// Same rule as above, applied to track 0.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !playingThisList) {
					doAutoPlay = true;
				}
				if (doAutoPlay) {
					this.playTrack(0);
				}
				this.playFirstPending = false;
			}
		}
	}

	/**
	 * Yields SEQUENTIAL as the code stands; the expanders and playlist receivers copy this value
	 * into the playlists they build.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			}
			else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Scrolls to the first visible row saved by saveListState in this activity's private
	 * preferences; the default 0 is the top.
	 */
	private void restoreScrollPosition() {
		final SharedPreferences settings = this.getPreferences(0);
		if (settings != null) {
			final int listIndex = settings.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible (-1), plus the playback
	 * state name and current index when a playlist exists; nothing is saved before the layout
	 * manager exists. commit() writes synchronously.
	 */
	private void saveListState() {
		if (this.layoutManager != null) {
			int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			final SharedPreferences settings = this.getPreferences(0);
			if (settings != null) {
				final SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both a service and a playlist exist and the service holds the same playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Write-settings access is a runtime grant only from API 23; older releases always allow it.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	private boolean hasPhone() {
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		// A missing TelephonyManager counts as having a phone; PHONE_TYPE_NONE (0) means no phone
		// radio.
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * Compares with Environment.MEDIA_MOUNTED, the "mounted" state.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Puts a ProgressBar in the refresh item's place; when the item does not exist yet,
	 * refreshAnimating stays true so onCreateOptionsMenu can start the spinner later.
	 */
	private void startRefreshAnimation() {
		this.refreshAnimating = true;
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, new android.widget.ProgressBar(this));
			this.refreshAnimating = false;
		}
	}

	/**
	 * Restores the plain refresh icon and clears any deferred spinner request.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
		}
		this.refreshAnimating = false;
	}

	/**
	 * Publishes the current playlist to the manager, then asks it to save to
	 * Podcast28119_playlist.json; the playlist travels through the manager's static current
	 * playlist, not the intent.
	 */
	private void savePlaylistState() {
		final Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28119.PlaylistManager.action.SAVE", null, this, (Class<?>) Podcast28119_PlaylistManager.class);
		intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", "Podcast28119_playlist.json");
		Podcast28119_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Opens the episode screen for the tapped row after an interstitial ad; negative indexes are
	 * ignored. The playlist is published through the manager, and only the index travels in the
	 * intent.
	 */
	@Override
	public void onEpisodeClick(final int episodeIndex) {
		if (episodeIndex < 0) {
			return;
		}
		final Intent intent = new Intent(this, Podcast28119_Episode.class);
		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing episode screen in the task instead of
		// stacking another one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", episodeIndex);
		Podcast28119_PlaylistManager.setCurrentPlaylist(this.playlist);
		AdLoader.showInterstitial(this, new ActivityLaunchAction(this, intent));
	}

	/**
	 * Builds the row menu with the item index as each entry's id and the action code as its group:
	 * 4 share, 6 track info, 11 download and play, 12 download, 13 cancel download, 14 stream, 15
	 * play, 16 pause, 17 stop, 18 rewind, 19 delete. The playback and download entries need the
	 * cache service.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu contextMenu, final int itemIndex) {
		if (this.playlist != null && this.playlist.isValidIndex(itemIndex)) {
			final AudioItem item = this.playlist.getItem(itemIndex);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.audioCacheService != null) {
				boolean playingThisTrack = false;
				CacheItem.CacheState state = null;
				// Items that need no download (missing, not remote, local files or already cached)
				// get play controls; remote uncached items get download and stream choices.
				if (item == null || !item.isRemote() || item.isLocalFile() || this.audioCacheService.isCached(item.uri)) {
					if (this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
						playingThisTrack = true;
					}
					// Play is offered unless this very track is already playing in the service.
					if (!playingThisTrack || this.playlist.playbackState != PlaybackState.Playing) {
						contextMenu.add(15, itemIndex, 0, R.string.audio_context_menu_play);
					}
					// Pause needs playing or preparing, stop any state but stopped, and rewind a
					// position above 0.
					if (playingThisTrack) {
						if (this.playlist.playbackState == PlaybackState.Playing || this.playlist.playbackState == PlaybackState.Preparing) {
							contextMenu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
						}
						if (this.playlist.playbackState != PlaybackState.Stopped) {
							contextMenu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
						}
						if (this.audioService != null && this.audioService.getPosition() > 0) {
							contextMenu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (this.audioCacheService.getProgress(item.uri) > 0) {
						// A track not currently loaded can still be rewound when the cache holds a
						// saved position for it.
						contextMenu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
					}
					if (item != null && this.audioCacheService.isCached(item.uri)) {
						contextMenu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
					}
				}
				else {
					// Download choices appear only when the static downloadEnabled switch is on.
					if (Podcast28119.downloadEnabled) {
						final String uri = item.uri;
						boolean allowDownload = false;
						if (this.audioCacheService != null) {
							state = this.audioCacheService.getStatus(uri);
							// Downloading is offered unless the uri is already queued,
							// downloading, downloaded or playing.
							if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
								allowDownload = true;
							}
						}
						if (allowDownload) {
							// Download-and-play is hidden while the uri streams, leaving a plain
							// download.
							if (this.audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								contextMenu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
							}
							contextMenu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
						}
					}
					// A running download can be cancelled.
					boolean isDownloading = false;
					if (this.audioCacheService != null) {
						isDownloading = (this.audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING);
					}
					if (isDownloading) {
						contextMenu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
					}
					final String uri2 = item.uri;
					boolean allowStream = false;
					if (this.audioCacheService != null) {
						state = this.audioCacheService.getStatus(uri2);
						// Streaming is offered unless the uri is already streaming, downloading,
						// downloaded or playing.
						if (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
							allowStream = true;
						}
					}
					if (allowStream) {
						contextMenu.add(14, itemIndex, 0, R.string.audio_context_menu_stream);
					}
					// For remote items, pause and stop follow the live service state rather than
					// the playlist's stored state.
					if (this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
						playingThisTrack = true;
					}
					if (playingThisTrack && this.audioService.isPlaying()) {
						contextMenu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
					}
					if (playingThisTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
						contextMenu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
						if (this.audioService != null && this.audioService.getPosition() > 0) {
							contextMenu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (this.audioCacheService.getProgress(item.uri) > 0) {
						contextMenu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
			}
			// Track info is always offered; share only when contextShareEnabled is set.
			contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			if (this.contextShareEnabled) {
				contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast28119_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent check is keyed by the "material" name.
		return Podcast28119.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the return from the write-settings screen: if access is now granted the
	 * pending ringtone request resumes with its storage-permission step, otherwise it is dropped.
	 * Every result is also passed on to super.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				// Both pending values must be set, since the request needs a type and an item.
				if (this.pendingRingtoneType != -1 && this.pendingItemIndex != -1) {
					this.requestRingtonePermission(this.pendingRingtoneType, this.pendingItemIndex);
				}
			}
			else {
				this.pendingRingtoneType = -1;
				this.pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches player buttons by view id: play, pause and stop go to the service as intents,
	 * previous and next go to the service only when it plays this list and otherwise just move
	 * this playlist's cursor, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF with a
	 * toast.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int viewId = view.getId();
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 2;
					final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, (Class<?>) this.audioService.getClass());
					// Without a playlist the play intent asks for index 0.
					final int currentIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
					this.startService(intent);
					getEventName();
					this.getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, (Class<?>) this.audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, (Class<?>) this.audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev) {
				// When the service plays another list, the step only moves this playlist's cursor
				// and redraws the rows; nothing starts playing.
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, (Class<?>) this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, (Class<?>) this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.next(AdvanceMode.MANUAL);
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					final ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
					this.getString(R.string.audio_shuffle_is_on);
				}
				else {
					final ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
					this.getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// A missing playlist counts as OFF, so the first tap selects ONE_TRACK.
				switch (this.playlist != null ? this.playlist.repeatMode : RepeatMode.OFF) {
				case OFF:
					this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Handles the row menu built in onCreateItemContextMenu: the item id is the playlist index and
	 * the group is the action code; groups 1 to 3 set sounds, and unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int itemIndex = item.getItemId();
		// An id of -1 is not a playlist index, so the item is left to super.
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		final int menuGroup = item.getGroupId();
		// Track info stores the item and shows progress dialog 3; onPrepareDialog then starts the
		// fetch from trackInfoItem.
		if (menuGroup == 6) {
			if (this.playlist != null) {
				final AudioItem selectedItem = this.playlist.getItem(itemIndex);
				if (selectedItem != null) {
					this.trackInfoItem = selectedItem;
					this.showDialog(3);
				}
			}
			return true;
		}
		switch (menuGroup) {
		// Ringtone, notification and alarm each need their enable flag, then write-settings
		// access, then storage permission; a missing grant starts the matching request and resumes
		// afterwards.
		case 1:
			if (this.ringtoneEnabled) {
				if (this.canWriteSettings()) {
					this.requestRingtonePermission(1, itemIndex);
				}
				else {
					this.requestWriteSettings(1, itemIndex);
				}
			}
			break;
		case 2:
			if (this.notificationEnabled) {
				if (this.canWriteSettings()) {
					this.requestRingtonePermission(2, itemIndex);
				}
				else {
					this.requestWriteSettings(2, itemIndex);
				}
			}
			break;
		case 3:
			if (this.alarmEnabled) {
				if (this.canWriteSettings()) {
					this.requestRingtonePermission(3, itemIndex);
				}
				else {
					this.requestWriteSettings(3, itemIndex);
				}
			}
			break;
		case 4:
			if (this.contextShareEnabled) {
				Intent intent = null;
				if (this.playlist != null) {
					final AudioItem selectedItem = this.playlist.getItem(itemIndex);
					if (selectedItem != null) {
						String selectedItemDescription = this.describeItem(selectedItem);
						// A zero-length description falls back to the app name in the same
						// listening_to text.
						if (selectedItemDescription.length() == 0) {
							selectedItemDescription = this.getString(R.string.listening_to, ResourceLookup.getAppName(this, this.themeColor));
						}
						intent = new Intent("android.intent.action.SEND");
						intent.setType("text/plain");
						intent.putExtra("android.intent.extra.TEXT", selectedItemDescription);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					this.startActivity(intent);
				}
			}
			break;
		// Download then play: a PendingIntent that plays this track is passed along so the cache
		// service can trigger it when the download ends; live streams and non-remote items are
		// skipped.
		case 11:
			if (this.playlist != null) {
				final AudioItem selectedItem = this.playlist.getItem(itemIndex);
				if (selectedItem != null && selectedItem.isRemote() && !selectedItem.trackType.isLiveStream()) {
					// A fresh request code keeps this PendingIntent apart from ones made for other
					// tracks.
					final int requestCode = RequestCodes.next();
					final PendingIntent autoPlayIntent = createPlayPendingIntent(this, this.playlist, itemIndex, selectedItem.title, requestCode);
					if (autoPlayIntent != null) {
						if (this.audioCacheService != null) {
							// When bound, the cache service is called directly; otherwise the same
							// request is sent as a DOWNLOAD intent that also starts the service.
							this.audioCacheService.startDownload(selectedItem.uri, false, true, autoPlayIntent);
						}
						else {
							final Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), (Class<?>) AudioCacheService.class);
							intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", true);
							intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY_INTENT", autoPlayIntent);
							this.startService(intent);
						}
						getEventName();
						this.getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			if (this.playlist != null) {
				final AudioItem selectedItem = this.playlist.getItem(itemIndex);
				if (selectedItem != null && selectedItem.isRemote() && !selectedItem.trackType.isLiveStream()) {
					// Without a bound cache service the download is requested by intent, with
					// AUTOPLAY set to false.
					if (this.audioCacheService == null) {
						final Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), (Class<?>) AudioCacheService.class);
						intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", selectedItem.uri);
						intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
						this.startService(intent);
					}
					else {
						this.audioCacheService.downloadFile(selectedItem.uri, false);
					}
				}
			}
			break;
		// Cancelling needs the bound cache service; without it the selection is ignored.
		case 13:
			if (this.playlist != null && this.audioCacheService != null) {
				final AudioItem selectedItem = this.playlist.getItem(itemIndex);
				if (selectedItem != null) {
					this.audioCacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;
		// Stream and play share one path; playTrack decides whether the file is streamed or read
		// from the cache.
		case 14:
		case 15:
			this.playTrack(itemIndex);
			getEventName();
			this.getActivityTitleForAnalytics();
			break;
		// Pause and stop act only on the service's current track of this same playlist, so a stale
		// menu cannot pause another track.
		case 16:
			if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
				this.audioService.playerType = 2;
				this.audioService.setActive(true);
				this.startService(new Intent(this.audioService.getPauseAction(), null, this, (Class<?>) this.audioService.getClass()));
			}
			break;
		case 17:
			if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
				this.audioService.playerType = 2;
				this.audioService.setActive(true);
				this.startService(new Intent(this.audioService.getStopAction(), null, this, (Class<?>) this.audioService.getClass()));
			}
			break;
		// Rewind on the loaded track seeks the player to 0 and clears its stored progress; on any
		// other track only the stored progress is cleared, so the next play starts from the
		// beginning.
		case 18:
			if (this.audioService != null && this.playlist != null) {
				boolean seek = false;
				if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
					this.audioService.playerType = 2;
					this.audioService.setActive(true);
					this.audioService.seekTo(0);
					if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getUri(itemIndex), 0);
					}
					seek = true;
				}
				else if (this.audioCacheService != null) {
					this.audioCacheService.setProgress(this.playlist.getUri(itemIndex), 0);
					seek = true;
				}
				if (seek) {
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Delete goes straight to the cache service when bound, otherwise through a DELETE intent
		// that starts it.
		case 19:
			if (this.playlist != null) {
				final AudioItem selectedItem = this.playlist.getItem(itemIndex);
				if (selectedItem != null) {
					if (this.audioCacheService == null) {
						final Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE", null, this.getApplicationContext(), (Class<?>) AudioCacheService.class);
						intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", selectedItem.uri);
						this.startService(intent);
					}
					else {
						this.audioCacheService.deleteFile(selectedItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the list, restores the track-info and refresh state, reads an auto-play track from
	 * the intent and obtains a playlist. When the manager is idle an expandable playlist is loaded
	 * from file, otherwise built directly from resource arrays; when the manager is busy its
	 * broadcast will deliver the playlist.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Podcast28119_activity_title);
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// Only an unset theme colour (-1) is filled in from the app name id.
		if (this.themeColor == -1) {
			this.themeColor = ResourceLookup.getAppNameId(this);
		}
		boolean showingInfo = false;
		// The keys mirror those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key is "LastBad7Html", exactly as written in onSaveInstanceState.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null) {
				showingInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusMessage = savedInstanceState.getString("StatusText");
			if (this.statusMessage != null) {
				this.setTrackTitle(this.statusMessage);
			}
			this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// The "AutoPlayTrack" extra defaults to -1, meaning no auto-play.
		final Intent intent = this.getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.playFirstPending = false;
		// A load or expansion already running will broadcast its result, so no new request is
		// started.
		if (!Podcast28119_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28119_track_types, R.array.Podcast28119_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// Maximum age is 0 when track info was showing or being fetched before recreation,
				// otherwise 86400000 ms, that is 24 hours.
				this.startPlaylistLoad((this.showingTrackInfo || showingInfo) ? 0L : 86400000L);
			}
			else {
				// A playlist that needs no expansion is built in place from the four resource
				// arrays and shown at once.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Podcast28119/podcast_playlist_12";
				final Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Podcast28119_track_files, R.array.Podcast28119_track_titles, R.array.Podcast28119_track_descriptions, R.array.Podcast28119_track_types);
				resourceExpander.kind = PlaylistKind.MANUAL;
				resourceExpander.shuffleMode = this.getShuffleMode();
				resourceExpander.repeatMode = RepeatMode.OFF;
				resourceExpander.activityClassName = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28119_Episode";
				this.playlist = resourceExpander.build();
				this.refreshList();
			}
		}
		else {
			// On a fresh start while the manager is busy, both flags are computed from the
			// resources; after a restore the saved values stand.
			if (savedInstanceState == null) {
				this.playlistExpandable = (this.needRefreshAction = Playlist.isExpandable(this, R.array.Podcast28119_track_types, R.array.Podcast28119_track_files));
			}
			// An expansion in progress restarts the spinner, deferred until the menu exists.
			if (Podcast28119_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		// Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys control media volume on this
		// screen.
		this.setVolumeControlStream(3);
		AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		// The rotation is read once, at creation.
		final Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
	}

	/**
	 * Managed dialogs: 2 is the track-info dialog, whose OK and cancel both clear
	 * showingTrackInfo, and 3 is an indeterminate progress dialog shown while the info is fetched.
	 * Other ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
		// The inflated view is kept in dialogView so onPrepareDialog can fill it each time the
		// dialog is shown.
		case 2:
			this.dialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.dialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialogInterface, final int which) {
					Podcast28119.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialogInterface) {
					Podcast28119.this.showingTrackInfo = false;
				}
			}).create();
			break;
		// Cancelling the progress dialog stops the fetch, forgets the item and removes the dialog,
		// so the next request builds a fresh one.
		case 3: {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialogInterface) {
					if (Podcast28119.this.trackInfoTask != null) {
						Podcast28119.this.trackInfoTask.cancel(true);
						Podcast28119.this.trackInfoTask = null;
						Podcast28119.this.trackInfoItem = null;
						// removeDialog discards the cached dialog, which runs only when a fetch
						// task existed.
						Podcast28119.this.removeDialog(3);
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

	/**
	 * Inflates the list menu; share is shown as an always-visible action (value 2,
	 * SHOW_AS_ACTION_ALWAYS) only when enabled and removed otherwise, and refresh is kept only
	 * when needRefreshAction is set. A spinner requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (this.optionsShareEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				// The item is set to show as an action again inside the inner check, together with
				// the share icon.
				item.setShowAsAction(2);
				if (item != null) {
					item.setShowAsAction(2);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is remembered so start and stop of the spinner can swap its action
		// view.
		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.refreshAnimating) {
				this.startRefreshAnimation();
			}
		}
		else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running fetch and drops the item and service references before the activity goes
	 * away.
	 */
	@Override
	public void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu; items that are not handled, including both shuffle entries and
	 * repeat entries without a playlist, fall through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean processed = true;
		final int itemId = item.getItemId();
		switch (itemId) {
		// Opens the episode screen on the playing track only when the service plays this list and
		// a current index exists; otherwise a "no current track" toast is shown.
		case R.id.goto_current_track: {
			boolean trackExists = false;
			if (this.playlist != null && this.audioService != null) {
				boolean playingThisPlaylist = false;
				playingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				final int currentTrack = this.playlist.getCurrentIndex();
				if (playingThisPlaylist && currentTrack != -1) {
					trackExists = true;
					final Intent intent = new Intent(this, Podcast28119_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);
					Podcast28119_PlaylistManager.setCurrentPlaylist(this.playlist);
					this.startActivity(intent);
				}
			}
			if (!trackExists) {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
		}
		case R.id.preferences: {
			final Intent intent2 = new Intent(this, PodcastPreferences.class);
			this.startActivity(intent2);
			break;
		}
		// The scroll position is saved before the expansion so the refreshed list returns to it.
		case R.id.refresh: {
			this.saveListState();
			this.expandPlaylist();
			getEventName();
			this.getActivityTitleForAnalytics();
			break;
		}
		// Menu changes of repeat mode pass a null message, so no toast appears.
		case R.id.repeat_mode_all: {
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			else {
				processed = false;
			}
			break;
		}
		case R.id.repeat_mode_off: {
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.OFF, null);
			}
			else {
				processed = false;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			else {
				processed = false;
			}
			break;
		}
		// Share text prefers the service's now-playing text, skipped when equal to the no_track
		// string, followed by the current item's uri.
		case R.id.share: {
			String title = "";
			// hasNowPlaying on the service decides which source is used, without checking that it
			// plays this playlist.
			if (this.audioService != null && this.audioService.hasNowPlaying()) {
				final String audioTitle = this.audioService.getNowPlayingText();
				if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(this.getString(R.string.no_track))) {
					title = this.getString(R.string.listening_to, audioTitle);
				}
				final AudioItem item2 = this.audioService.getCurrentItem();
				if (item2 != null) {
					if (title.length() > 0) {
						title = String.valueOf(title) + " ";
					}
					title = String.valueOf(title) + item2.uri;
				}
			}
			else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				// Without now-playing data, the current playlist item is described as in the row
				// share.
				title = this.describeItem(this.playlist.getCurrentItem());
			}
			// An empty result falls back to the app name.
			if (title.length() == 0) {
				title = this.getString(R.string.listening_to, ResourceLookup.getAppName(this, this.themeColor));
			}
			final Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", title);
			this.startActivity(shareIntent);
			break;
		}
		case R.id.shuffle_mode_off: {
			final ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
			processed = false;
			break;
		}
		case R.id.shuffle_mode_on: {
			final ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
			processed = false;
			break;
		}
		case R.id.stop: {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, (Class<?>) this.audioService.getClass()));
			}
			break;
		}
		default: {
			processed = false;
			break;
		}
		}
		// super is consulted only for items not processed here.
		return processed || super.onOptionsItemSelected(item);
	}

	/**
	 * The scroll position and player state are saved on every pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.saveListState();
		this.configChanging = false;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields, or, for dialog 3, starts the fetch for
	 * trackInfoItem: live streams get a metadata download, assets an asset reader, other items a
	 * remote reader. Each task's callback ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Nothing is filled unless the info is meant to be shown and the view has been
			// inflated.
			if (this.showingTrackInfo && this.dialogView != null) {
				final TextView titleText = (TextView) this.dialogView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title falls back to the track_has_no_title string.
					titleText.setText(((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title)));
				}
				final View artistHeading = this.dialogView.findViewById(R.id.artist_heading);
				final View artistLine = this.dialogView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) this.dialogView.findViewById(R.id.artist_text);
				// Each section shows heading, divider line and text (0, VISIBLE) when its text is
				// non-empty and hides all three (8, GONE) otherwise.
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(0);
					}
					if (artistLine != null) {
						artistLine.setVisibility(0);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(0);
					}
				}
				else {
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
				final View albumHeading = this.dialogView.findViewById(R.id.album_heading);
				final View albumLine = this.dialogView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) this.dialogView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(0);
					}
					if (albumLine != null) {
						albumLine.setVisibility(0);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(0);
					}
				}
				else {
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
				final View yearHeading = this.dialogView.findViewById(R.id.year_heading);
				final View yearLine = this.dialogView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) this.dialogView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(0);
					}
					if (yearLine != null) {
						yearLine.setVisibility(0);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(0);
					}
				}
				else {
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
				final View shoutcastHeading = this.dialogView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.dialogView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) this.dialogView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(0);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(0);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(0);
					}
				}
				else {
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
				final View descriptionHeading = this.dialogView.findViewById(R.id.description_heading);
				final View descriptionLine = this.dialogView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) this.dialogView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(0);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(0);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(0);
						// Only the description section restores scrolling, since it holds the long
						// text.
						final ScrollView scrollView = (ScrollView) this.dialogView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// content.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Podcast28119.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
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
			}
		}
		else if (id == 3) {
			// A local copy of the item is used because the fields are reset while the fetch runs.
			final AudioItem item = this.trackInfoItem;
			if (item != null) {
				// Live streams need stream metadata rather than file tags.
				if (item.trackType.isLiveStream()) {
					// A uri different from lastBadHtml is fetched; an equal one goes straight to
					// empty metadata.
					if (this.isDifferentFromLastBad(item.uri)) {
						this.trackInfoItem = item;
						final StreamMetadataCallback metadataCallback = new Podcast28119AudioCallback(this, item);
						final Downloader downloader = new Downloader(metadataCallback);
						this.trackInfoTask = downloader;
						downloader.execute(new String[] { item.uri });
						return;
					}
					// No download: the dialog shows the item's own title and description with no
					// stream section.
					this.showTrackInfo(item, StreamMetadata.empty());
					return;
				}
				this.trackInfoItem = item;
				final TrackInfoCallback callback = new Podcast28119TrackInfoCallback(this, item);
				// Assets are read through a file descriptor opened from the app's assets.
				if (item.isAsset()) {
					final AssetInfoTask task = new AssetInfoTask(callback);
					this.trackInfoTask = task;
					try {
						final String uri = item.uri;
						final String folder = this.playlist.folder;
						// The asset path joins the playlist folder and the uri: folder "audio" and
						// uri "a.mp3" give "audio/a.mp3"; a null or empty folder leaves the uri
						// alone.
						final String assetFileName = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetFileName) });
						return;
					}
					catch (IOException e) {
						// If the asset cannot be opened, the fetch is abandoned and the progress
						// dialog replaced by the item's own title and description. The post lets
						// the dialog being prepared show before it is removed.
						e.printStackTrace();
						this.trackInfoTask = null;
						this.trackInfoItem = null;
						if (this.uiHandler != null) {
							this.uiHandler.post(new Podcast28119ShowTrackInfoTask(this, item));
						}
						return;
					}
				}
				// Any other item is read remotely from its uri.
				final RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
				this.trackInfoTask = remoteTask;
				remoteTask.execute(new String[] { item.uri });
				return;
			}
			// With no item to fetch, for example after a restore, the progress dialog is removed
			// and a toast tells that no track info could be had.
			if (this.uiHandler != null) {
				this.uiHandler.post(new Podcast28119TrackInfoErrorTask(this));
			}
		}
	}

	/**
	 * "Go to current track" is visible only when the service plays this playlist and it has a
	 * current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem goToCurrent = menu.findItem(R.id.goto_current_track);
		if (goToCurrent != null) {
			boolean enabled = false;
			if (this.playlist != null && this.audioService != null) {
				boolean playingThisPlaylist = false;
				playingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				final int itemIndex = this.playlist.getCurrentIndex();
				if (playingThisPlaylist && itemIndex != -1) {
					enabled = true;
				}
			}
			goToCurrent.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from requestRingtonePermission; a grant (0) sets the pending item
	 * as ringtone (1), notification (2) or alarm (4). Denials do nothing, and other codes go to
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				this.setRingtone(this.pendingItemIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				this.setRingtone(this.pendingItemIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				this.setRingtone(this.pendingItemIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared after every result, granted or not.
		this.pendingRingtoneType = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * For expandable playlists, a return to the screen repeats the manager's last step: an
	 * EXPANDED status triggers a new expansion and a SAVED status reloads the file with a one-day
	 * maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// AdLoader is reset only on this expandable path.
		if (this.playlistExpandable) {
			AdLoader.reset();
			final PlaylistStatus status = Podcast28119_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				this.startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks a configuration change, which onPause clears again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info dialog contents, the fetch item, the last bad uri, the refresh state
	 * and the status text under the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item is saved only while a fetch is pending, which is how onCreate tells a fetch was
		// interrupted.
		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the dialog only while it is showing; otherwise the key is
		// omitted and onCreate's default of 0 applies.
		if (this.showingTrackInfo && this.dialogView != null) {
			final View scrollView = this.dialogView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusMessage);
	}

	/**
	 * Binds the audio service, starts and binds the cache service, and registers receivers for
	 * cache, player, ringtone and playlist-manager broadcasts on the in-process
	 * LocalBroadcastManager; onStop undoes each step.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// The default play mode is read from preferences on every start.
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);
		// The audio service is bound with the START action and BIND_AUTO_CREATE, which creates it
		// if needed without sending a start command.
		if (!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			final Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.START", null, this, (Class<?>) AudioService.class);
			intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
			this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound, so it keeps running as a started service
		// after onStop unbinds it; BIND_IMPORTANT raises its priority while bound.
		if (!this.cacheServiceBound && !this.cacheBindRequested) {
			this.cacheBindRequested = true;
			final Intent startIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.START", null, this.getApplicationContext(), (Class<?>) AudioCacheService.class);
			this.startService(startIntent);
			this.bindService(startIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (this.cacheServiceBound && this.audioCacheService != null) {
			// When the connection survived, the cache files are reloaded as in onServiceConnected.
			this.audioCacheService.setCurrentFile("audio_cache.dat");
			this.audioCacheService.loadAndMerge("Podcast28119_cache.dat");
		}
		// Each receiver is registered only while its field is null, so repeated starts do not
		// register it twice.
		if (this.audioCacheReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioCacheReceiver = new AudioCacheServiceReceiver();
			if (this.audioCacheReceiver != null) {
				this.localBroadcastManager.registerReceiver((BroadcastReceiver) this.audioCacheReceiver, intentFilter);
			}
		}
		if (this.audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver((BroadcastReceiver) this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver((BroadcastReceiver) this.setRingtoneReceiver, intentFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28119.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28119.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28119.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver((BroadcastReceiver) this.playlistManagerReceiver, intentFilter);
			}
		}
	}

	/**
	 * Saves the expandable playlist unless the manager is already saving or expanding, cancels
	 * reconciliation, unbinds both services, releases cached views and stops the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// A manager saving or expanding writes the file itself, so a second save is not started.
		if (this.playlistExpandable && !Podcast28119_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylistState();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// Unbinding is needed once bindService has been called, even if the connection has not
		// arrived yet.
		if (this.serviceBound || this.serviceBindRequested) {
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}
		// The adapter stops reading cache states before the cache service is released.
		final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setDataSource(null);
		}
		// The cache save is requested while audioCacheService is still set; it is nulled just
		// below.
		AudioCacheService.startSaveCache(this, this.audioCacheService);
		// Unlike the audio connection, the cache reference is nulled here.
		if (this.cacheServiceBound || this.cacheBindRequested) {
			this.unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
			this.cacheBindRequested = false;
			this.audioCacheService = null;
		}
		if (this.audioCacheReceiver != null) {
			this.localBroadcastManager.unregisterReceiver((BroadcastReceiver) this.audioCacheReceiver);
			this.audioCacheReceiver = null;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver((BroadcastReceiver) this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver((BroadcastReceiver) this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver((BroadcastReceiver) this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Views looked up lazily are dropped so the next lookup finds fresh ones.
		this.trackTitleText = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	/**
	 * A colour of -1 is ignored and the previous toolbar colour kept.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int swatchIndex) {
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to playlist manager results: a loaded or expanded playlist replaces the current one
	 * and is synced with the player, a missing file starts an expansion, and an ERROR_EXPANDING
	 * status stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28119.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service with the
				// old playlist; a service with no playlist also counts.
				final boolean playingFlag = Podcast28119.this.audioService != null
						&& (Podcast28119.this.audioService.getPlaylist() == null || Podcast28119.this.audioService.getPlaylist().isSamePlaylist(Podcast28119.this.playlist));
				final RepeatMode activityRepeatMode = RepeatMode.OFF;
				final ShuffleMode activityShuffleMode = Podcast28119.this.getShuffleMode();
				// The loaded playlist arrives through the manager's static current playlist, not
				// through the intent.
				final Playlist managedPlaylist = Podcast28119_PlaylistManager.getCurrentPlaylist();
				if (managedPlaylist != null) {
					Podcast28119.this.playlist = managedPlaylist;
					Podcast28119.this.playlist.repeatMode = activityRepeatMode;
					Podcast28119.this.playlist.shuffleMode = activityShuffleMode;
					Podcast28119.this.syncWithServicePlaylist(Podcast28119.this.playlist);
					Podcast28119.this.refreshList();
					Podcast28119.this.savePlaylistState();
					if (playingFlag) {
						Podcast28119.this.audioService.setPlaylist(Podcast28119.this.playlist);
						Podcast28119.this.audioService.playerType = 2;
					}
					Podcast28119.this.supportInvalidateOptionsMenu();
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored file means the playlist is built by expansion instead.
				Podcast28119.this.expandPlaylist();
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28119.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, without savePlaylistState because the expansion was
				// asked to save itself; the spinner stops even when no playlist arrived.
				final boolean playingFlag = Podcast28119.this.audioService != null
						&& (Podcast28119.this.audioService.getPlaylist() == null || Podcast28119.this.audioService.getPlaylist().isSamePlaylist(Podcast28119.this.playlist));
				final RepeatMode activityRepeatMode = RepeatMode.OFF;
				final ShuffleMode activityShuffleMode = Podcast28119.this.getShuffleMode();
				final Playlist managedPlaylist = Podcast28119_PlaylistManager.getCurrentPlaylist();
				if (managedPlaylist != null) {
					Podcast28119.this.playlist = managedPlaylist;
					Podcast28119.this.playlist.repeatMode = activityRepeatMode;
					Podcast28119.this.playlist.shuffleMode = activityShuffleMode;
					Podcast28119.this.syncWithServicePlaylist(Podcast28119.this.playlist);
					Podcast28119.this.refreshList();
					if (playingFlag) {
						Podcast28119.this.audioService.setPlaylist(Podcast28119.this.playlist);
						Podcast28119.this.audioService.playerType = 2;
					}
					Podcast28119.this.supportInvalidateOptionsMenu();
				}
				Podcast28119.this.stopRefreshAnimation();
			}
			else if (!"com.welmebex.Anasheed_Mishari_Alafasy.Podcast28119.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28119.PlaylistManager.broadcast.ERROR".equals(action)) {
				// STATUS holds a PlaylistStatus name; Enum.valueOf throws IllegalArgumentException
				// for a name the enum does not define.
				final String statusName = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					switch (PlaylistStatus.valueOf(statusName)) {
					case ERROR_EXPANDING:
						Podcast28119.this.stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache broadcasts: status changes redraw the rows, deletion of a listed uri shows a
	 * toast, a reload of either cache file starts a reconciliation, and errors show their message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final RecyclerView.Adapter adapter = Podcast28119.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// A finished or already cached download carries its uri.
				final String uri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && Podcast28119.this.playlist != null) {
					Podcast28119.this.playlist.indexOfUri(uri);
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED".equals(action)) {
				// The toast appears only when the deleted uri belongs to this playlist.
				final String uri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && Podcast28119.this.playlist != null && Podcast28119.this.playlist.indexOfUri(uri) != -1) {
					Toast.makeText(Podcast28119.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");
				// Only the shared cache file and this podcast's file trigger a reconciliation.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast28119_cache.dat"))) {
					Podcast28119.this.cacheSyncTask = new CacheSyncTask();
					if (Podcast28119.this.cacheSyncTask != null) {
						Podcast28119.this.cacheSyncTask.execute(new Void[0]);
					}
					final RecyclerView.Adapter adapter2 = Podcast28119.this.recyclerView.getAdapter();
					if (adapter2 != null) {
						adapter2.notifyDataSetChanged();
					}
				}
			}
			else if (!"com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED".equals(action) && "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR".equals(action)) {
				// Only non-empty error messages are shown.
				final String errorMessage = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast28119.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Reacts to player broadcasts only while the service plays this playlist: state changes redraw
	 * rows, position changes move the seek bar and time text, and errors replace the track title
	 * with the message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Broadcasts about another playlist are dropped before the action is examined.
			if (!Podcast28119.this.isPlayingThisPlaylist()) {
				return;
			}
			if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATE");
				intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 0);
				final RecyclerView.Adapter adapter = Podcast28119.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when absent.
				if (Podcast28119.this.seekBar != null) {
					final int position = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_POSITION", 0);
					Podcast28119.this.seekBar.setProgress(position);
					Podcast28119.this.setCurrentTimeText(TimeFormatter.formatMillis(position));
				}
			}
			else if (!"com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now-playing text changes and track changes fall through without action.
				if (!"com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED".equals(action)) {
					if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR".equals(action)) {
						final String errorMessage = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
						if (errorMessage != null) {
							Podcast28119.this.setTrackTitle(errorMessage);
						}
					}
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files on disk and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Runs on a worker thread and returns a Boolean telling whether any cache state changed.
		 * Kept items whose file is gone lose the kept mark; downloaded items become kept when
		 * their file exists and revert to NONE when not; queued remote non-live items are
		 * downloaded when allowed; stale playing or streaming marks become STOPPED; the service's
		 * current item is marked streaming, playing or paused.
		 */
		@Override
		protected Object doInBackground(final Object[] params) {
			boolean changed = false;
			// The service and playlist are copied into locals so the loop keeps one instance each
			// even if the fields change while it runs.
			final AudioCacheService syncCache = Podcast28119.this.audioCacheService;
			Playlist playlist = Podcast28119.this.playlist;
			if (playlist != null && syncCache != null) {
				// An unreadable external storage makes every cached file count as missing.
				final boolean cacheEnabled = StorageUtils.isExternalStorageReadable();
				// Queued downloads are started only when StorageUtils.canDownload() allows it.
				final boolean autoDownloadEnabled = StorageUtils.canDownload();
				// Without the audio service only the file checks of the second loop run.
				if (Podcast28119.this.audioService != null) {
					final boolean playingThisPlaylist = playlist.isSamePlaylist(Podcast28119.this.audioService.getPlaylist());
					// When another list plays, AudioItem.empty() stands in for the current item,
					// so no row matches it.
					final AudioItem nowPlaying = playingThisPlaylist ? Podcast28119.this.audioService.getCurrentItem() : AudioItem.empty();
					final int n = playlist.size();
					// Cancellation is checked before each item, so onStop's cancel ends the loop
					// early.
					for (int i = 0; i < n && !this.isCancelled(); ++i) {
						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isNowPlaying = item.isSameAs(nowPlaying);
							// Items unknown to the cache skip the file and status checks but can
							// still be marked as the playing item below.
							if (syncCache.hasItem(uri)) {
								final CacheItem cacheItem = syncCache.getCacheItem(uri);
								// A kept item stays kept only while storage is readable and its
								// file exists.
								if (cacheItem.kept) {
									if (!(cacheEnabled && Podcast28119.cacheFileExists(syncCache, cacheItem.fileName))) {
										syncCache.setItemKept(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download is confirmed as kept when its file is
									// present, otherwise reset to NONE.
									if (cacheEnabled && Podcast28119.cacheFileExists(syncCache, cacheItem.fileName)) {
										syncCache.setItemKept(uri, true);
									}
									else {
										syncCache.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// The status is read from the cache item fetched at the top of
								// this iteration.
								final CacheItem.CacheState status = cacheItem.state;
								// A queued item is downloaded only when remote and not a live
								// stream.
								if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.trackType.isLiveStream()) {
										syncCache.downloadFile(item.uri, false);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isNowPlaying)) {
									// A playing or streaming mark is stale unless this is the
									// service's current item of this same playlist.
									syncCache.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item gets its mark from the service: streaming or
							// playing while playing, paused while paused; other states leave it
							// alone.
							if (playingThisPlaylist && isNowPlaying) {
								if (Podcast28119.this.audioService.isPlaying()) {
									if (Podcast28119.this.audioService.isStreaming()) {
										syncCache.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										syncCache.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (Podcast28119.this.audioService.isPaused()) {
									syncCache.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// File-only reconciliation used when the audio service is not bound.
					final int n2 = playlist.size();
					for (int j = 0; j < n2 && !this.isCancelled(); ++j) {
						final AudioItem item2 = playlist.getItem(j);
						if (item2 != null) {
							final String uri2 = item2.uri;
							if (syncCache.hasItem(uri2)) {
								final CacheItem cacheItem2 = syncCache.getCacheItem(uri2);
								if (cacheItem2.kept) {
									if (cacheEnabled && Podcast28119.cacheFileExists(syncCache, cacheItem2.fileName)) {
										// An intact kept file skips the changed flag below, as do
										// items in any state other than DOWNLOADED.
										continue;
									}
									syncCache.setItemKept(uri2, false);
								}
								else {
									if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && Podcast28119.cacheFileExists(syncCache, cacheItem2.fileName)) {
										syncCache.setItemKept(uri2, true);
									}
									else {
										syncCache.setStatus(uri2, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (playlist != null) {
				final AudioCacheService cacheService = Podcast28119.this.audioCacheService;
			}
			// The boolean is boxed into a Boolean for onPostExecute.
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Runs on the main thread after doInBackground and redraws the rows only when the task was
		 * not cancelled and something changed.
		 */
		@Override
		protected void onPostExecute(final Object result) {
			final Boolean changed = (Boolean) result;
			// The recycler view is checked because the activity may have been torn down meanwhile.
			if (!this.isCancelled() && changed && Podcast28119.this.recyclerView != null) {
				final RecyclerView.Adapter adapter = Podcast28119.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
