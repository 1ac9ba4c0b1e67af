/*
 * Shows one podcast playlist in a RecyclerView and drives playback, caching, track info and
 * ringtone saving for its episodes through bound services and local broadcasts. onCreate loads the
 * saved playlist through Podcast28118_PlaylistManager or builds it from resource arrays. onStart
 * binds AudioService and AudioCacheService and registers four receivers; onStop saves state,
 * unbinds and unregisters them. The shared playlist field is handed to the audio service on
 * connect and replaced when the manager broadcasts a loaded or expanded playlist. The context
 * menu, buttons and options menu all read it, and LoadCacheStatusTask reconciles cache entries
 * with files on disk and with the service's current track.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The playlist adapter calls back into this activity through onEpisodeClick for a row tap and
 * onCreateItemContextMenu for a long press. The same object is also the click listener for the
 * transport buttons handled in onClick.
 */
public class Podcast28118 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuCreator {
	/**
	 * Dialog ids for the legacy showDialog API: onCreateDialog builds each dialog once, and
	 * onPrepareDialog runs on every showDialog call. Showing DIALOG_WAIT is what starts a track
	 * info fetch, and the fetch result later swaps it for DIALOG_INFO.
	 */
	protected static final int DIALOG_INFO = 2;
	protected static final int DIALOG_WAIT = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone save. Runtime permission requests use the codes 1 to 3 instead and come
	 * back through onRequestPermissionsResult, so the two callbacks never see each other's codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * The group id selects the action, and the item id carries the playlist index; see
	 * onCreateItemContextMenu. Groups 1 to 3 double as the request codes given to
	 * requestSaveToStorage.
	 */
	private static final int MENU_GROUP_SAVE_RINGTONE = 1;
	private static final int MENU_GROUP_SAVE_NOTIFICATION = 2;
	private static final int MENU_GROUP_SAVE_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_INFO = 6;
	/**
	 * Groups from 11 up are only added while the cache service is bound, because each one's
	 * visibility depends on the cache state of the item.
	 */
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_DOWNLOAD_CANCEL = 13;
	private static final int MENU_GROUP_STREAM = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * Read only in onCreateItemContextMenu, where it must be true before the download and
	 * download-and-play entries can be added for a remote, uncached item.
	 */
	private static boolean downloadsAllowed;
	/**
	 * One checker shared by every instance; isParentReachable asks it whether the "material"
	 * parent can be reached from this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Last text passed to setStatusText; it is saved under "StatusText" so a recreated activity
	 * shows the same message again.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and dropped in onDestroy; every use checks it for
	 * null because the bind completes asynchronously after onStart.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Bound is set by the connection callback; connecting is set when bindService is issued.
	 * onStart binds only when both are false, and onStop unbinds when either is true, so a bind
	 * still in flight at onStop is released as well.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceConnecting;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Most recent reconciliation task; onStop cancels it so the background loop stops between
	 * items.
	 */
	private Podcast28118.LoadCacheStatusTask cacheTask;
	/**
	 * Root view of the track info dialog, inflated once in onCreateDialog and filled by
	 * onPrepareDialog from the trackInfo fields.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog's description. It is read from the live view in
	 * onSaveInstanceState and reapplied after layout in onPrepareDialog, while showTrackInfo
	 * resets it to 0 for a new track.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown in the info dialog. setTrackInfo fills them, onSaveInstanceState keeps them, and
	 * an empty or null value hides the matching section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the wait dialog is up. It is saved as a parcelable so
	 * a recreated activity can show the dialog again and restart the fetch.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Running fetch task for the info dialog; cancelling the wait dialog or destroying the
	 * activity cancels it with interruption.
	 */
	TrackInfoTask infoTask;
	/**
	 * Stream uri that isNewHtml treats as not new; a live stream with this exact uri skips the
	 * metadata download and shows the dialog without listener data. Volatile so a write from
	 * another thread is visible to the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources need the playlist manager to expand them. It decides whether
	 * onCreate loads a saved JSON playlist, whether onStop saves it, and whether onRestart reloads
	 * it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once, either when the audio service connects or when
	 * refreshList runs with the service available; either path clears it.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set while the activity hands out a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh item of the options menu, or null when the menu is not built yet or the refresh
	 * action is removed; the spinner methods work only through it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
	 * show the spinner once the refresh item is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh entry in the options menu; onCreate sets it for expandable playlists, and
	 * it survives recreation through the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is meant to be visible; both dialog dismiss paths clear it, and
	 * it is saved so the dialog state can be rebuilt.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's copy of the playlist. On connect it may be replaced by the service's own
	 * instance so both share one current index, and manager broadcasts replace it with a freshly
	 * loaded or expanded one.
	 */
	private Playlist playlist;
	private AdapterDataSource adapterPlaylist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarColor;
	/**
	 * -1 means not looked up yet; onCreate stores ResourceLookup.getAppNameId there, and the share
	 * fallback passes it to ResourceLookup.getAppName.
	 */
	int defaultColor = -1;
	/**
	 * A save request carried across dialogs, the settings screen and the permission prompt; -1 in
	 * both fields means none is pending. Every path that finishes or abandons the request resets
	 * both.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Created once and reused, so a quick series of repeat-mode changes replaces the message shown
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;
	private int defaultMarkerA = -536870913;
	private int defaultMarkerB = -536870913;
	/**
	 * audioServiceStarting is set when a bind is issued, before the connection arrives; onStop
	 * treats either flag as a reason to unbind.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceStarting = false;

	/**
	 * All four start false and gate their actions in onContextItemSelected; shareActionVisible
	 * decides whether the toolbar share item stays in the options menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareActionVisible = false;
	/**
	 * Flipped on each blink tick so the current time text alternates between visible and
	 * invisible.
	 */
	private boolean timeVisibleToggle = false;
	/**
	 * Created with the activity, so it posts to the main thread. showTrackInfo and the info fetch
	 * use it to touch dialogs from callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display as recorded in onCreate; it stays -1 when no display is
	 * returned.
	 */
	private int displayRotation = -1;
	/**
	 * Track index requested through the "AutoPlayTrack" extra, or -1. Whichever of the connect
	 * callback or refreshList runs first with the service available consumes it and resets it to
	 * -1.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioServiceBound = true;
			isProgressDisplayed();
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service playlist counts as none, so the activity's playlist is pushed
				// instead of being replaced by an empty one.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// The service already has a playlist; take it over if it is the same as ours
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Adopting the service's instance makes the activity and service share one
						// object, so current index and playback state stay in step without
						// copying.
						playlist = servicePlaylist;
						// Every hand-over of the playlist in this class also sets playerType to 2
						// and passes 2 as the PLAYER_TYPE extra; keep these values in step.
						audioService.playerType = 2;
						audioService.setActive(isAutoResumeEnabled());
						isAutoResumeEnabled();
						// The adapter may still hold the activity's earlier instance, so it is
						// pointed at the shared one to display the service's current track.
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist yet, so hand it the activity's one
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(isAutoResumeEnabled());
				}
				isAutoResumeEnabled();
				// Rerun now that the service is known, so the task can mark the current track as
				// playing, streaming or paused in the cache.
				startCacheStatusTask();
				// A track requested by another screen wins over autoPlayFirst. For example,
				// AutoPlayTrack=3 plays index 3, then both markers are cleared so a later
				// reconnect does not restart playback.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// Forces onPrepareOptionsMenu to run again, so the go-to-current-track item reflects
			// the now-known service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; the audioService reference stays until onDestroy, so code
			// that checks it for null can still call a disconnected service.
			audioServiceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Same binder pattern as the audio service: the ServiceBinder's reference yields the
			// AudioCacheService.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			// The shared cache file is selected first, and then this screen's own cache file is
			// loaded and merged into it. The service reports completion with a LOADED broadcast
			// naming the file.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast28118_cache.dat");
			isAutoResumeEnabled();
			// If the audio service already plays this playlist it is marked active again; the
			// comparison is made against the service's own playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			// The adapter reads cache states, such as downloaded or streaming, from the service to
			// draw each row.
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setDataSource(cacheService);
			}
			// Reconciles the cache entries of this playlist with files on disk now that the cache
			// service is available.
			startCacheStatusTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The adapter must stop reading from a service that is gone, so its data source is
			// cleared to null.
			adapterPlaylist = null;
			isAutoResumeEnabled();
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setDataSource(null);
			}
		}
	};
	/**
	 * Each tick toggles the visibility of the current-time text, giving a blinking clock; nothing
	 * happens before that view has been looked up.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisibleToggle ? View.VISIBLE : View.INVISIBLE);
				timeVisibleToggle = !timeVisibleToggle;
			}
		}
	});
	/**
	 * Reads the service position into the seek bar and time text, then reposts itself every 1000
	 * ms only while the service reports playing. A position of -1 still goes to the seek bar, but
	 * the text shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				// Reached only when the seek bar is null; nothing is updated and no repost is
				// scheduled.
				isProgressDisplayed();
			}
		}
	};

	/**
	 * Wraps the play intent in a service PendingIntent. A system PendingIntent created with flags
	 * 0 that matches an existing one reuses its old extras, so callers pass a fresh request code
	 * to keep each track's index and title.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
	}

	/**
	 * Builds the PLAY intent for AudioService with the track index, player type, playlist id,
	 * manager action prefix and an optional non-empty title. A nested PendingIntent lets the
	 * receiver ask the playlist manager to load Podcast28118_playlist.json.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_MANAGER_PREFIX", Podcast28118_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TITLE", title);
		}
		Intent loadIntent = Podcast28118_PlaylistManager.createLoadIntent(context, "Podcast28118_playlist.json");
		// The nested load intent gets its own request code from RequestCodes.next(), so it does
		// not collide with the outer pending intent.
		intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast28118_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The parent activity names come from the activity_000_classes resource array.
	 */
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Builds a share text of the form "title (artist, album, date) uri" and wraps it in the
	 * listening_to string. For example, title "Ep 1", artist "A" and a date give "Ep 1 (A, <date>)
	 * <uri>", with the date formatted by DateUtils. With an empty title only the uri is used, and
	 * a null item gives listening_to with "".
	 */
	private String describeItem(AudioItem item) {
		String s = "";
		if (item != null) {
			s = item.title;
			if (s != null && s.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String date = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				// The parenthesis is added only when at least one of artist, album or date is
				// present; each later part is preceded by ", " only when something came before it.
				if (hasArtist || hasAlbum || hasDate) {
					s += " (";
					if (hasArtist) {
						s += artist;
						if (hasAlbum) {
							s += ", " + album;
						}
						if (hasDate) {
							// The date string is parsed by DateParser before formatting, with an
							// abbreviated month and a shown date.
							Date parsedDate = DateParser.parse(date);
							s += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (hasAlbum) {
						s += album;
						if (hasDate) {
							Date parsedDate = DateParser.parse(date);
							s += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (hasDate) {
						Date parsedDate = DateParser.parse(date);
						s += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}
					s += ")";
				}
				if (s.length() > 0) {
					s += " ";
				}
				s += item.uri;
			} else {
				s = item.uri;
				if (s == null || s.length() <= 0) {
					s = "";
				}
			}
		}
		return this.getString(R.string.listening_to, s);
	}

	/**
	 * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted. If it is not, the
	 * user either sees a rationale dialog or is asked directly, and the permission result later
	 * finishes the save. If it is already granted, the request code 1, 2 or 3 selects ringtone,
	 * notification or alarm, and the pending fields are reset.
	 */
	private void requestSaveToStorage(final int requestCode, final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemId = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The WRITE_EXTERNAL_STORAGE permission is needed to write ringtones
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_NEGATIVE: {
										pendingRequestCode = -1;
										pendingItemId = -1;
										return;
									}
									case Dialog.BUTTON_POSITIVE: {
										// The pending request code is reused as the permission
										// request code, so onRequestPermissionsResult can map 1 to
										// 3 back to the ringtone type.
										ActivityCompat.requestPermissions(Podcast28118.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										return;
									}
									default: {
										pendingRequestCode = -1;
										pendingItemId = -1;
										return;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemId = -1;
							}
						});
				// The pending fields stay set, because the dialog's buttons or the permission
				// result will finish or clear them.
				return;
			}
			// The pending item id stays stored here, because onRequestPermissionsResult reads
			// pendingItemId rather than the request's own data.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		switch (requestCode) {
			case 1:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Reached only after a synchronous dispatch, so no later callback needs the pending
		// values.
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * maxAgeMillis. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver, and the second of these triggers expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
		Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28118.PlaylistManager.action.LOAD", null, this, Podcast28118_PlaylistManager.class);
		String fileName = "Podcast28118_playlist.json";
		intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Finishes a track info fetch. The task and pending item are cleared at once, so a cancel or a
	 * saved state no longer sees them. The dialog work is posted to the main-thread handler
	 * because fetch callbacks may arrive on another thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The wait dialog is removed rather than dismissed, so the next
					// showDialog(DIALOG_WAIT) rebuilds it and onPrepareDialog starts a new fetch.
					removeDialog(DIALOG_WAIT);
					setTrackInfo(item, metadata);
					// A new track starts its description at the top; only a restored dialog uses a
					// saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields. When real metadata is given, the title becomes the item title, a
	 * blank line and the stream's song title, and the shoutcast section lists status, listeners,
	 * peak, max and bitrate. Artist, album and year are always set to "", so those sections are
	 * hidden in onPrepareDialog.
	 */
	private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		String shoutcastDesc;
		// The check compares by identity with StreamMetadata.empty(), which is what
		// onPrepareDialog passes when the metadata download is skipped.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String eolString = System.getProperty("line.separator");
			// For example, title "Radio" and song "Song X" give "Radio", two line separators, then
			// "Song X". An empty song title leaves just "Radio".
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + eolString + eolString + metadata.getSongTitle() : item.title;
			shoutcastDesc = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ eolString
					+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
					+ eolString
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
					+ eolString
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
					+ eolString
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastDesc = "";
		}
		trackInfoShoutcast = shoutcastDesc;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Both buttons share one listener that switches on the button id; the cancel listener covers
	 * back presses and outside touches, which reach neither button.
	 */
	private void showPermissionDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Returns false in every case.
	 */
	private static boolean isProgressDisplayed() {
		return false;
	}

	/**
	 * This is false when the service is null or the name is null or empty.
	 */
	private static boolean cacheFileExists(AudioCacheService cacheService, String fileName) {
		// The cache service turns the file name into a path, and existence is then checked on
		// disk.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A null uri is never new. While lastBadHtml is null, every non-null uri counts as new because
	 * equals(null) is false.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * On API 23 and later, saving a ringtone also needs the user to allow the app to write system
	 * settings, which only the system settings screen can grant. The request is stored as pending,
	 * and the screen's result comes back to onActivityResult.
	 */
	private void showWriteSettingsDialog(final int requestCode, final int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		this.showPermissionDialog(
			this.getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case Dialog.BUTTON_NEGATIVE: {
							pendingRequestCode = -1;
							pendingItemId = -1;
							return;
						}
						case Dialog.BUTTON_POSITIVE: {
							Intent intent1 = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package uri makes the settings screen open on this app's own
							// entry.
							intent1.setData(Uri.parse("package:com.welmebex.Anasheed_Mishari_Alafasy"));
							// This will be handled in onActivityResult
							startActivityForResult(intent1, REQUEST_WRITE_SETTINGS);
							return;
						}
						default: {
							pendingRequestCode = -1;
							pendingItemId = -1;
							return;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingItemId = -1;
				}
			});
	}

	/**
	 * Before handing newPlaylist to the service, it carries over the service's current track and
	 * playback state. If the service holds an unrelated playlist, it returns without replacing it.
	 * If the service has no playlist, the new one is simply handed over.
	 */
	private void updatePlaylistState(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service's playlist is the very playlist the activity held, the index
				// mapping is skipped and only the playback state is copied.
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Find the service's current track in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if the item at that index is still the
					// one playing. Otherwise the playing item is searched for in the new list,
					// first as an item and then by uri. For example, an episode that moved from
					// index 4 to 6 is found at 6.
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
					// An index of -1 or out of range leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied even when the index could not be mapped, so the
				// list still shows playing or paused.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * The view is looked up lazily and cached; onStop and playTrack reset the cache to null. The
	 * text is kept in statusText even if the view is missing, so it can still be saved.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private static boolean isNowPlayingDisplayed() {
		return false;
	}

	/**
	 * Marks the track as current, then sends the service a PLAY intent for it. The playlist is
	 * handed over first so the index refers to this list. Nothing is sent if the adapter has no
	 * item at that index or the service is not bound.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", index);
			if (cacheService != null) {
				// A saved position of 0 or more is sent as SEEK_TO, so the episode resumes; for
				// example, 90000 resumes at 1:30. A negative value sends no seek.
				int progress = cacheService.getProgress(item.uri);
				if (progress >= 0) {
					intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", progress);
				}
			}
			this.startService(intent);
			// Forces the next setStatusText call to look the title view up again.
			trackTitleView = null;
			// If the service is not bound yet, the PLAY intent is also used to bind. The starting
			// flag makes onStop unbind even before the connection arrives.
			if (!audioServiceBound) {
				audioServiceStarting = true;
				this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream, and, for a ringtone, that the device has
	 * telephony. Each failure ends with its own toast. SetRingtoneService then does the work and
	 * reports back with a RINGTONE_SET or ERROR broadcast.
	 */
	private void setAsRingtone(int itemId, int ringtoneType) {
		Playlist playlist = this.playlist;
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns true in every case; its result is the value given to audioService.setActive when the
	 * playlist is handed over.
	 */
	private static boolean isAutoResumeEnabled() {
		return true;
	}

	private static Playlist.RepeatMode getRepeatModeOff() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Maps the three RingtoneManager types to their labels; any other value throws
	 * IllegalArgumentException, so only those three may be passed.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int id;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(id);
	}

	private static boolean isPlayerStateRestored() {
		return false;
	}

	private static String getEventName() {
		// Gives "podcast_event".
		return ("Podcast".toLowerCase() + "_event");
	}

	/**
	 * Puts a playlist template (id, manual kind, modes and episode activity) in the manager's
	 * shared slot. It then asks the manager service to expand the track resource arrays into a
	 * playlist and save it to the JSON file. The spinner runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28118.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast28118_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// This id string is the same one onCreate builds for the resource playlist, so both ways
		// of building give the playlist the same id.
		expander.id = "Podcast28118/" + "podcast_playlist_11";
		expander.kind = Playlist.PlaylistKind.MANUAL;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.activityClassName = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28118_Episode";
		Podcast28118_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28118_track_files);
		intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28118_track_titles);
		intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28118_track_descriptions);
		intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28118_track_types);
		String filename = "Podcast28118_playlist.json";
		intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	/**
	 * Creates the adapter on the first call, with this activity as both click and context-menu
	 * callback; later calls only swap in the current playlist and cache service. After the saved
	 * scroll position is restored, a pending autoplay request is served once the service is known.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast28118));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setDataSource(cacheService);
				}
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			// A track requested by another activity is started unless it is already playing
			if (autoPlayTrack >= 0) {
				boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
				// A requested track starts only if the service is stopped, or paused on a
				// different playlist. If the service is paused on this same playlist, playback is
				// left alone, but the request is still cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
					playTrack(0);
				}
			} else {
				// With no autoplay request there is nothing to clear, so it returns early.
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Returns SEQUENTIAL, the value the local is given before the null check.
	 */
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

	private void restoreScrollPosition() {
		// Reads the "listIndex" value that saveListState writes to the activity's private
		// preferences; a missing value scrolls to 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Caches the time view on first use; onStop does not reset it, so it keeps pointing at this
	 * activity's layout.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's playback state and current index. commit writes synchronously, so the values are
	 * on disk before onPause returns.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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
	 * True when the service holds the same playlist, even if it is paused or stopped; the
	 * receivers and the prev/next buttons use it to decide whether to send commands to the
	 * service.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before API 23 the write-settings right comes with the install, so the answer is true.
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Each call starts a new task and replaces the stored reference. With execute(), AsyncTask
	 * runs tasks one after another on a background thread, so two runs do not overlap.
	 */
	private void startCacheStatusTask() {
		cacheTask = new Podcast28118.LoadCacheStatusTask();
		if (cacheTask != null) {
			cacheTask.execute();
		}
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as telephony present; only a phone type of NONE
		// reports no telephony.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Swaps the refresh item for a progress bar. If the menu is not built yet, the request is
	 * remembered in startProgressWhenReady and onCreateOptionsMenu shows the spinner later.
	 */
	private void showRefreshSpinner() {
		boolean requiresStartProgress = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			requiresStartProgress = false;
		}
		startProgressWhenReady = requiresStartProgress;
	}

	/**
	 * Removes the spinner and clears any deferred request, so a menu built later does not show it.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The playlist is placed in the manager's shared slot before the SAVE intent starts the
	 * service that writes Podcast28118_playlist.json.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28118.PlaylistManager.action.SAVE", null, this, Podcast28118_PlaylistManager.class);
		String fileName = "Podcast28118_playlist.json";
		intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME", fileName);
		Podcast28118_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Applies the mode to the service and the playlist and stores its name under "REPEAT_MODE" in
	 * the SoundBoardActivity preferences. A non-empty message is shown through the one reused
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.welmebex.Anasheed_Mishari_Alafasy.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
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

	/**
	 * Opens the episode screen for the tapped row, after an interstitial ad through AdLoader. The
	 * playlist is shared through the manager's slot, and only the index travels in the intent.
	 * CLEAR_TOP reuses an episode screen already on the back stack.
	 */
	@Override
	public void onEpisodeClick(int position) {
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(Podcast28118.this, Podcast28118_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast28118_PlaylistManager.setPlaylist(playlist);
		AdLoader.showInterstitial(Podcast28118.this, new ActivityLaunchAction(Podcast28118.this, intent));
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, final int playlistItemIndex) {
		if (playlist == null || !playlist.isValidIndex(playlistItemIndex)) {
			return;
		}

		AudioItem item = playlist.getItem(playlistItemIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (cacheService != null) {
			final AudioItem theItem = item;
			if ((theItem != null) && theItem.isRemote() && !theItem.isLocalFile() && !cacheService.isCached(theItem.uri)) {
				if (downloadsAllowed) {
					boolean canDownload;
					String uri = theItem.uri;
					if (cacheService != null) {
						CacheItem.CacheState cacheState = cacheService.getStatus(uri);
						// Download is offered only when the item is not already queued,
						// downloading, downloaded or playing; for example, a DOWNLOADING item
						// shows cancel instead.
						canDownload = cacheState != CacheItem.CacheState.QUEUED &&
								cacheState != CacheItem.CacheState.DOWNLOADING &&
								cacheState != CacheItem.CacheState.DOWNLOADED &&
								cacheState != CacheItem.CacheState.PLAYING;
					} else {
						canDownload = false;
					}
					if (canDownload) {
						// Download-and-play is hidden while the item streams; plain download is
						// still offered.
						if (cacheService.getStatus(theItem.uri) != CacheItem.CacheState.STREAMING) {
							menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, playlistItemIndex, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(MENU_GROUP_DOWNLOAD, playlistItemIndex, 0, R.string.audio_context_menu_download);
					}
				}
				String uri = theItem.uri;
				boolean canCancelDownload = cacheService != null && cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
				if (canCancelDownload) {
					menu.add(MENU_GROUP_DOWNLOAD_CANCEL, playlistItemIndex, 0, R.string.audio_context_menu_cancel_download);
				}
				boolean canStream;
				uri = theItem.uri;
				if (cacheService != null) {
					CacheItem.CacheState cacheState = cacheService.getStatus(uri);
					// Streaming is offered only when the item is not already streaming,
					// downloading, downloaded or playing.
					canStream = cacheState != CacheItem.CacheState.STREAMING &&
								cacheState != CacheItem.CacheState.DOWNLOADING &&
								cacheState != CacheItem.CacheState.DOWNLOADED &&
								cacheState != CacheItem.CacheState.PLAYING;
				} else {
					canStream = false;
				}
				if (canStream) {
					menu.add(MENU_GROUP_STREAM, playlistItemIndex, 0, R.string.audio_context_menu_stream);
				}
				// An item is of current interest only when the service holds this playlist and
				// this index is its current track.
				boolean thisItemIsOfCurrentInterest = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistItemIndex);
				if (thisItemIsOfCurrentInterest && audioService.isPlaying()) {
					menu.add(MENU_GROUP_PAUSE, playlistItemIndex, 0, R.string.audio_context_menu_pause);
				}
				if (thisItemIsOfCurrentInterest && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(MENU_GROUP_STOP, playlistItemIndex, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(MENU_GROUP_REWIND, playlistItemIndex, 0, R.string.audio_context_menu_rewind);
					}
				} else if (cacheService.getProgress(theItem.uri) > 0) {
					menu.add(MENU_GROUP_REWIND, playlistItemIndex, 0, R.string.audio_context_menu_rewind);
				}
			} else {
				boolean thisItemIsOfCurrentInterest = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistItemIndex);
				AudioService.PlaybackState playlistState = playlist.playbackState;
				// Play is offered unless this item is current and the playlist's recorded state is
				// Playing.
				if (!thisItemIsOfCurrentInterest || playlistState != AudioService.PlaybackState.Playing) {
					menu.add(MENU_GROUP_PLAY, playlistItemIndex, 0, R.string.audio_context_menu_play);
				}
				if (thisItemIsOfCurrentInterest) {
					if (playlistState == AudioService.PlaybackState.Playing || playlistState == AudioService.PlaybackState.Preparing) {
						menu.add(MENU_GROUP_PAUSE, playlistItemIndex, 0, R.string.audio_context_menu_pause);
					}
					if (playlistState != AudioService.PlaybackState.Stopped) {
						menu.add(MENU_GROUP_STOP, playlistItemIndex, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(MENU_GROUP_REWIND, playlistItemIndex, 0, R.string.audio_context_menu_rewind);
					}
				} else if (cacheService.getProgress(theItem.uri) > 0) {
					menu.add(MENU_GROUP_REWIND, playlistItemIndex, 0, R.string.audio_context_menu_rewind);
				}
				// Delete appears only for items the cache service reports as cached.
				if ((theItem != null) && cacheService.isCached(theItem.uri)) {
					menu.add(MENU_GROUP_DELETE, playlistItemIndex, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		menu.add(MENU_GROUP_INFO, playlistItemIndex, 0, R.string.audio_context_menu_track_info);
		if (shareEnabled) {
			menu.add(MENU_GROUP_SHARE, playlistItemIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Back from the system write-settings screen: if the right was granted, the saved request
	 * resumes through requestSaveToStorage, which may still ask for storage permission. Otherwise
	 * the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemId != -1) {
					requestSaveToStorage(pendingRequestCode, pendingItemId);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons. Play, pause and stop go to the service when it is bound. Prev
	 * and next go to the service only if it holds this playlist; otherwise they move the local
	 * current index and redraw the list. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The current index of the playlist is played, or 0 when there is no playlist.
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
				this.startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				this.startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				this.startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				this.startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				this.startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				String message = getString(R.string.audio_shuffle_is_on);
			} else {
				Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				String message = getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			// A missing playlist or a null repeat mode is treated as OFF, so the first tap turns
			// on single-track repeat.
			switch ((playlist != null && playlist.repeatMode != null)
					? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

	/**
	 * The item id carries the playlist index and the group id carries the action; an id of -1 is
	 * left to the superclass. Handled groups return true even when a disabled flag means nothing
	 * was done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if (groupId == MENU_GROUP_INFO) {
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					// The fetch starts in onPrepareDialog when the wait dialog appears, and it
					// reads the item from this field.
					pendingInfoItem = audioItem;
					showDialog(DIALOG_WAIT);
				}
			}
			return true;
		}
		switch (groupId) {
			case MENU_GROUP_SAVE_RINGTONE: {
				if (ringtoneEnabled) {
					// When writing settings is already allowed, the flow goes straight to the
					// storage permission; otherwise the user is sent to the settings screen first,
					// and onActivityResult resumes.
					if (canWriteSettings()) {
						requestSaveToStorage(1, id);
					} else {
						showWriteSettingsDialog(1, id);
					}
				}
				break;
			}
			case MENU_GROUP_SAVE_NOTIFICATION: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestSaveToStorage(2, id);
					} else {
						showWriteSettingsDialog(2, id);
					}
				}
				break;
			}
			case MENU_GROUP_SAVE_ALARM: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestSaveToStorage(3, id);
					} else {
						showWriteSettingsDialog(3, id);
					}
				}
				break;
			}
			case MENU_GROUP_SHARE: {
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							String sharedMessage = describeItem(audioItem);
							// The fallback applies only when the described text is empty; it names
							// the app instead of a track.
							if (sharedMessage.length() == 0) {
								sharedMessage = this.getString(R.string.listening_to, ResourceLookup.getAppName(this, defaultColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, sharedMessage);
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
			}
			case MENU_GROUP_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(id);
					// Only remote files that are not live streams can be downloaded.
					if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
						int requestCode = RequestCodes.next();
						// The pending intent plays this track when the download finishes; a fresh
						// request code keeps its extras separate from any earlier track's.
						final PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, id, audioItem.title, requestCode);
						if (autoPlayIntent != null) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
							} else {
								Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", true);
								intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case MENU_GROUP_DOWNLOAD: {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri, false);
						} else {
							Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case MENU_GROUP_DOWNLOAD_CANCEL: {
				if (playlist != null && cacheService != null) {
					final AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Streaming and playing share playTrack; whether the service streams or plays a cached
			// file is not decided here.
			case MENU_GROUP_STREAM:
			case MENU_GROUP_PLAY: {
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case MENU_GROUP_PAUSE: {
				if (audioService != null && playlist != null) {
					// Pause and stop act only when the chosen row is the service's current track
					// in this playlist.
					boolean thisItemIsOfCurrentInterest = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					if (thisItemIsOfCurrentInterest) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			}
			case MENU_GROUP_STOP: {
				if (audioService != null && playlist != null) {
					boolean thisItemIsOfCurrentInterest = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					if (thisItemIsOfCurrentInterest) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			}
			case MENU_GROUP_REWIND: {
				if (audioService != null && playlist != null) {
					boolean requiresAdapterUpdate = false;
					// For the current track, the service seeks to 0 and the saved position is
					// reset. For any other track, only the saved position is reset. Either way the
					// list is redrawn so the row shows the new position.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(id), 0);
						}
						requiresAdapterUpdate = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(id), 0);
						requiresAdapterUpdate = true;
					}
					if (requiresAdapterUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case MENU_GROUP_DELETE: {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						// A bound cache service deletes directly; otherwise a DELETE intent starts
						// the service with the uri.
						if (cacheService != null) {
							cacheService.deleteFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Sets up the list and restores the dialog and menu state. It then either asks the playlist
	 * manager to load the saved playlist or builds the playlist at once from resource arrays. If
	 * the manager is already loading or expanding, it only waits for that broadcast, with the
	 * spinner shown while it expands.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast28118_activity_title);
		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultColor == -1) {
			defaultColor = ResourceLookup.getAppNameId(this);
		}

		boolean needToShowTrackDialog = false;
		if (savedInstanceState != null) {
			needToShowTrackDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = needToShowTrackDialog;
			// These keys must match the ones written in onSaveInstanceState, including the
			// spelling "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was in progress makes the info dialog count as needed, even if the info
			// dialog itself was not showing.
			if (pendingInfoItem != null) {
				needToShowTrackDialog = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = this.getIntent();
		if (intent != null) {
			// Another screen can ask for a track to start by passing its index; -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		if (!Podcast28118_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandability is decided from the track types and files resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28118_track_types, R.array.Podcast28118_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Accept a saved playlist up to one day old, unless track info is being restored
				loadPlaylistWithMaxAge(!showingTrackInfo && !needToShowTrackDialog ? 86400000L : 0L);
			} else {
				// A playlist that needs no expanding is built here on the UI thread from the four
				// resource arrays, with the same id as the expanded one, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Podcast28118/" + "podcast_playlist_11";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
						R.array.Podcast28118_track_files,
						R.array.Podcast28118_track_titles,
						R.array.Podcast28118_track_descriptions,
						R.array.Podcast28118_track_types);
				resourceExpander.kind = Playlist.PlaylistKind.MANUAL;
				resourceExpander.shuffleMode = currentShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.activityClassName = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28118_Episode";
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// On recreation these flags already came from the saved state; only a fresh start
			// recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28118_track_types, R.array.Podcast28118_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast28118_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Makes the volume keys control the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adContainer);

		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}
	}

	/**
	 * DIALOG_INFO inflates the view kept in trackInfoView, and both OK and cancel clear
	 * showingTrackInfo. DIALOG_WAIT is an indeterminate progress dialog whose cancel stops the
	 * running fetch and removes the dialog, so the next request builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}
				).setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}
				).create();
				break;
			}
			case DIALOG_WAIT: {
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Nothing happens if no fetch is running, such as when the wait dialog
							// is cancelled before its task starts.
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								pendingInfoItem = null;
								removeDialog(DIALOG_WAIT);
							}
						}
					}
				);
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int hint) {
		// A color of -1 is ignored, so the last valid toolbar color is kept.
		if (color != -1) {
			toolbarColor = color;
		}
	}

	/**
	 * The share item becomes a toolbar action only when shareActionVisible is true and is removed
	 * otherwise. The refresh item is kept only when needRefreshAction is true, and a spinner
	 * deferred by showRefreshSpinner is shown here once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareActionVisible) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			// With the refresh action removed, the spinner methods find a null item and do
			// nothing.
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

	@Override
	public void onDestroy() {
		// The fetch is cancelled so its callback does not reach a destroyed activity; the service
		// reference is dropped as well.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The go-to-current-track item is visible only when the service holds this playlist and the
	 * playlist has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean thisItemIsOfCurrentInterest = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (thisItemIsOfCurrentInterest && trackIndex != -1) {
					visible = true;
				}
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handled items leave result true; unhandled items, or items that did nothing, fall through to
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		if (id == R.id.goto_current_track) {
			Intent intent = null;
			if (playlist != null && audioService != null) {
				boolean thisItemIsOfCurrentInterest = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (thisItemIsOfCurrentInterest && trackIndex != -1) {
					intent = new Intent(this, Podcast28118_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackIndex);
					Podcast28118_PlaylistManager.setPlaylist(playlist);
				}
			}
			if (intent != null) {
				startActivity(intent);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.preferences) {
			startActivity(new Intent(this, PodcastPreferences.class));
		} else if (id == R.id.refresh) {
			// The scroll position is saved before the list is rebuilt, so refreshList can restore
			// it after the expanded playlist arrives.
			this.saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(newRepeatMode, null);
			} else {
				result = false;
			}
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(newRepeatMode, null);
			} else {
				result = false;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(newRepeatMode, null);
			} else {
				result = false;
			}
		} else if (id == R.id.share) {
			String describedWhat = "";
			// The service's now-playing text is preferred unless it equals the no_track string,
			// and the current uri is appended. Without the service or its now-playing data, the
			// playlist's current item is described. If both fail, the text names the app.
			if (audioService != null && audioService.hasNowPlaying()) {
				String title2 = audioService.getNowPlayingText();
				if (title2 != null && title2.length() > 0 && !title2.equals(this.getString(R.string.no_track))) {
					describedWhat = this.getString(R.string.listening_to, title2);
				}
				AudioItem audioItem2 = audioService.getCurrentItem();
				if (audioItem2 != null) {
					if (describedWhat.length() > 0) describedWhat += " ";
					describedWhat += audioItem2.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				describedWhat = describeItem(playlist.getCurrentItem());
			}
			if (describedWhat.length() == 0) {
				describedWhat = this.getString(R.string.listening_to, ResourceLookup.getAppName(this, defaultColor));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, describedWhat);
			startActivity(shareIntent);
		} else if ((id == R.id.shuffle_mode_off) || (id == R.id.shuffle_mode_on)) {
			Playlist.ShuffleMode newShuffleMode = (id == R.id.shuffle_mode_off) ? Playlist.ShuffleMode.SEQUENTIAL : Playlist.ShuffleMode.SHUFFLE;
			result = false;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				this.startService(i);
			}
		} else {
			result = false;
		}
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * The scroll position and playback state are written on every pause, so they are current even
	 * if the process is killed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * DIALOG_INFO copies the saved texts into the dialog, hiding the heading, line and text of
	 * every empty section. DIALOG_WAIT starts the fetch for pendingInfoItem. Live streams use a
	 * metadata Downloader, asset files an AssetInfoTask, and other items a RemoteInfoTask; their
	 * callbacks finish in showTrackInfo. With no pending item, an error task is posted.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_INFO: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						text.setText(
								(trackInfoTitle != null && trackInfoTitle.length() > 0) ?
										trackInfoTitle :
										this.getString(R.string.track_has_no_title));
					}

					View dialogLine;
					dialogLine = trackInfoView.findViewById(R.id.artist_heading);
					View dialogUnderline = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (dialogLine != null) {
							dialogLine.setVisibility(View.VISIBLE);
						}
						if (dialogUnderline != null) {
							dialogUnderline.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (dialogLine != null) {
							dialogLine.setVisibility(View.GONE);
						}
						if (dialogUnderline != null) {
							dialogUnderline.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					dialogLine = trackInfoView.findViewById(R.id.album_heading);
					dialogUnderline = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (dialogLine != null) {
							dialogLine.setVisibility(View.VISIBLE);
						}
						if (dialogUnderline != null) {
							dialogUnderline.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (dialogLine != null) {
							dialogLine.setVisibility(View.GONE);
						}
						if (dialogUnderline != null) {
							dialogUnderline.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					dialogLine = trackInfoView.findViewById(R.id.year_heading);
					dialogUnderline = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (dialogLine != null) {
							dialogLine.setVisibility(View.VISIBLE);
						}
						if (dialogUnderline != null) {
							dialogUnderline.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (dialogLine != null) {
							dialogLine.setVisibility(View.GONE);
						}
						if (dialogUnderline != null) {
							dialogUnderline.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					dialogLine = trackInfoView.findViewById(R.id.shoutcast_heading);
					dialogUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (dialogLine != null) {
							dialogLine.setVisibility(View.VISIBLE);
						}
						if (dialogUnderline != null) {
							dialogUnderline.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (dialogLine != null) {
							dialogLine.setVisibility(View.GONE);
						}
						if (dialogUnderline != null) {
							dialogUnderline.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					dialogLine = trackInfoView.findViewById(R.id.description_heading);
					dialogUnderline = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (dialogLine != null) {
							dialogLine.setVisibility(View.VISIBLE);
						}
						if (dialogUnderline != null) {
							dialogUnderline.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								// The scroll is posted so it runs after the dialog has laid out
								// the text; scrolling earlier would be clamped to zero.
								scroll.post(
										new Runnable() {
											@Override
											public void run() {
												scroll.scrollTo(0, trackInfoScrollY);
											}
										}
								);
							}
						}
					} else {
						if (dialogLine != null) {
							dialogLine.setVisibility(View.GONE);
						}
						if (dialogUnderline != null) {
							dialogUnderline.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case DIALOG_WAIT: {
				final AudioItem item = pendingInfoItem;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						// A live stream whose uri equals lastBadHtml gets no metadata download and
						// shows the dialog with empty metadata.
						if (isNewHtml(item.uri)) {
							pendingInfoItem = item;
							StreamMetadataCallback remoteMetadataCallback = new Podcast28118AudioCallback(this, item);
							Downloader metadataTask = new Downloader(remoteMetadataCallback);
							infoTask = metadataTask;
							metadataTask.execute(new String[]{item.uri});
							return;
						}
						showTrackInfo(item, StreamMetadata.empty());
						return;
					}
					pendingInfoItem = item;
					TrackInfoCallback remoteInfoCallback = new Podcast28118TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(remoteInfoCallback);
						infoTask = assetTask;
						try {
							String itemPath = item.uri;
							String folder = playlist.folder;
							// For example, folder "audio" and uri "a.mp3" give "audio/a.mp3"; a
							// null or empty folder uses the uri alone.
							String file = (folder != null && !"".equals(folder)) ?
									(folder + "/" + itemPath) : itemPath;
							// openFd throws an IOException when the asset is missing or stored
							// compressed; that case posts a task that shows the dialog without the
							// extra details.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
							return;
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(new Podcast28118ShowTrackInfoTask(this, item));
							}
							return;
						}
					}
					RemoteInfoTask remoteTask = new RemoteInfoTask(remoteInfoCallback);
					infoTask = remoteTask;
					remoteTask.execute(new String[]{item.uri});
					return;
				}
				if (handler != null) {
					handler.post(new Podcast28118TrackInfoErrorTask(this));
				}
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Codes 1 to 3 come from requestSaveToStorage and map back to ringtone, notification and
	 * alarm. An empty result, as when the request is interrupted, or a denial does nothing. The
	 * pending request is cleared in every case, including other codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, String permission[], final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permission, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * Only an expandable playlist is refreshed on return. If the manager's status is EXPANDED, the
	 * lists are expanded again; if it is SAVED, a saved playlist up to one day old (86400000 ms)
	 * is loaded.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast28118_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here mirror those read in onCreate; the scroll offset is read from the live
	 * dialog view only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with a START intent; it is not started here, so it runs only while
	 * bound or after a later PLAY start. The cache service is both started and bound. If it is
	 * still bound, its cache files are reloaded instead. Each receiver registers only if its field
	 * is null, and onStop nulls them, so each start registers exactly once.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Podcast28118.this.streamType = PodcastPreferences.getDefaultPlayMode(this);
		if (!audioServiceBound && !audioServiceStarting) {
			audioServiceStarting = true;
			Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
			this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheServiceConnecting) {
			cacheServiceConnecting = true;
			Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			this.startService(intent);
			// BIND_IMPORTANT raises the cache service's priority to that of this activity while it
			// is bound.
			this.bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (cacheServiceBound && cacheService != null) {
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast28118_cache.dat");
		}
		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28118.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28118.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28118.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// Do nothing
	}

	/**
	 * Saves the expandable playlist unless the manager is already saving or expanding, and cancels
	 * the status task. It unbinds both services and unregisters the receivers, so onStart can set
	 * them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Podcast28118_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (audioServiceBound || audioServiceStarting) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarting = false;
		}
		// The adapter's data source is cleared before the cache service reference is dropped, so
		// rows never read from an unbound service.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setDataSource(null);
		}

		// The save request receives the cache service while it is still set, because it is set to
		// null a few steps later.
		AudioCacheService.startSaveCache(this, cacheService);

		if (cacheServiceBound || cacheServiceConnecting) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceConnecting = false;
			cacheService = null;
		}
		if (cacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped, but the spinner state is also cleared, so a later menu
		// does not show a stale spinner.
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist with repeat off, sync it with the
	 * service and redraw; only LOADED also saves it, since expanding already saves. NOT_LOADED
	 * starts an expansion, and an ERROR with status ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28118.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: true when the service has no
				// playlist or holds the one this screen had, and only then is the new playlist
				// pushed to it.
				boolean isCasting = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				// Use the repeat and shuffle modes currently in effect
				Playlist.RepeatMode repeatMode = getRepeatModeOff();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Podcast28118_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updatePlaylistState(playlist);
					refreshList();
					savePlaylist();
					if (isCasting) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isPlayerStateRestored();
					isProgressDisplayed();
					isAutoResumeEnabled();
					supportInvalidateOptionsMenu();
				}
			} else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28118.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCasting = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				// Use the repeat and shuffle modes currently in effect
				Playlist.RepeatMode repeatMode = getRepeatModeOff();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Podcast28118_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updatePlaylistState(playlist);
					refreshList();
					if (isCasting) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isAutoResumeEnabled();
					supportInvalidateOptionsMenu();
				}
				hideRefreshSpinner();
			} else if (!"com.welmebex.Anasheed_Mishari_Alafasy.Podcast28118.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28118.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException if the extra is not the name of a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * STATUS_CHANGE and LOADED redraw the list, and LOADED also reruns the status task, but only
	 * for the shared or this screen's cache file. DELETED shows a toast only when the uri belongs
	 * to this playlist. ERROR shows a non-empty message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isAutoResumeEnabled();
			String action = intent.getAction();
			if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromURI = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && playlist != null) {
					playlist.indexOfUri(fromURI);
				}
			} else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED".equals(action)) {
				String fromURI = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && playlist != null && playlist.indexOfUri(fromURI) != -1) {
					Toast.makeText(Podcast28118.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");
				if (fileName != null &&
						(fileName.equals("audio_cache.dat") || fileName.equals("Podcast28118_cache.dat"))) {
					startCacheStatusTask();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (!"com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED".equals(action)
					&& "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast28118.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Reacts to playback broadcasts only while the service holds this playlist, which also
	 * excludes the time before the service is bound. State changes redraw the list, position
	 * changes move the seek bar and time text, and errors become the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Ignore notifications about a playlist other than this one
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATE");
				intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position defaults to 0 when the extra is missing.
					int seekPosition = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
					return;
				}
				isProgressDisplayed();
			} else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingDisplayed();
			} else if (!"com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED".equals(action)
					&& "com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles the cache entries of the playlist's items in the background and reports whether
	 * anything changed. Kept entries whose file is gone lose the kept mark, and downloaded entries
	 * become kept or reset to NONE depending on the file. With the service bound, stale playing
	 * entries are stopped and the current track's state is set. onPostExecute redraws the list
	 * when something changed.
	 */
	final class LoadCacheStatusTask extends AsyncTask {
		public LoadCacheStatusTask() {
			super();
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;
			// The fields are copied once at the start, so a later swap of playlist or cache
			// service does not affect this run.
			final AudioCacheService cacheService = Podcast28118.this.cacheService;
			Playlist playlist = Podcast28118.this.playlist;
			if (playlist != null && cacheService != null) {
				// File-based decisions require readable external storage; without it, kept marks
				// are cleared and downloaded entries reset to NONE.
				boolean deleteUnusedFiles = StorageUtils.isExternalStorageReadable();
				boolean autoDownloadFiles = StorageUtils.canDownload();
				if (audioService != null) {
					boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service holds another playlist, current is AudioItem.empty() and
					// playlistIsSame is false. The current-track branch then never runs, and every
					// PLAYING or STREAMING entry in this list is set to STOPPED.
					AudioItem current = playlistIsSame ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					// The cancel check runs before each item, so onStop's cancel(true) ends the
					// loop between items.
					for (int queueIndex = 0; (queueIndex < size) && !isCancelled(); queueIndex++) {
						AudioItem item = playlist.getItem(queueIndex);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrentTrack = item.isSameAs(current);
						if (cacheService.hasItem(uri)) {
							CacheItem cacheItem = cacheService.getCacheItem(uri);
							if (cacheItem.kept) {
								// A kept entry stays kept only if storage is readable and its file
								// still exists; otherwise the mark is cleared and a redraw is
								// requested.
								if (!(deleteUnusedFiles && cacheFileExists(cacheService, cacheItem.fileName))) {
									cacheService.setItemKept(uri, false);
									updated = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A downloaded entry whose file exists becomes kept; one whose
								// file is missing goes back to NONE, so the row no longer shows it
								// as downloaded.
								if (deleteUnusedFiles && cacheFileExists(cacheService, cacheItem.fileName)) {
									cacheService.setItemKept(uri, true);
								} else {
									cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued entries start downloading only when StorageUtils allows
							// downloads and the item is remote and not a live stream.
							if (autoDownloadFiles && state == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.trackType.isLiveStream()) {
									cacheService.downloadFile(item.uri, false);
								}
							} else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) &&
									(!playlistIsSame || !isCurrentTrack)) {
								cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}
						// The current track's entry mirrors the service: STREAMING or PLAYING
						// while playing, PAUSED while paused, and unchanged when stopped.
						if (playlistIsSame && isCurrentTrack) {
							if (audioService.isPlaying()) {
								CacheItem.CacheState playingState;
								if (audioService.isStreaming()) {
									playingState = CacheItem.CacheState.STREAMING;
								} else {
									playingState = CacheItem.CacheState.PLAYING;
								}
								cacheService.setStatus(uri, playingState);
								updated = true;
							} else if (audioService.isPaused()) {
								cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				} else {
					// Without the audio service, only the kept and downloaded reconciliation runs,
					// and playing states are left as they are.
					int size = playlist.size();
					for (int queueIndex = 0; (queueIndex < size) && !isCancelled(); queueIndex++) {
						AudioItem item = playlist.getItem(queueIndex);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (cacheService.hasItem(uri)) {
							CacheItem cacheItem = cacheService.getCacheItem(uri);
							if (cacheItem.kept) {
								// An entry whose kept file still exists is skipped without marking
								// the run as updated.
								if (deleteUnusedFiles && cacheFileExists(cacheService, cacheItem.fileName)) {
									continue;
								}
								cacheService.setItemKept(uri, false);
							} else {
								// Entries that are neither kept nor downloaded are left untouched.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (deleteUnusedFiles && cacheFileExists(cacheService, cacheItem.fileName)) {
									cacheService.setItemKept(uri, true);
								} else {
									cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							updated = true;
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService cacheService2 = cacheService;
			}
			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so the cast holds; onPostExecute runs on
			// the main thread and can touch the adapter.
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
