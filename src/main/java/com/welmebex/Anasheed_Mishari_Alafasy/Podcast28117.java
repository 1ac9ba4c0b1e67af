/*
 * Shows a podcast playlist screen: it gets a playlist, lists it in a RecyclerView, and drives
 * playback, downloads, ringtone setting and track-info dialogs by sending intents to services it
 * binds. onStart binds the audio service and the audio cache service and registers four local
 * broadcast receivers. onStop saves an expandable playlist, cancels the cache sync, unbinds both
 * services and unregisters the receivers, so the two methods must stay paired. The two connection
 * callbacks pass the playlist to the audio service, attach the cache service to the adapter, and
 * start a background CacheSyncTask that brings cache states in line with the files and the player.
 * Loading and expansion run in a separate playlist manager service, whose broadcasts replace the
 * shared playlist field and refresh the adapter.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * Acts as the adapter's episode-click listener and its context-menu creator: refreshAdapter passes
 * this activity for three constructor parameters. Context menu items built in
 * onCreateItemContextMenu come back through onContextItemSelected, and row clicks through
 * onEpisodeClick.
 */
public class Podcast28117 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuCreator {

	/**
	 * Dialog ids for showDialog. onCreateDialog builds each dialog once, and onPrepareDialog fills
	 * the info dialog, or starts the fetch behind the progress dialog, every time one is shown.
	 */
	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request codes for the storage permission request. onContextItemSelected passes them for menu
	 * groups 1 to 3, and requestRingtonePermission and onRequestPermissionsResult map each one
	 * back to a RingtoneManager type.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	/**
	 * Kept apart from the three permission codes, so onActivityResult can tell a return from the
	 * system write-settings screen from any other result.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Gates the download-and-play and download entries (groups 11 and 12) of the item context
	 * menu. As a static boolean with no initialiser it starts out false.
	 */
	private static boolean showDownloadAndPlay;
	/**
	 * A single checker shared by every instance. isParentReachable delegates to it with the key
	 * "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * The last text shown in the track-title view. It is saved in instance state, so onCreate can
	 * show it again through setStatusText after recreation.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * audioCacheStarted is raised when onStart starts and binds the cache service, and
	 * audioCacheBound only when the connection arrives. onStart checks both, so no second bind is
	 * issued while one is pending, and onStop unbinds if either flag is set.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarted;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds only the newest sync task; startCacheSync replaces it on each call, and onStop cancels
	 * the task held here.
	 */
	private CacheSyncTask cacheSyncTask;
	private View infoDialogView;
	/**
	 * Contents of the track info dialog, kept in fields. onSaveInstanceState can then store them
	 * and onPrepareDialog can refill the dialog after recreation without fetching again.
	 */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * The item whose info is being fetched. It is set before the progress dialog is shown, read by
	 * onPrepareDialog to choose a fetch task, and cleared by showTrackInfo, by cancelling the
	 * progress dialog, or in onDestroy.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask currentTask;
	/**
	 * Compared against a uri in isNewHtml. Being volatile, a write from any thread is seen by
	 * later reads on the UI thread.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played as soon as both a playlist and the audio service are
	 * available, either in the service connection callback or in refreshAdapter.
	 */
	private boolean autoPlayPending;
	private boolean resumeFromRetain;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the options menu existed. onCreateOptionsMenu
	 * replays it once refreshMenuItem has been found.
	 */
	private boolean progressWhenReady;
	/**
	 * Set for expandable playlists. It decides whether onCreateOptionsMenu keeps the refresh item,
	 * and it is saved across recreation.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog is meant to be visible. It is saved across recreation and
	 * cleared by the dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AdapterDataSource cacheDataSource;
	private SeekBar seekBar;
	private TextView tvCurrent;
	private TextView evSongTitle;
	private int toolbarSwatchColor;
	/**
	 * -1 means not yet looked up. onCreate fills it from ResourceLookup.getAppNameId, and both
	 * share paths pass it to ResourceLookup.getAppName.
	 */
	int themeColorIndex = -1;
	/**
	 * Request code and track index carried across the asynchronous permission and write-settings
	 * round trips. -1 means nothing is pending, and both are reset to -1 once a request completes
	 * or is declined.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int primaryTextColor = -536870913;
	private int secondaryTextColor = -536870913;
	/**
	 * serviceBinding is raised when bindService is called, and serviceBound only when the
	 * connection arrives. onStart binds only if neither flag is set; onStop unbinds if either is
	 * set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShareTrack = false;
	private boolean showShareAction = false;
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, or -1 when the extra is
	 * absent. It is used once, by the service connection or by refreshAdapter, and then reset to
	 * -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * When the audio service connects, this callback reconciles playlists. It adopts the service's
	 * own playlist if it is the same list, or gives the service this screen's list if the service
	 * has none. It then starts a cache sync and carries out any auto-play request.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// An empty service playlist counts as having none, so this screen's list is
				// installed in its place.
				boolean hasItems = (currentPlaylist != null && currentPlaylist.size() != 0);
				if (hasItems) {
					// If the service holds a different, non-empty playlist, it is left alone and
					// the player keeps that list.
					if (playlist.isSamePlaylist(currentPlaylist)) {
						// Adopting the service's own instance means the current index and playback
						// state shown in the rows come from the player, not from the freshly built
						// list.
						playlist = currentPlaylist;

						audioService.playerType = 2;
						audioService.setActive(true);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				// Now that the player is known, the sync can stamp the playing item's cache state
				// as well as the download flags.
				startCacheSync();

				// An explicit track index takes priority over the generic first-track request.
				// Both are cleared, so a later reconnection does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Make changes to the menu depending upon whether the new playlist
			// matches the old
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			audioCacheBound = true;

			// Makes the shared cache file current first, then merges this screen's own cache file
			// into it. onStart repeats the same two calls on later starts when the service is
			// still bound.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast28117_cache.dat");
			// Reactivates the player only when it is already playing this screen's playlist.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}

			// Giving the adapter the cache service lets rows show download and progress state.
			// recyclerView must already be set by onCreate when this runs.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setDataSource(audioCacheService);
			}

			// Both connection callbacks start a sync, so the one that arrives last runs with both
			// services available.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The adapter stops reading cache state from the disconnected service, and its rows
			// fall back to having no data source.
			audioCacheBound = false;
			cacheDataSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setDataSource(null);
			}
		}
	};

	/**
	 * Each tick shows or hides the current-time view according to blinkOn and then flips the flag,
	 * so the time text blinks. A null view is simply skipped until it is looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override public void run() {
			if (tvCurrent != null) {
				tvCurrent.setVisibility( blinkOn ? View.VISIBLE : View.INVISIBLE );
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Refreshes the seek bar and the elapsed-time text, then reschedules itself one second later
	 * through the seek bar while the service reports playing. When playback stops, no further tick
	 * is queued.
	 */
	private Runnable seekProgressUpdater =
		new Runnable() {
			@Override public void run() {
				if (audioService == null) { return; }
				if (seekBar == null) return;

				int position = audioService.getPosition();
				// A position of -1 is passed to the seek bar as is and shown as 0:00. ProgressBar
				// clamps negative progress to its minimum.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekProgressUpdater, 1000);
				}
			}
		};

	/**
	 * Wraps the play intent so AudioService receives it later; group 11 of the context menu gives
	 * it to the cache service along with a download. Callers pass a fresh code from
	 * RequestCodes.next(), because PendingIntent returns the existing instance for an equal intent
	 * with the same request code.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		return PendingIntent.getService(
				context,
				requestCode,
				buildPlayIntent(context, playlist, trackIndex, title),
				0
		);
	}

	/**
	 * Builds a self-contained play request. It carries the track index, player type 2, the
	 * playlist id when known, the manager's action prefix and an optional title. It also carries a
	 * pending intent that loads Podcast28117_playlist.json through the playlist manager. Each call
	 * takes a new request code for that load intent.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent playIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast28117_PlaylistManager.getActionPrefix());
		// Null and empty titles are left out of the intent rather than sent as empty extras.
		if (title != null && !title.isEmpty()) {
			playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TITLE", title);
		}
		Intent loadIntent = Podcast28117_PlaylistManager.createLoadIntent(context, "Podcast28117_playlist.json");
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		playIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

		return playIntent;
	}

	/**
	 * Builds share text: the title, then a parenthesised list of album, artist and formatted date,
	 * then the uri, all wrapped in the listening_to string. Example: title T, no album, artist R
	 * and a parseable date give "T (R, <date>) <uri>". An item without a title gives just its uri,
	 * and a null item an empty description.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String date = item.date;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasDate = (date != null && date.length() > 0);
				if (hasAlbum || hasArtist || hasDate) {
					// Each present part after the first follows a comma. Album goes first, artist
					// next and date last, so a lone date has no leading comma.
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasDate) {
							// The date string is parsed and then formatted with the date shown and
							// names abbreviated, following the device's locale.
							Date dt = DateParser.parse(date);
							title += ", " + DateUtils.formatDateTime(this, dt.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						if (hasArtist) {
							title += artist;
							if (hasDate) {
								Date dt = DateParser.parse(date);
								title += ", " + DateUtils.formatDateTime(this, dt.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						} else {
							if (hasDate) {
								Date dt = DateParser.parse(date);
								title += DateUtils.formatDateTime(this, dt.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}
					title += ")";
				}
				// A space separates the title part from the uri that follows.
				description = title.length() > 0 ? title + " " : title;

				description += item.uri;
			} else {
				// Without a title, the uri alone describes the item.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					description = item.uri;
				}
			}
		}
		// The finished description fills the listening_to resource's placeholder.
		return getString(R.string.listening_to, description);
	}

	/**
	 * Runs the ringtone action at once if the storage write permission is already held. Otherwise
	 * it asks for the permission, first through an explanation dialog when Android reports that a
	 * rationale should be shown. The code and track are parked in the pending fields, so
	 * onRequestPermissionsResult can finish the job; they are cleared when the user declines or
	 * once the action has run.
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The dialog reads the parked request code when clicked, not the
								// argument, so a newer request made meanwhile would replace it.
								ActivityCompat.requestPermissions(Podcast28117.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionRequest );
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode );
			}
		} else {
			// Maps this class's request codes to RingtoneManager types. An unknown code does
			// nothing, but it still clears the pending fields.
			switch (requestCode) {
				case REQUEST_RINGTONE: setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION: setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM: setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
	 * through. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
	 * PlaylistManagerReceiver, and the second one starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28117.PlaylistManager.action.LOAD",
				null, this, Podcast28117_PlaylistManager.class);
		loadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", "Podcast28117_playlist.json");
		loadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Called with the result of an info fetch. It clears the running task and the pending item,
	 * then, on the handler's thread, replaces the progress dialog with the info dialog. The
	 * handler was created with the activity, so the dialog work runs on the main thread whatever
	 * thread calls this.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata result) {
		currentTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post( new Runnable() {
					@Override public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);

						// Metadata counts only when it is not the shared empty instance. The song
						// title is then added after a blank line, and the status, listener, peak,
						// maximum and bitrate lines fill the stream section. Otherwise the stream
						// section stays blank and onPrepareDialog hides it.
						if (result != null && result != StreamMetadata.empty()) {
							String system_line_end = System.getProperty("line.separator");
							if( result.getSongTitle().length() > 0 )
								infoTitle = item.title + system_line_end + system_line_end + result.getSongTitle();
							else
								infoTitle = item.title;
							infoShoutcast = getString( result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + system_line_end +
											getString( R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners ) + system_line_end +
											getString( R.string.metadata_peak_listeners, result.peakListeners ) + system_line_end +
											getString( R.string.metadata_max_listeners, result.maxListeners ) + system_line_end +
											getString( R.string.metadata_bitrate, result.bitrate );
						} else {
							infoTitle = item.title;
							infoShoutcast = "";
						}
						// Artist, album and year are blanked on this path, so onPrepareDialog
						// hides those three rows.
						infoArtist = "";
						infoAlbum = "";
						infoYear = "";
						infoDescription = item.description;

						// A new dialog opens scrolled to the top. After recreation, the value
						// restored in onCreate is used instead.
						infoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						isNewHtml(item.uri);
					}
				});
		}
	}

	/**
	 * Applies the repeat mode to the service and to the local playlist, and stores its name under
	 * REPEAT_MODE in a private preferences file. It then shows message in one toast that is
	 * reused, so quick repeated taps update the same toast instead of stacking. A null or empty
	 * message, as the options menu passes, skips the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getSharedPreferences("com.welmebex.Anasheed_Mishari_Alafasy.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes to disk synchronously on the calling thread before it returns.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument. Back or
	 * a tap outside goes to the cancel listener, which clears the parked request.
	 */
	private void showPermissionDialog(String message,
	                                  DialogInterface.OnClickListener clickListener,
	                                  DialogInterface.OnCancelListener cancelListener ) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * True only when a service is given, the file name is non-empty, and the path the service
	 * resolves for that name exists on disk.
	 */
	private static boolean cacheFileExists(AudioCacheService audioCacheService, String file) {
		return audioCacheService != null && file != null && file.length() > 0
				&& new File(audioCacheService.getFilePath(file)).exists();
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml. onPrepareDialog fetches live stream
	 * metadata only in that case, and otherwise shows the info with empty metadata.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package. The result
	 * returns to onActivityResult under REQUEST_WRITE_SETTINGS, which continues with the parked
	 * request if access was granted.
	 */
	private void requestWriteSettings(final int requestCode, int position) {
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = position;
		showPermissionDialog( getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							settingsIntent.setData(Uri.parse("package:com.welmebex.Anasheed_Mishari_Alafasy"));
							startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
			});
	}

	// Hands the loaded playlist to the audio service, keeping the service's current track.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			// When the service has no playlist yet, the new one is installed without index or
			// state carried over.
			if (oldPlaylist != null) {
				Playlist.ensureInitialized();
				// When the service holds the very list object shown here, its index already fits,
				// so only the playback state is copied.
				if (!oldPlaylist.isIdenticalTo(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						// A different playlist in the service means its playback belongs to
						// another list, so nothing is replaced.
						return;
					}
					int currentIndex = oldPlaylist.getCurrentIndex();
					// The old index is trusted only while it still points at the item the service
					// is playing. Otherwise the playing item is looked up in the new list, first
					// as an item and then by uri. Example: old index -1 and the playing item found
					// at position 4 of the new list give the new list current index 4.
					if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// Only an index that the new list accepts as valid is applied; otherwise the
					// new list keeps its own current index.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied, so the rows of the new list keep showing
				// playing or paused.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Stores the text and shows it in track_title. The view is looked up lazily, because playTrack
	 * and onStop drop the cached reference.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (evSongTitle == null) {
			evSongTitle = (TextView) findViewById(R.id.track_title);
		}
		if (evSongTitle != null) {
			evSongTitle.setText(text);
		}
	}

	/**
	 * Marks the index as current. Then, if the adapter has an item at that index and the service
	 * is known, it installs this playlist in the service and sends a play intent with any saved
	 * resume position. Before the service connects, only the index changes. A new bind is
	 * requested when the service is not bound, so the connection callback will run.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem;
		if (adapter != null) {
			selectedItem = (AudioItem) adapter.getItem(trackIndex);
		} else {
			selectedItem = null;
		}
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				// A saved progress of 0 or more is sent as SEEK_TO, so playback resumes where the
				// listener stopped. A negative value means no position is stored.
				int savedPosition = audioCacheService.getProgress(selectedItem.uri);
				if (savedPosition >= 0) {
					intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", savedPosition);
				}
			}
			startService(intent);
			// Drops the cached title view, so the next setStatusText looks it up again.
			evSongTitle = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Hands the selected item, the playlist folder and the type to SetRingtoneService after checks
	 * in this order: external storage mounted, playlist present, valid index, not a live stream,
	 * and, for the ringtone type only, a phone radio. Each failed check shows its own toast
	 * instead. The requestCode parameter here holds a RingtoneManager type, not one of this
	 * class's request codes.
	 */
	private void setRingtone(int trackIndex, int requestCode) {

		if (Podcast28117.isExternalStorageMounted()) {

			if (playlist != null) {
				AudioItem selectedItem = null;
				selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

				if (selectedItem != null) {
					if (selectedItem.trackType.isLiveStream()) {
						String errorMessage = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(requestCode));
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
						return;
					}

					// Notification and alarm sounds are still allowed on devices without a phone
					// radio; only the ringtone type is refused.
					if (!isTelephonyEnabled() && requestCode == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.AUDIO_ITEM", selectedItem);
					setRingtoneIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_TYPE", requestCode);
					startService(setRingtoneIntent);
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
			String errorMessage = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(requestCode));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Turns a RingtoneManager type into its display name for error messages. Any other value
	 * throws IllegalArgumentException, so callers pass only the three types.
	 */
	private String ringtoneTypeName(int requestCode) {
		int id;
		switch (requestCode) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound; break;
			default:
				throw new IllegalArgumentException("Invalid type: " + requestCode);
		}
		return getString(id);
	}

	/**
	 * Yields "podcast_event".
	 */
	private static String analyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Has the manager service rebuild the playlist from the track resource arrays. A playlist
	 * configured here without tracks is handed to the manager as current, the intent names the
	 * arrays to fill it from, and SAVE_AFTER_EXPANDING asks the manager to write the result to the
	 * playlist file. The spinner shown here is hidden by the PLAYLIST_EXPANDED broadcast or by an
	 * ERROR_EXPANDING error.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28117.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast28117_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		// Uses the same id and settings as the fixed playlist built in onCreate.
		playlistExpander.id = "Podcast28117/podcast_playlist_10";
		playlistExpander.kind = Playlist.PlaylistKind.MANUAL;
		playlistExpander.shuffleMode = getPlaylistOrder();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.activityClassName = Podcast28117_Episode.class.getName();
		Podcast28117_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		expandIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28117_track_files);
		expandIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28117_track_titles);
		expandIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28117_track_descriptions);
		expandIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28117_track_types);

		expandIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", "Podcast28117_playlist.json");
		expandIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use, or else pushes the current playlist and cache service into
	 * it. It then restores the saved scroll position and handles auto-play. Auto-play starts only
	 * when the player is stopped, or paused on a different list, so a paused track of this list is
	 * left as it is.
	 */
	private void refreshAdapter() {

		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
							this, this, this,
			                playlist, audioCacheService, R.layout.podcast_list_row_podcast28117));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				// A null cache service is not pushed, so the adapter keeps any data source it
				// already has.
				if (audioCacheService != null) {
					adapter.setDataSource(audioCacheService);
				}
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// Here we are being told to play automatically.
				boolean isSameAsList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameAsList)) {
					playTrack(autoPlayTrack);
				}
				// The explicit track request is used up even when the player state prevented
				// playback.
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean isSameAsList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameAsList)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private Playlist.ShuffleMode getPlaylistOrder() {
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
	 * Scrolls to the row saved by savePlayerState in this activity's own preferences, or to the
	 * top when nothing was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (tvCurrent == null) {
			tvCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (tvCurrent != null) {
			tvCurrent.setText(text);
		}
	}

	/**
	 * Saves the first fully visible row to this activity's preferences, using 0 when no row is
	 * fully visible. With a playlist it also saves the playback state name and the current index.
	 * It does nothing before the layout manager exists.
	 */
	private void savePlayerState() {

		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * True when the bound service holds the same playlist as this screen. It does not check
	 * whether audio is actually playing.
	 */
	private boolean isPlayingPlaylist() {
		boolean isPlayingRawResource = false;
		if (audioService != null && playlist != null) {
			Playlist nowPlaying = audioService.getPlaylist();
			if (playlist.isSamePlaylist(nowPlaying)) {
				isPlayingRawResource = true;
			}
		}
		return isPlayingRawResource;
	}

	/**
	 * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
	 * returned there.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Starts a new background sync on each call. AsyncTask.execute uses a single serial executor,
	 * so syncs run one after another rather than in parallel.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) cacheSyncTask.execute();
	}

	/**
	 * A missing telephony service counts as enabled. Only PHONE_TYPE_NONE counts as having no
	 * phone.
	 */
	private boolean isTelephonyEnabled() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Puts a progress bar in place of the refresh action. When the menu item does not exist yet,
	 * the request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Restores the refresh action's normal view and forgets any remembered request.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenReady = false;
	}

	/**
	 * The playlist goes to the manager through its static current-playlist slot, because the
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28117.PlaylistManager.action.SAVE",
				null, this, Podcast28117_PlaylistManager.class);
		saveIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", "Podcast28117_playlist.json");
		Podcast28117_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Opens the episode screen for the clicked row, passing the index as an extra and the playlist
	 * through the manager's static slot. The launch is handed to AdLoader.showInterstitial inside
	 * an ActivityLaunchAction. Negative indexes are ignored.
	 */
	@Override
	public void onEpisodeClick(int trackIndex) {
		if (trackIndex < 0) return;
		Intent detailsActivity = new Intent(this, Podcast28117_Episode.class);
		detailsActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		detailsActivity.putExtra("TRACK_INDEX", trackIndex);
		Podcast28117_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLaunchAction(this, detailsActivity));
	}

	/**
	 * Group ids here must match the cases of onContextItemSelected, and the item id is the track
	 * position, which that method reads back as the index. Download and stream entries appear only
	 * for downloadable, non-local items not yet cached; other items get play, pause, stop, rewind
	 * and delete.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// Remote, non-local items not yet cached get the download, cancel and stream
				// entries. Every other item gets play, pause, stop, rewind and delete.
				if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
					if (showDownloadAndPlay) {
						CacheItem.CacheState state;
						// Downloading is offered unless the item is already queued, downloading,
						// downloaded or playing. Download-and-play is also hidden while the item
						// is streaming.
						boolean canDownload = audioCacheService != null
								&& (state = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING;
						if (canDownload) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState state;
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = audioCacheService != null
							&& (state = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
							&& state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED
							&& state != CacheItem.CacheState.PLAYING;
					if (canStream) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					// A row counts as current only when the service holds this playlist and the
					// row is that playlist's current index.
					boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (isCurrent && audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					// Play, pause and stop here follow the playback state held in the playlist,
					// which syncServicePlaylist copies from the service.
					AudioService.PlaybackState state = playlist.playbackState;
					if (!isCurrent || state != AudioService.PlaybackState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete appears only when the item has a cached copy.
					if (item != null && audioCacheService.isCached(item.uri)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			// Track info is offered for every valid row, and share only when canShareTrack is set.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			if (canShareTrack) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast28117_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On return from the write-settings screen, this continues with the parked request only if
	 * both its code and its track are set. If access is still missing, the request is dropped. The
	 * superclass still receives every result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
					requestRingtonePermission(pendingPermissionRequest, pendingPermissionTrack);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the player buttons by view id. Play installs this playlist in the service and
	 * resumes at the playlist's current index. Previous and next go to the service only while it
	 * holds this playlist; otherwise they only move the local index and redraw the rows. Without a
	 * playlist they show a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Falls back to index 0 when there is no playlist.
					int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
					startService(intent);

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode newMode;
				if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					newMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (viewId == R.id.indicator_repeat) {
				// cycle OFF -> ONE_TRACK -> ALL_TRACKS -> OFF
				Playlist.RepeatMode oldMode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// A missing playlist or repeat mode counts as OFF, so the first tap turns on
				// repeat of the current track.
				switch (oldMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id carries the row index and the group id carries the action, both as set in
	 * onCreateItemContextMenu. Groups 1 to 3 pass through the write-settings and storage
	 * permission checks before setRingtone. The download and delete groups fall back to intents
	 * for AudioCacheService when it is not bound.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			case 1:
					if (canSetRingtone) {
						// Write-settings access is checked before the storage permission, so the
						// user may be asked for both in turn, with the request parked between
						// them.
						if (canWriteSettings()) {
							requestRingtonePermission(REQUEST_RINGTONE, trackIndex);
						} else {
							requestWriteSettings(REQUEST_RINGTONE, trackIndex);
						}
					}
					break;
			case 2:
					if (canSetNotification) {
						if (canWriteSettings()) {
							requestRingtonePermission(REQUEST_NOTIFICATION, trackIndex);
						} else {
							requestWriteSettings(REQUEST_NOTIFICATION, trackIndex);
						}
					}
					break;
			case 3:
					if (canSetAlarm) {
						if (canWriteSettings()) {
							requestRingtonePermission(REQUEST_ALARM, trackIndex);
						} else {
							requestWriteSettings(REQUEST_ALARM, trackIndex);
						}
					}
					break;
			case 4: {
					if (canShareTrack) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(trackIndex);
							if (selectedItem != null) {
								String title = describeItem(selectedItem);
								if (title.length() == 0) {
										title = getString(R.string.listening_to,
											ResourceLookup.getAppName(this, themeColorIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, title);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
			case 6: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							// The item is parked before showDialog, because onPrepareDialog reads
							// it to start the fetch.
							pendingTrackItem = selectedItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
			case 11: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						// Only remote items that are not live streams can be downloaded; other
						// items are skipped without a message.
						if (selectedItem != null && selectedItem.isRemote() && !selectedItem.trackType.isLiveStream()) {
							int requestCode = RequestCodes.next();
							PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, trackIndex, selectedItem.title, requestCode);
							if (pendingIntent != null) {

								if (audioCacheService != null) {
									// With the bound service the call is direct. Otherwise the
									// same request goes by intent, with AUTOPLAY set and the
									// pending play intent attached.
									audioCacheService.startDownload( selectedItem.uri, false, true, pendingIntent );
								} else {
									Intent downloadIntent = new Intent( "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class );
									downloadIntent.putExtra( "com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", selectedItem.uri );
									downloadIntent.putExtra( "com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", true );
									downloadIntent.putExtra( "com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY_INTENT", pendingIntent );
									startService(downloadIntent);
								}

								analyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
			case 12: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null && selectedItem.isRemote() && !selectedItem.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile( selectedItem.uri, false );
							} else {
								Intent downloadIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}
			case 13: {
					if (playlist != null && audioCacheService != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
								audioCacheService.cancelDownload( selectedItem.uri );
						}
					}
					break;
				}
			// Stream and play both go through playTrack.
			case 14:
			case 15: {
					playTrack(trackIndex);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
			case 16: {
					if (audioService != null && playlist != null) {
						Playlist nowPlaying = audioService.getPlaylist();
						boolean isPlayingRawResource = playlist.isSamePlaylist(nowPlaying);
						// Pause and stop act only on the service's current track of this playlist,
						// so choosing them for another row does nothing.
						if (isPlayingRawResource && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
			case 17: {
					if (audioService != null && playlist != null) {
						Playlist nowPlaying = audioService.getPlaylist();
						boolean isPlayingRawResource = playlist.isSamePlaylist(nowPlaying);
						if (isPlayingRawResource && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
			case 18: {
					boolean rewound = false;
					if (audioService != null && playlist != null) {
						Playlist nowPlaying = audioService.getPlaylist();
						// For the playing track, the player seeks to 0 and its stored progress is
						// reset. For any other track only the stored progress is reset, and that
						// stored progress is what playTrack would otherwise send as SEEK_TO.
						boolean isPlayingRawResource =
								playlist.isSamePlaylist(nowPlaying) && playlist.isCurrentIndex(trackIndex);
						if (isPlayingRawResource) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
							rewound = true;
						}
						else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
								rewound = true;
							}
						}
						// Rows are redrawn so the progress shown for the track goes back to zero.
						if (rewound) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
			case 19: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteFile( selectedItem.uri );
								} else {
									Intent deleteIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", selectedItem.uri);
									startService(deleteIntent);
								}
						}
					}
					break;
				}
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group consumes the selection, even when its checks stopped the action.
		return true;
	}

	/**
	 * Sets up the list, restores dialog and refresh state, reads the auto-play request, then
	 * obtains the playlist. Expandable playlists are loaded from the saved file through the
	 * manager service, and fixed ones are built on the spot from the resource arrays. If the
	 * manager is already loading or expanding, nothing new is started and its broadcast will
	 * deliver the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast28117_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColorIndex == -1) {
			themeColorIndex = ResourceLookup.getAppNameId(this);
		}

		// This local shadows the field. The field gets the saved flag, while the local also
		// becomes true when an info fetch was in progress at save time.
		boolean showingTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;

			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A fetch that was running at save time is restarted when onPrepareDialog handles the
			// restored progress dialog.
			this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				showingTrackInfo = true;
			}

			this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.infoYear = savedInstanceState.getString("TrackInfoYear");
			this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play of the first track is not requested on creation; only the AutoPlayTrack extra
		// asks for playback.
		autoPlayPending = false;

		if (!Podcast28117_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast28117_track_types, R.array.Podcast28117_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// The max age is 0 when either track-info flag is set, and 86,400,000 ms (24
				// hours) otherwise.
				loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Podcast28117/podcast_playlist_10";
				playlistExpander = playlistExpander.addTracks( this, R.array.Podcast28117_track_files, R.array.Podcast28117_track_titles,
						R.array.Podcast28117_track_descriptions, R.array.Podcast28117_track_types );
				playlistExpander.kind = Playlist.PlaylistKind.MANUAL;
				playlistExpander.shuffleMode = getPlaylistOrder();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.activityClassName = Podcast28117_Episode.class.getName();

				playlist = playlistExpander.build();
				refreshAdapter();
			}
		} else {
			// On a fresh start while the manager is busy, expandability is worked out again. After
			// recreation the saved values are kept.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast28117_track_types, R.array.Podcast28117_track_files);
			}
			// Shows the spinner, or queues it for the menu, while an expansion started earlier is
			// still running.
			if (Podcast28117_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// The hardware volume keys control music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds each dialog once per id. The info dialog's view is kept in infoDialogView for
	 * onPrepareDialog and onSaveInstanceState. Cancelling the progress dialog cancels the running
	 * fetch and removes the dialog, so the next showDialog creates a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(infoDialogView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dlg = new ProgressDialog(this);
				dialog = dlg;
				dlg.setMessage( getString( R.string.getting_track_info ) );
				dlg.setIndeterminate( true );
				dlg.setOnCancelListener( new DialogInterface.OnCancelListener() {
						@Override public void onCancel( DialogInterface dialog ) {
							if (currentTask != null) {
								currentTask.cancel(true);
								currentTask = null;
								pendingTrackItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	 * Keeps share only when showShareAction is set, and refresh only when needRefresh is set. The
	 * refresh item is captured, so showRefreshProgress can replace its view.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem( R.id.share );
			if (shareItem != null) {
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Replays a spinner request made before the menu existed.
			if (progressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running info fetch, so its result is not delivered to a destroyed activity.
	 */
	@Override
	public void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;
		// The service was already unbound in onStop; the reference is dropped here.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				// Opens the episode screen for the playing track only when the service holds this
				// playlist and that list has a current index. Otherwise a toast reports that there
				// is no current track.
				if (playlist != null && audioService != null) {
					boolean isSameAsList = playlist.isSamePlaylist(audioService.getPlaylist());
					int trackIndex = playlist.getCurrentIndex();
					if (isSameAsList && trackIndex != -1) {
						Intent intent = new Intent(this, Podcast28117_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", trackIndex);
						Podcast28117_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						return true;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
			case R.id.refresh:
				// The scroll position is saved before the rebuild, so refreshAdapter can restore
				// it when the expanded list arrives.
				savePlayerState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				// Without a playlist, the repeat items fall through to the superclass.
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;
			case R.id.share: {
				String message = "";
				// Prefers the service's now-playing text, skipping the no_track text, followed by
				// the current item's uri. Otherwise it describes the playlist's current item. When
				// both give nothing, it shares a line that names the app.
				if (audioService != null && audioService.hasNowPlaying()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = describeItem(playlist.getCurrentItem());
				}
				String text = message.length() == 0
						? getString(R.string.listening_to, ResourceLookup.getAppName(this, themeColorIndex))
						: message;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				return true;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and playback state each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		savePlayerState();
		resumeFromRetain = false;
	}

	/**
	 * For the info dialog, fills each section, hides its heading, divider and text together when
	 * the value is empty, and restores the saved scroll offset. For the progress dialog, starts
	 * the fetch that suits the parked item: stream metadata for live streams, asset details for
	 * bundled assets, or remote details by uri. Each task gets a callback object built from this
	 * activity and the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog( id, dialog );
		if (id == DIALOG_TRACK_INFO) {
			// Rows are filled only while the dialog is meant to be visible and its view exists.
			if (showingTrackInfo && infoDialogView != null) {
				{
					TextView tv = (TextView) infoDialogView.findViewById( R.id.title_text );
					if( tv != null )
						tv.setText( infoTitle == null || infoTitle.length() == 0 ? getString( R.string.track_has_no_title ) : infoTitle );
				}
				{
					View heading = infoDialogView.findViewById( R.id.artist_heading );
					View line = infoDialogView.findViewById( R.id.artist_line );
					TextView tv = (TextView) infoDialogView.findViewById( R.id.artist_text );
					if( infoArtist == null || infoArtist.length() == 0 ) {
						if( heading != null )
							heading.setVisibility( View.GONE );
						if( line != null )
							line.setVisibility( View.GONE );
						if( tv != null )
							tv.setVisibility( View.GONE );
					} else {
						if( heading != null )
							heading.setVisibility( View.VISIBLE );
						if( line != null )
							line.setVisibility( View.VISIBLE );
						if( tv != null ) {
							tv.setText( infoArtist );
							tv.setVisibility( View.VISIBLE );
						}
					}
				}
				{
					View heading = infoDialogView.findViewById( R.id.album_heading );
					View line = infoDialogView.findViewById( R.id.album_line );
					TextView tv = (TextView) infoDialogView.findViewById( R.id.album_text );
					if( infoAlbum == null || infoAlbum.length() == 0 ) {
						if( heading != null )
							heading.setVisibility( View.GONE );
						if( line != null )
							line.setVisibility( View.GONE );
						if( tv != null )
							tv.setVisibility( View.GONE );
					} else {
						if( heading != null )
							heading.setVisibility( View.VISIBLE );
						if( line != null )
							line.setVisibility( View.VISIBLE );
						if( tv != null ) {
							tv.setText( infoAlbum );
							tv.setVisibility( View.VISIBLE );
						}
					}
				}
				{
					View heading = infoDialogView.findViewById( R.id.year_heading );
					View line = infoDialogView.findViewById( R.id.year_line );
					TextView tv = (TextView) infoDialogView.findViewById( R.id.year_text );
					if( infoYear == null || infoYear.length() == 0 ) {
						if( heading != null )
							heading.setVisibility( View.GONE );
						if( line != null )
							line.setVisibility( View.GONE );
						if( tv != null )
							tv.setVisibility( View.GONE );
					} else {
						if( heading != null )
							heading.setVisibility( View.VISIBLE );
						if( line != null )
							line.setVisibility( View.VISIBLE );
						if( tv != null ) {
							tv.setText( infoYear );
							tv.setVisibility( View.VISIBLE );
						}
					}
				}
				{
					View heading = infoDialogView.findViewById( R.id.shoutcast_heading );
					View line = infoDialogView.findViewById( R.id.shoutcast_line );
					TextView tv = (TextView) infoDialogView.findViewById( R.id.shoutcast_text );
					if( infoShoutcast == null || infoShoutcast.length() == 0 ) {
						if( heading != null )
							heading.setVisibility( View.GONE );
						if( line != null )
							line.setVisibility( View.GONE );
						if( tv != null )
							tv.setVisibility( View.GONE );
					} else {
						if( heading != null )
							heading.setVisibility( View.VISIBLE );
						if( line != null )
							line.setVisibility( View.VISIBLE );
						if( tv != null ) {
							tv.setText( infoShoutcast );
							tv.setVisibility( View.VISIBLE );
						}
					}
				}
				{
					View heading = infoDialogView.findViewById( R.id.description_heading );
					View line = infoDialogView.findViewById( R.id.description_line );
					TextView tv = (TextView) infoDialogView.findViewById( R.id.description_text );
					if( infoDescription == null || infoDescription.length() == 0 ) {
						if( heading != null )
							heading.setVisibility( View.GONE );
						if( line != null )
							line.setVisibility( View.GONE );
						if( tv != null )
							tv.setVisibility( View.GONE );
					} else {
						if( heading != null )
							heading.setVisibility( View.VISIBLE );
						if( line != null )
							line.setVisibility( View.VISIBLE );
						if( tv != null ) {
							tv.setText( infoDescription );
							tv.setVisibility( View.VISIBLE );
							final ScrollView scrollView = (ScrollView)infoDialogView.findViewById( R.id.scrollview );
							if( scrollView != null ) {
								// The scroll is posted so it runs after layout, when the new
								// text's height is known.
								scrollView.post( new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo( 0, infoScrollY );
										}
									});
							}
						}
					}
				}
			}
			return;
		}
		if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// A live stream whose uri equals lastBadHtml skips the network fetch and shows the
				// dialog with empty metadata.
				if(item.trackType.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						StreamMetadataCallback resultHandler = new Podcast28117TrackAudioCallback(this, item);
						Downloader task = new Downloader(resultHandler);
						currentTask = task;
						task.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, StreamMetadata.empty());
				} else {
					pendingTrackItem = item;
					TrackInfoCallback resultHandler = new Podcast28117TrackInfoLoadedCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(resultHandler);
						currentTask = task;
						try {
							String assetFileName = item.uri;
							// Assets sit under the playlist's folder when one is set; for example,
							// folder audio and uri a.mp3 open audio/a.mp3.
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								assetFileName = folder + "/" + assetFileName;
							}
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFileName) });
						} catch (IOException ex) {
							// If the asset cannot be opened, the dialog still appears, built from
							// the item alone and posted to run after this preparation finishes.
							ex.printStackTrace();
							currentTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override public void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
						return;
					}
					// Items that are neither live streams nor assets are looked up by uri on a
					// background task.
					RemoteInfoTask task = new RemoteInfoTask( resultHandler );
					currentTask = task;
					task.execute(new String[] { item.uri });
				}
			} else {
				// With no item to fetch, the progress dialog is removed and a toast says so, posted
				// so the removal happens after preparation finishes.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Shows the go-to-current-track item under the same test that its handler in
	 * onOptionsItemSelected applies.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentItem != null) {
			boolean enableGoto = false;
			if (playlist != null && audioService != null) {
				boolean isSameAsList = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (isSameAsList && trackIndex != -1) {
					enableGoto = true;
				}
			}
			gotoCurrentItem.setVisible(enableGoto);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finishes the parked request with the matching ringtone type when the first result is a
	 * grant. An empty results array, which Android delivers for an interrupted request, counts as
	 * a refusal. The parked fields are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * For expandable playlists, coming back to the screen resumes the manager's work. Status
	 * EXPANDED starts a new expansion and SAVED a load with a 24-hour maximum age; other statuses
	 * do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast28117_PlaylistManager.getStatus(this);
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		resumeFromRetain = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys must match those read in onCreate, including the LastBad7Html spelling, or the
	 * values are lost on recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The live scroll offset is read only while the dialog is visible. Otherwise the key is
		// not written and onCreate falls back to 0.
		if (showingTrackInfo && infoDialogView != null) {
			View scrollParent = infoDialogView.findViewById(R.id.scrollview);
			if (scrollParent != null) {
				infoScrollY = scrollParent.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with the START action, and starts and binds the cache service,
	 * unless each is already bound or pending. It then registers the four local receivers that are
	 * not yet registered.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound && !audioCacheStarted) {
			audioCacheStarted = true;
			Intent startIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			// Calling startService before bindService keeps the cache service running after onStop
			// unbinds it. BIND_IMPORTANT raises its priority while this screen is bound.
			bindService(startIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			// When the cache service is still bound, no new connection callback will come, so the
			// cache files are made current and merged here.
			if (audioCacheBound && audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast28117_cache.dat");
			}
		}

		// Receivers go through LocalBroadcastManager, so only broadcasts sent inside this process
		// reach them. The null checks keep a second onStart from registering twice.
		if (audioCacheReceiver == null) {
			IntentFilter statusFilter = new IntentFilter( "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED" );
			statusFilter.addAction( "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE" );
			statusFilter.addAction( "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE" );
			statusFilter.addAction( "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED" );
			statusFilter.addAction( "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED" );
			statusFilter.addAction( "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED" );
			statusFilter.addAction( "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR" );
			statusFilter.addCategory( Intent.CATEGORY_DEFAULT );
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, statusFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter stateChangeFilter = new IntentFilter( "com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED" );
			stateChangeFilter.addAction( "com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			stateChangeFilter.addAction( "com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED" );
			stateChangeFilter.addAction( "com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED" );
			stateChangeFilter.addAction( "com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR" );
			stateChangeFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, stateChangeFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneCompleteFilter =
					new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_SET");
			ringtoneCompleteFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.ERROR");
			ringtoneCompleteFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneCompleteFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter =
				new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28117.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28117.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28117.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28117.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
	}

	/**
	 * The order matters. The playlist is saved and the sync cancelled before unbinding, the
	 * adapter drops its data source before the cache is saved and unbound, and the receivers are
	 * removed last. startSaveCache gets the service reference before the field is set to null.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// No save is started while the manager is already saving or expanding.
		if (playlistExpandable && !Podcast28117_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Also unbinds while a bind is only pending, which is allowed because bindService was
		// called with this connection.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setDataSource(null);
		}
		AudioCacheService.startSaveCache(this, audioCacheService);

		if (audioCacheBound || audioCacheStarted) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped, so they are looked up again after a restart.
		evSongTitle = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int titleColor) {
		// A color of -1 is ignored, so the previous colour is kept.
		if (color != -1) {
			this.toolbarSwatchColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_main );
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
	 * Reacts to the manager service. A loaded or expanded playlist replaces this screen's list
	 * with repeat off and the current order, is synced into the service, and is shown. A failed
	 * load starts an expansion, and an expansion error only hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28117.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the field is replaced, so it compares the service's list with
				// the old playlist. It is true when the service has no list or the same one.
				boolean restartPlayer = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

				Playlist newPlaylist = Podcast28117_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					// A loaded list is saved straight back. An expanded one was already saved by
					// the manager, as expandPlaylist requested.
					savePlaylist();

					if (restartPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28117.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))  {
				boolean restartPlayer = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

				Playlist newPlaylist = Podcast28117_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					if (restartPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				hideRefreshProgress();
			} else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28117.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))  {
				// nothing to do
			} else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28117.PlaylistManager.broadcast.ERROR".equals(action))  {
				String statusValue = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// Throws IllegalArgumentException for a name that is not a PlaylistStatus
					// constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Redraws rows on status changes, and warns when a deleted file belongs to this playlist.
	 * After a LOADED broadcast for either cache file it runs the sync again and redraws. It shows
	 * cache error messages as toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOfUri(uri);
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
				// The deletion toast appears only for uris in this playlist; other uris are
				// ignored.
				if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
					Toast.makeText(Podcast28117.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");
				if (filename != null) {
					// Only the two cache files this screen loads trigger a new sync; other file
					// names are ignored.
					boolean loaded = filename.equals("audio_cache.dat") ||
							filename.equals("Podcast28117_cache.dat");
					if (loaded) {
						startCacheSync();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED".equals(action)) {
				// nothing to do
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast28117.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist, so playback of another list
	 * does not move this screen's seek bar or change its rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATE");
				int playerType = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int position = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				}
			} else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
				// nothing to do
			} else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if( "com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR".equals( action ) ) {
				String message = intent.getStringExtra( "com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE" );
				if( message != null ) {
					setStatusText(message);
				}
			}
		}
	}

	// Brings the cache states of the playlist's items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask<Object, Boolean, Boolean> {

		public CacheSyncTask() {
		}

		/**
		 * Visits the playlist items on a background thread, stopping early if cancelled, and
		 * adjusts each item's cache entry. Kept items lose that flag when downloads cannot be read
		 * or the file is gone. Downloaded items become kept if the file exists and revert to NONE
		 * if not. With the player bound, it also starts queued downloads, resets stale playing
		 * entries, and stamps the now-playing item. The result tells onPostExecute whether
		 * anything changed.
		 */
		@Override protected Boolean doInBackground(Object... params) {
			// The cache service is read once, since onStop may clear the field while this runs.
			final AudioCacheService audioCacheService = Podcast28117.this.audioCacheService;
			// The playlist is also read once, so a replacement during the run does not mix two
			// lists.
			Playlist playlist = Podcast28117.this.playlist;
			boolean anythingFlipped = false;
			if (playlist != null && audioCacheService != null) {
				boolean keepDownloads = StorageUtils.isExternalStorageReadable();
				boolean autoDownload = StorageUtils.canDownload();
				if (audioService != null) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is the item compared
					// against, and isSamePlaylist keeps the stamping below from running.
					AudioItem nowPlaying = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean isNowPlaying = item.isSameAs(nowPlaying);
							if (audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								// A kept entry must still be backed by a readable file; otherwise
								// kept is cleared.
								if (cacheItem.kept) {
									if (!(keepDownloads && cacheFileExists(audioCacheService, cacheItem.fileName))) {
										audioCacheService.setItemKept(uri, false);
										anythingFlipped = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepDownloads && cacheFileExists(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setItemKept(uri, true);
									}
									else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									anythingFlipped = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads start only when StorageUtils.canDownload allows
								// it, and only for remote tracks that are not live streams.
								if ( autoDownload && cacheState == CacheItem.CacheState.QUEUED ) {
									if (item.isRemote() && !item.trackType.isLiveStream()) {
										audioCacheService.downloadFile( item.uri, false );
									}
								} else if ( (cacheState == CacheItem.CacheState.PLAYING ||
											cacheState == CacheItem.CacheState.STREAMING) &&
									(!isSamePlaylist || !isNowPlaying)) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									anythingFlipped = true;
								}
							}
							// The now-playing item is stamped STREAMING, PLAYING or PAUSED. When
							// the player is neither playing nor paused, the item is skipped
							// without counting as a change.
							if (isSamePlaylist && isNowPlaying) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								else {
									continue;
								}
								anythingFlipped = true;
							}
						}
					}
				}
				else {
					// Without the player, only the kept and downloaded flags are reconciled; play
					// states are left as they are.
					int trackCount = playlist.size();

					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);

								if (cacheItem.kept) {
									if (keepDownloads && cacheFileExists(audioCacheService, cacheItem.fileName)) {
										continue;
									}
									audioCacheService.setItemKept(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepDownloads && cacheFileExists(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setItemKept(uri, true);
									}
									else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								anythingFlipped = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			return anythingFlipped;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Redraws only when something changed and the task was not cancelled; the null check
			// covers a view that is not yet set.
			if (!isCancelled() && result && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

}
