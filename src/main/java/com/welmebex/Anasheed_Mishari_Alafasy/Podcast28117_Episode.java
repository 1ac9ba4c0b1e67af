/*
 * Drives the screen for one podcast episode: it shows the episode's text, play and pause buttons,
 * a seek bar and a status line, and lets the user play, stream, download, cancel, delete, rewind
 * or share the episode. Playback goes through a bound AudioService and file caching through a
 * bound AudioCacheService. onStart binds both services and registers three local broadcast
 * receivers; onStop saves the cache, unbinds and unregisters, so every action that uses a service
 * first checks it for null. The playlist and trackIndex fields choose the item on screen, and
 * showTrack fills the views from them. Most updates first check that the service holds the same
 * playlist and track before touching the seek bar or status, and broadcasts are matched to the
 * episode by its URI.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * The overrides from getActivityTypeForAnalytics to setContentView answer configuration questions
 * from the base activity. Of these, the class calls only getActivityTitleForAnalytics itself.
 */
public class Podcast28117_Episode extends AndromoActivity
{

	// Controls
	private int toolbarColor;
	/**
	 * Created in onCreate. onStart and onStop register and unregister the receivers through it, so
	 * it must exist before onStart runs.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * The cached view references in this group are looked up with findViewById the first time a
	 * helper needs them. A helper looks a view up again whenever its field is null.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private View buttonsView;
	/**
	 * Flipped on each run of timeBlinker's runnable. When it is true the next run shows
	 * currentTimeText, and when it is false the next run hides it, so the elapsed time flashes
	 * while playback is paused.
	 */
	private boolean blinking;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable passes it
	 * this activity and the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Data objects
	private Podcast28117_Episode.PlayClickListener playListener = new Podcast28117_Episode.PlayClickListener();
	/**
	 * Both listeners are single instances. updatePlayPauseButtons swaps which one is attached to
	 * buttonsView, so a tap on the button strip toggles between playing and pausing.
	 */
	private Podcast28117_Episode.PauseClickListener pauseListener = new Podcast28117_Episode.PauseClickListener();
	/**
	 * The playlist the episode belongs to. onStart takes it from Podcast28117_PlaylistManager, and
	 * audioConnection may swap it for the service's own copy when that copy is the same playlist.
	 */
	private Playlist playlist;
	/**
	 * -1 means no episode is selected. showTrack sets it only when the index names an existing
	 * item, and onCreate restores it from the "Track" entry in the saved state.
	 */
	private int trackIndex = -1;
	/**
	 * Static, so its value is shared by all instances. It must be true for the download items to
	 * appear in the context menu and in onPrepareOptionsMenu.
	 */
	private static boolean downloadsAllowed;
	/**
	 * Decides in onCreateOptionsMenu whether the Share item is pinned to the toolbar or removed
	 * from the menu.
	 */
	private boolean downloadEnabled = false;
	private Podcast28117_Episode.AudioCacheServiceReceiver cacheReceiver;
	/**
	 * The four options-menu items are captured in onCreateOptionsMenu and stay null until the menu
	 * exists, so every method that uses them checks for null first.
	 */
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// Fields for audio service
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set in audioConnection.onServiceConnected and cleared in onServiceDisconnected and onStop.
	 * Any code may therefore find it null.
	 */
	private AudioService audioService;
	/**
	 * audioBound means the connection arrived. audioBindRequested is set before bindService is
	 * called, so a second onStart or startAudioIntent does not bind twice. onStop unbinds when
	 * either flag is set, because a binding that was requested but has not yet connected must
	 * still be released.
	 */
	private boolean audioBound;
	private boolean audioBindRequested;
	private Podcast28117_Episode.AudioServiceReceiver audioReceiver;
	/**
	 * Cleared in onStop. getSeekBar, resetProgress and refreshSeekBar look it up again, and
	 * progressUpdater stops rescheduling itself while it is null.
	 */
	private SeekBar seekBar;

	// Fields for file downloader service
	private Podcast28117_Episode.FileDownloaderReceiver downloaderReceiver;

	// Fields for cache service
	private boolean cacheBound;
	/**
	 * Works like audioBindRequested, but for the cache service binding.
	 */
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;

	// Handler for UI updates
	private final Handler handler = new Handler();

	/**
	 * -1 until onCreate looks up the theme resource id. showTrack uses it to build the analytics
	 * category name.
	 */
	int themeSwatch = -1;
	/**
	 * Starting tint for the controls. applyThemeColor replaces it with the toolbar theme's text
	 * colour, or with the accent colour passed to onToolbarSwatchReady.
	 */
	private int accentColor = 0xdfffffff;

	// Blinking display
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
	{
		// Runs on each tick of the BlinkTimer. It sets the visibility from the current flag and
		// then inverts the flag, so consecutive runs alternate between visible and invisible.
		public final void run()
		{
			// Skips the toggle until setCurrentTime has found the view, so the timer can start
			// before the layout is looked up.
			if (currentTimeText != null)
			{
				if (blinking)
					currentTimeText.setVisibility(View.VISIBLE);
				else
					currentTimeText.setVisibility(View.INVISIBLE);

				blinking = !blinking;
			}
		}
	});

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast28117_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Reachability of the parent is decided entirely by the shared static checker.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Polls the audio service once per second while it plays. It stops rescheduling when playback
	 * pauses or stops, or when seekBar has been cleared by onStop. refreshSeekBar and the seek
	 * path start it.
	 */
	private java.lang.Runnable progressUpdater = new java.lang.Runnable()
	{
		public final void run()
		{
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				// Set and display seek bar position
				boolean currentFile = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
				{
					if (currentFile)
					{
						int progress = audioService.getPosition();
						// A position of zero or below shows "0:00" and a bar at the start, the
						// same as a fresh track.
						if (progress > 0)
						{
							seekBar.setProgress(progress);
							setCurrentTime(TimeFormatter.formatMillis(progress));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}

				// A paused service gets one final position update but no further polls. The next
				// poll cycle begins when refreshSeekBar runs during Playing.
				if (audioService.isPlaying())
				{
					// Schedule another update
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Starts playback with playerType, which onStart reads from the podcast preferences each time
	 * the screen starts.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		public final void onClick(View v)
		{
			startPlayback(playerType);
			String title = getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener
	{
		public final void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Handles the AudioService broadcasts that onStart registers. Each branch checks that the
	 * broadcast concerns this screen's playlist, track or URI before it changes the views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();

			// A state change counts for this screen only when it comes from player type 2, the
			// playlist's current index equals trackIndex and the broadcast item matches the
			// playlist's current item. Any other state change resets the bar and buttons here.
			if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATE");
				int playerType = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.CURRENT_ITEM");

				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
				{
					// state must be the exact name of a PlaybackState constant, because
					// Enum.valueOf accepts nothing else.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					{
						updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

						CacheItem.CacheState status;

						// While playing, the cache's own status wins over PLAYING unless the cache
						// reports NONE or is unbound; see resolveCacheState.
						if (playbackState == AudioService.PlaybackState.Playing)
						{
							refreshSeekBar();
							stopTimeBlink();
							status = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
						}
						else if (playbackState == AudioService.PlaybackState.Paused)
						{
							// Pausing starts the blinking time and always shows PAUSED, whatever
							// the cache says.
							startTimeBlink();
							status = CacheItem.CacheState.PAUSED;
						}
						else if (playbackState == AudioService.PlaybackState.Stopped)
						{
							// Stopping zeroes the bar and text, then shows the cache status,
							// falling back to STOPPED. showStatusState turns STOPPED into an empty
							// status line.
							resetProgress();
							stopTimeBlink();
							status = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
						}
						else if (playbackState == AudioService.PlaybackState.Preparing)
						{
							// Preparing shows "buffering" only for a remote item that is not yet
							// in the cache. It returns before showStatusState and
							// updateGoToTrackItem, so any other status text stays as it was.
							stopTimeBlink();
							if (playlist != null)
							{
								AudioItem item = playlist.getItem(trackIndex);
								if (item != null)
								{
									if (item.isRemote())
									{
										if (cacheService == null || !cacheService.isCached(item.uri))
										{
											setStatusMessage(getString(R.string.buffering));
										}
									}
								}
							}
							return;
						}
						else
						{
							return;
						}
						showStatusState(status);
					}

					// Only a Playing state can change which track is current, so only then is the
					// "go to current track" menu item recomputed.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
					{
						updateGoToTrackItem();
					}
				}
				else
				{
					// A broadcast for another player type or another track still clears this
					// screen's progress and buttons. A saved position shown from the cache is then
					// replaced by "0:00".
					resetProgress();
					updatePlayPauseButtons(false);
					stopTimeBlink();
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED".equals(action))
			{
				// The file extra is compared with this episode's URI. An empty or missing value
				// never matches, see isCurrentFile.
				String currentFile = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILE");
				if (isCurrentFile(currentFile))
				{
					int seekPosition = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_POSITION", 0);

					// Update seek bar
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}

					// Tell AudioCacheService to update progress
					if (cacheService != null)
					{
						// Stores the position with the cache service, so restoreProgress and
						// refreshSeekBar can show it later and getSeekPosition can resume from it.
						cacheService.setProgress(currentFile, seekPosition);
					}
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED".equals(action))
			{
				// When the service moves to another track, the screen follows it through
				// showTrack. A broadcast naming the track already shown is ignored.
				int index = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", -1);
				if (index != trackIndex)
				{
					// New track
					showTrack(index);
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR".equals(action))
			{
				// An error is shown only while the audio service is bound, and it always uses the
				// generic ERROR label.
				if (audioService != null)
				{
					CacheItem.CacheState status = CacheItem.CacheState.ERROR;
					showStatusState(status);
				}
			}
		}
	}

	/**
	 * Handles AudioCacheService broadcasts. Every branch except LOADED ignores broadcasts whose
	 * URI differs from getCurrentUri().
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED".equals(action))
			{
				// Cache service is loaded
				String fileName = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");
				// Reacts only to the two cache files that onStart and cacheConnection load, the
				// shared file and this podcast's file.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast28117_cache.dat")))
				{
					// Update menu status
					updateMenuItems();
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// A finished or already-present download hides the byte progress bar, refreshes
				// the menu and shows DOWNLOADED. It then records DOWNLOADED in the cache, adding
				// the live position when this track is the one loaded in the audio service.
				String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						hideDownloadProgress();
						updateMenuItems();
						showStatusState(CacheItem.CacheState.DOWNLOADED);

						// Update cache service with progress
						if (cacheService != null && playlist != null)
						{
							// -1 stands for "service not on this track"; then only the DOWNLOADED
							// status is stored and the saved position is left alone.
							int position = -1;
							// isCurrentPlaying also guarantees that audioService is non-null, so
							// the getPosition call below cannot be reached without a service.
							if (isCurrentPlaying())
							{
								position = audioService.getPosition();
							}
							if (position != -1)
							{
								cacheService.setProgressWithStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
							}
							else
							{
								// Do not know progress
								cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED".equals(action))
			{
				// Shows a "deleted" message and a toast at once. After 4500 ms it replaces the
				// message with the live playback state or, failing that, the cache's status, and
				// refreshes the menu. For example, a deletion while paused shows the deleted text
				// for 4.5 s and then PAUSED.
				String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						// Show status
						setStatusMessage(context.getString(R.string.status_deleted));

						if (handler != null)
						{
							handler.postDelayed(new Runnable()
							{
								public void run()
								{
									// The delayed task checks the services when it runs, not when
									// it was posted, because either service may have disconnected
									// in the meantime.
									if (audioService != null)
									{
										if (audioService.isPlaying())
										{
											showStatusState(CacheItem.CacheState.PLAYING);
										}
										else if (audioService.isPaused())
										{
											showStatusState(CacheItem.CacheState.PAUSED);
										}
										else if (cacheService != null)
										{
											showStatusState(cacheService.getStatus(getCurrentUri()));
										}
									}
									else
									{
										if (cacheService != null)
										{
											showStatusState(cacheService.getStatus(getCurrentUri()));
										}
									}
									// Runs after the delay as well, so the Delete item disappears
									// only when the status text changes back.
									updateMenuItems();
								}
							}, 4500);
						}

						// Display Toast
						Toast.makeText(Podcast28117_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						// The cache service cancelled the download: shows CANCELLED and refreshes
						// the download menu items.
						showStatusState(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						// A non-empty message extra is formatted into the error_message string.
						// Otherwise the generic ERROR label is shown.
						String message = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0)
						{
							setStatusMessage(context.getString(R.string.error_message, message));
						}
						else
						{
							showStatusState(CacheItem.CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Cache item status change
				String file = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILE");
				if (file != null && file.length() > 0)
				{
					if (file.equals(getCurrentUri()))
					{
						String statusName = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATUS");
						if (statusName != null)
						{
							// The STATUS extra must be the exact name of a CacheState constant,
							// because valueOf accepts nothing else.
							CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
							showStatusState(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the byte-level download broadcasts. It updates the status text and the download
	 * progress bar for this episode's URI only.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						long progress = intent.getLongExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TOTAL_BYTES", 0);

						// When the total size is known, the text reads "x of y" and the bar is
						// filled. The two values pass through TimeFormatter.toProgressUnits so
						// that the long byte counts fit the int values a ProgressBar takes. With
						// an unknown total (0), only the downloaded amount is shown and the bar is
						// left as it was.
						if (totalBytes > 0)
						{
							String progressMessage = TimeFormatter.formatProgress(
								context,
								progress,
								totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)
							);
							setStatusMessage(progressMessage);
							setDownloadProgress(TimeFormatter.toProgressUnits(progress), TimeFormatter.toProgressUnits(totalBytes));
						}
						else
						{
							String progressMessage = TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(progressMessage);
						}

						updateMenuItems();
					}
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						showStatusState(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						String message = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0)
						{
							setStatusMessage(context.getString(R.string.error_message, message));
						}
						else
						{
							showStatusState(CacheItem.CacheState.ERROR);
						}
						// An error ends the download, so the progress bar is hidden whichever
						// message is shown.
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Built on a long press of the play button, the pause button or the button strip, which
	 * onCreate registers. Item ids 11 to 19 must match the cases in onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
		{
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Without the cache service or a playlist, only the header is set, because every item
		// below depends on them.
		if (cacheService == null || playlist == null)
		{
			return;
		}

		AudioItem item = playlist.getItem(trackIndex);
		// This branch handles a remote item that is not cached yet; it offers download, cancel,
		// stream, pause and stop.
		if (item != null && item.isRemote() && !cacheService.isCached(getCurrentUri()))
		{
			if (downloadsAllowed && isDownloadable(getCurrentUri()))
			{
				addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentUri()))
			{
				addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
			}

			boolean canStream = false;

			String currentUri = getCurrentUri();
			if (cacheService != null)
			{
				CacheItem.CacheState status = cacheService.getStatus(currentUri);
				// Streaming is offered only when the cache reports none of STREAMING, DOWNLOADING,
				// DOWNLOADED, PLAYING or PAUSED. For example, a QUEUED item can still be streamed.
				if (status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && ((status != CacheItem.CacheState.PLAYING) && (status != CacheItem.CacheState.PAUSED)))
				{
					canStream = true;
				}
			}

			if (canStream)
			{
				addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
			}

			// Pause and Stop appear only when the service holds this exact track. Pause needs it
			// to be playing; Stop accepts playing or paused.
			if (isCurrentPlaying() && audioService.isPlaying())
			{
				addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
			}

			if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
			{
				addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		else
		{
			// With no service, isCurrentPlaying is false and the condition short-circuits, so Play
			// is always added.
			if (audioService == null)
			{
				// No audio service yet
				if (!isCurrentPlaying() || !audioService.isPlaying())
				{
					addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
				}

			}
			else
			{
				// Has audio service
				if (!isCurrentPlaying() || !audioService.isPlaying())
				{
					addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
				}

				if (isCurrentPlaying() && audioService.isPlaying())
				{
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}

		// Allow to rewind
		if (seekBar != null && seekBar.getProgress() > 0)
		{
			addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
		}

		// Delete is offered whenever the cache holds the file, whichever branch ran above.
		if (cacheService.isCached(getCurrentUri()))
		{
			addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Adds the item only when its id is not already in the menu. This keeps the id unique if the
	 * same id is requested again.
	 */
	private static void addMenuItemIfAbsent(android.view.ContextMenu menu, int itemId, int textResource)
	{
		// Add the item only if the menu does not already contain it
		if (menu.findItem(itemId) == null)
		{
			menu.add(0, itemId, 0, textResource);
		}
	}

	/**
	 * Dispatches the context-menu ids added in onCreateContextMenu. Each action uses a direct call
	 * on a bound service, or an intent when the service is not bound; cancel has no intent
	 * fallback.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		switch (item.getItemId())
		{
			// Id 15 plays using the preferred player type, which may lead to streaming, cached
			// playback or a download in startPlayback.
			case 15:
				// Play from local disk if possible, otherwise play default mode
				startPlayback(playerType);
				String title = getActivityTitleForAnalytics();
				return true;
			// Id 14 forces STREAM, so an uncached remote item is streamed instead of downloaded.
			case 14:
				// Start playback with stream mode
				startPlayback(PlayerType.STREAM);
				title = getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause if current is playing
				if (isCurrentPlaying())
				{
					pausePlayback();
				}
				return true;
			// Id 17 stops playback. It needs only the same playlist in the service, not the same
			// track, and the stop is sent as an intent to AudioService.
			case 17:
				// Stop if playlist is playing
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			// Id 18 rewinds whatever track the service has loaded from this playlist and clears
			// that track's saved progress. The bar here is zeroed only when that track is the one
			// shown.
			case 18:
				// Rewind
				if (isPlaylistPlaying())
				{
					// AudioService: Change seek position

					audioService.seekTo(0);
					// AudioCacheService: Update progress
					if (cacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
						{
							cacheService.setProgress(audioItem.uri, 0);
						}
					}

					// Update the UI
					if (getSeekBar() != null && isCurrentPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case 19:
				// Delete
				if (cacheService != null)
				{
					// Use direct call
					cacheService.deleteFile(getCurrentUri());
				}
				else
				{
					// Use asynchronous call (Intent)
					Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			// Id 11 downloads and then plays. The pending intent that later starts playback takes
			// a fresh request code from RequestCodes.next(), so separate downloads do not share
			// one PendingIntent.
			case 11:
				// Download and play when downloaded has completed
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						int notificationId = RequestCodes.next();
						PendingIntent autoPlayIntent = Podcast28117.createPlayPendingIntent(
							this,
							playlist,
							trackIndex,
							currentItem.title,
							notificationId
						);

						// Download now
						if (cacheService != null)
						{
							// Use direct call
							cacheService.startDownload(getCurrentUri(), false, true, autoPlayIntent);
						}
						else
						{
							// Use asynchronous call (Intent)
							Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentUri());
							intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", true);
							intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
						}
						getActivityTitleForAnalytics();
					}
				}
				return true;
			// Id 12 downloads without autoplay. The intent fallback carries AUTOPLAY false and no
			// pending intent.
			case 12:
				// Download only
				if (cacheService != null)
				{
					// Use direct call
					cacheService.downloadFile(getCurrentUri(), false);
				}
				else
				{
					// Use asynchronous call (Intent)
					Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			// Id 13 cancels only when the cache service is bound. With no binding the selection is
			// consumed and nothing happens.
			case 13:
				// Cancel download
				if (cacheService != null)
				{
					// Use direct call
					cacheService.cancelDownload(getCurrentUri());
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Broadcast manager (used for local broadcast messages)
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast28117_activity_title);
		// Swaps the episode_controls layout into the stub. View.NO_ID lets the inflated root keep
		// the id from its own layout. If inflation yields nothing, the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Each control is wired only if the layout contains it. Registering it for a context menu
		// gives it the long-press menu built in onCreateContextMenu.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		if (themeSwatch == -1)
		{
			themeSwatch = ResourceLookup.getId(this, "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28117");
		}

		// Restores the selected track across recreation. onStart later redraws it with showTrack
		// once a playlist is available.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null)
			{
				if (trackIndex != -1)
				{
					showTrack(trackIndex);
				}
			}
		}


		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast28117_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

		// Requests a banner for the content ad container; onDelayedAdLoad repeats the same
		// request.
		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adContainer);

		// Set volume controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyThemeColor to take the colour from the toolbar theme, since no swatch
		// colour is known yet.
		applyThemeColor(-1);
	}

	/**
	 * A colour of -1 means: read the toolbar theme's text colour, and keep the previous
	 * accentColor if the theme attribute resolves to 0. Any other value is used as given. SRC_IN
	 * keeps each icon's shape but paints it fully in the tint.
	 */
	private void applyThemeColor(int color)
	{
		// Color the menu strip
		if (color == -1)
		{
			int sourceStyle = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (sourceStyle != 0)
			{
				accentColor = ThemeUtils.getTextColor(this, sourceStyle);
			}
		}
		else
		{
			accentColor = color;
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView currentText = (TextView)findViewById(R.id.time_current);
		if (currentText != null)
		{
			currentText.setTextColor(accentColor);
		}
		TextView statusTextView = (TextView)findViewById(R.id.status_text);
		if (statusTextView != null)
		{
			statusTextView.setTextColor(accentColor);
		}
		TextView totalText = (TextView)findViewById(R.id.time_total);
		if (totalText != null)
		{
			totalText.setTextColor(accentColor);
		}

		TextView titleView = (TextView)findViewById(R.id.track_text);
		if (titleView != null)
		{
			titleView.setTextColor(accentColor);
		}

		TextView dateView = (TextView)findViewById(R.id.date_text);
		if (dateView != null)
		{
			dateView.setTextColor(accentColor);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Stores the menu items so that onPrepareOptionsMenu, updateMenuItems and
		// updateGoToTrackItem can change their visibility later.
		goToTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Share button
		if (downloadEnabled)
		{
			android.view.MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// Remove the Share option
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Mirrors the context-menu actions for the toolbar menu, and adds go-to-current-track, share
	 * and preferences.
	 */
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
			// Jumps to the playlist's current index. -1 means nothing is current and shows a
			// toast, and a missing playlist shows a different toast.
			case R.id.goto_current_track:
				if (playlist != null)
				{
					int index = playlist.getCurrentIndex();
					if (index != -1)
					{
						showTrack(index);
					}
					else
					{
						// Show no current track
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					// Show no playlist
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				return true;
			case R.id.rewind:
				if (isPlaylistPlaying())
				{
					// AudioService: Change seek position
					audioService.seekTo(0);

					// AudioCacheService: Update progress
					if (cacheService != null && playlist != null)
					{
						AudioItem item2 = playlist.getCurrentItem();
						if (item2 != null)
						{
							cacheService.setProgress(item2.uri, 0);
						}
					}

					// Update the UI
					if (getSeekBar() != null && isCurrentPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.download:
				if (cacheService != null)
				{
					// Use direct call
					cacheService.downloadFile(getCurrentUri(), false);
				}
				else
				{
					// Use asynchronous call (Intent)
					Intent intent2 = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent2.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentUri());
					intent2.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
					startService(intent2);
				}
				return true;
			case R.id.cancel_download:
				if (cacheService != null)
				{
					// Use direct call
					cacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case R.id.delete:
				if (cacheService != null)
				{
					// Use direct call
					cacheService.deleteFile(getCurrentUri());
				}
				else
				{
					// Use asynchronous call (Intent)
					Intent intent2 = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent2.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentUri());
					startService(intent2);
				}
				return true;
			case R.id.stop:
				if (isPlaylistPlaying())
				{
					Intent intent2 = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent2);
				}
				return true;
			// The share text falls back to the activity title without a playlist. Otherwise it
			// becomes "title (artist, album, date) uri", leaving out empty fields. For example,
			// with artist "A", no album and a date that parses, it is "Ep (A, <short date>) uri".
			// With an unparsable date it is "Ep (A) uri".
			case R.id.share:
				String shareString = getTitle().toString();
				if (playlist != null)
				{
					String itemTitle = "";
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						itemTitle = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String pubDate = audioItem.date;
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasPubDate = (pubDate != null && pubDate.length() > 0);

						// A date that cannot be parsed still opens the bracket. An item with only
						// such a date gives "Ep () uri".
						if (hasArtist || hasAlbum || hasPubDate)
						{
							itemTitle += " (";
							if (hasArtist)
							{
								itemTitle += artist;
								if (hasAlbum)
								{
									itemTitle += ", " + album;
								}
								if (hasPubDate)
								{
									Date date = DateParser.parse(pubDate);
									if (date != null)
									{
										itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasAlbum)
							{
								itemTitle += album;
								if (hasPubDate)
								{
									Date date = DateParser.parse(pubDate);
									if (date != null)
									{
										itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasPubDate)
							{
								Date date = DateParser.parse(pubDate);
								if (date != null)
								{
									itemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							itemTitle += ")";
						}

						itemTitle += " ";
						itemTitle += audioItem.uri;
					}
					shareString = itemTitle;
				}
				// Sends plain text wrapped in the listening_to string to any app that accepts
				// ACTION_SEND.
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareString));

				startActivity(intent);
				return true;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * True whenever the bound service holds this same playlist, whether or not it is playing and
	 * whatever track it is on.
	 */
	private boolean isPlaylistPlaying()
	{
		boolean playing = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		return playing;
	}

	/**
	 * Adds to isPlaylistPlaying the rule that the service's track index equals the one on screen.
	 * Callers use it as "the service has this episode loaded".
	 */
	private boolean isCurrentPlaying()
	{
		boolean playing = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
		return playing;
	}

	/**
	 * The go-to item is shown when the service has this playlist and the playlist's current index
	 * is set and differs from the episode on screen. Download, cancel and delete follow the cache
	 * status, and all three stay hidden without downloadsAllowed, the cache service or a playlist.
	 */
	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu)
	{
		if (goToTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				boolean isCurrentFile = (currentIndex == trackIndex);
				goToTrackItem.setVisible(samePlaylist && (currentIndex != -1 && !isCurrentFile));
			}
			else
			{
				goToTrackItem.setVisible(false);
			}
		}

		if (downloadsAllowed && cacheService != null && playlist != null)
		{
			String currentUri = getCurrentUri();

			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = false;
			if (item != null)
			{
				isDownloadable = item.isRemote() && !cacheService.isCached(currentUri);
			}

			if (downloadItem != null)
			{
				downloadItem.setVisible(isDownloadable && isDownloadable(currentUri));
			}

			if (cancelDownloadItem != null)
			{
				// Cancel counts both QUEUED and DOWNLOADING here, while updateMenuItems counts
				// only DOWNLOADING.
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentUri));
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(getCurrentUri()));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A primary colour of -1 leaves the control and header backgrounds alone. The accent colour is
	 * always passed on, and -1 there again means the toolbar theme's colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
			if (header != null)
			{
				header.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(accentColor);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adContainer);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * The cache is saved first, while cacheService is still set. Unbinding then clears both
	 * service fields, and the receivers are removed so that no broadcast reaches views after the
	 * stop.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Save cache
		AudioCacheService.startSaveCache(this, cacheService);

		// Stop blinking; onServiceConnected starts it again for a paused track
		stopTimeBlink();

		// Unbinds when the binding was only requested too, because bindService was already called.
		// The flags are reset so that onStart binds again.
		if (audioBound || audioBindRequested)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		// Unregister for broadcasts
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cleared so that the next status or seek update looks the views up again after the screen
		// restarts.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved under the same key that onCreate reads.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * Picks the playlist and track, reads the preferred player type and binds both services. The
	 * receivers are registered last, so broadcasts reach an activity whose fields are already set.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Connect to services
		if (playlist == null)
		{
			playlist = Podcast28117_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			// Prefers the restored trackIndex. On the first start it falls back to the TRACK_INDEX
			// extra of the launching intent.
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
					{
						showTrack(index);
					}
				}
			}
		}

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to audio service
		if (!audioBound && !audioBindRequested)
		{
			audioBindRequested = true;
			Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.START", null, getApplicationContext(), AudioService.class);
			// The bind intent carries player type 2, the same value this screen sends with every
			// play intent and checks in STATE_CHANGED broadcasts.
			intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, android.content.Context.BIND_AUTO_CREATE);
		}

		// Bind to cache service
		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			// The service is started before it is bound, so it keeps running after onStop unbinds
			// it.
			Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null)
		{
			// Load the shared cache and the podcast cache
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast28117_cache.dat");
		}

		// Register for broadcasts from local service
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR");

			// Every filter adds CATEGORY_DEFAULT, so only broadcasts that fit this filter,
			// category included, are delivered.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Podcast28117_Episode.AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Register for file downloader service broadcasts
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new Podcast28117_Episode.FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		// Register for audio cache service
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Podcast28117_Episode.AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// Refresh seek bar
		refreshSeekBar();

	}

	/**
	 * Pulls the service's state directly, unlike AudioServiceReceiver, which is told of changes.
	 * If the service holds another track, it shows the play button without blinking. The Stopped
	 * case also restores the saved position after zeroing, so a stopped track shows where it left
	 * off.
	 */
	private void refreshPlaybackState()
	{
		if (audioService != null)
		{
			if (!isCurrentPlaying())
			{
				updatePlayPauseButtons(false);
				stopTimeBlink();
				return;
			}
			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);

			// Refresh UI based on current playback state
			AudioService.PlaybackState playbackState = audioService.getPlaybackState();
			if (playbackState == AudioService.PlaybackState.Playing)
			{
				refreshSeekBar();
				stopTimeBlink();
				showStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
			}
			else if (playbackState == AudioService.PlaybackState.Paused)
			{
				startTimeBlink();
				showStatusState(CacheItem.CacheState.PAUSED);
			}
			else if (playbackState == AudioService.PlaybackState.Stopped)
			{
				resetProgress();
				restoreProgress(getCurrentUri());
				stopTimeBlink();
				showStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
			}
			else if (playbackState == AudioService.PlaybackState.Preparing)
			{
				stopTimeBlink();
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						if (item.isRemote())
						{
							if (cacheService == null || !cacheService.isCached(item.uri))
							{
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Zeroes the bar, looking it up if needed, and shows "0:00" even when no bar exists.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Takes the position from the audio service when that service has this exact track prepared.
	 * Otherwise it takes the cache's saved progress. Either way it installs the seek listener and
	 * sets the buttons.
	 */
	private void refreshSeekBar()
	{
		// Always refresh seekBar reference, as new layouts could've been initialized
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean isPlayingPlaylist = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean isPlayingSameFile = (isPlayingPlaylist && audioService.currentTrackIndex == trackIndex);

			// If the audio is playing, try to get the state from the AudioService...
			if (audioService != null && audioService.isPrepared() && isPlayingSameFile)
			{
				// Duration and position are both in milliseconds, so the bar's range matches what
				// getPosition returns.
				seekBar.setMax(audioService.getDuration());

				int progress = audioService.getPosition();
				if (progress > 0)
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int total = audioService.getDuration();
				if (total > 0)
				{
					setTotalTime(TimeFormatter.formatMillis(total));
				}
				else
				{
					setTotalTime("0:00");
				}

				// Only a playing service starts the once-a-second progressUpdater; a paused one
				// keeps its last position.
				if (audioService.isPlaying())
				{
					// Schedule progress updater
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				// ...otherwise try to get the state from the AudioCacheService
				AudioItem item = null;
				if (playlist != null)
				{
					item = playlist.getItem(trackIndex);
				}

				if (cacheService != null && item != null)
				{
					int progress = cacheService.getProgress(item.uri);
					if (progress > 0)
					{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			// Set seek bar change listener for the current track
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						// Only seek if it's the current file
						boolean isPlayingPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
						boolean isPlayingSameFile = (isPlayingPlaylist && audioService.currentTrackIndex == trackIndex);
						if (isPlayingPlaylist && isPlayingSameFile)
						{
							// AudioService: Change seek position
							audioService.seekTo(progress);
						}

						// Update the UI
						setCurrentTime(TimeFormatter.formatMillis(progress));

						// AudioCacheService: Update progress
						if (cacheService != null)
						{
							cacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			// Play shows as pause only when the service is playing this very track.
			boolean playing = (audioService.isPlaying() && isPlayingSameFile);
			updatePlayPauseButtons(playing);
		}
	}

	/**
	 * Connection for AudioService. It reconciles the screen's playlist with the one the service
	 * already holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder's reference may yield null, so the binding counts only when a service
			// object comes back.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

			if (audioService != null)
			{
				audioBound = true;

				refreshSeekBar();

				if (playlist != null)
				{
					// Add or update playlist in the service
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service with an empty playlist takes this screen's playlist. A different
					// playlist is replaced only when it is not Preparing, Playing or Paused, so
					// playback started elsewhere is not interrupted. A service holding the same
					// playlist hands its copy back to this screen.
					if (servicePlaylist == null || servicePlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					else
					{
						// Service already has a playlist:
						// use it if it is the same, otherwise replace it only when nothing is being played
						if (!playlist.isSamePlaylist(servicePlaylist))
						{
							AudioService.PlaybackState playbackState = servicePlaylist.playbackState;
							if (playbackState != AudioService.PlaybackState.Preparing && playbackState != AudioService.PlaybackState.Playing && playbackState != AudioService.PlaybackState.Paused)
							{
								// Service is not playing, so go ahead and set the playlist
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
						else
						{
							playlist = servicePlaylist;
						}
					}

					// Rebuilds the options menu now that the service's playlist is known.
					supportInvalidateOptionsMenu();

					// Resumes the blinking time when the service is paused on the item this screen
					// shows, since onStop stopped the blink.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
					{
						AudioItem item = playlist.getCurrentItem();
						if (item != null)
						{
							if (item.isSameAs(audioService.getCurrentItem()))
							{
								// Start blinking the time indicator
								startTimeBlink();
							}
						}
					}
				}
				else
				{
					// Playlist is not supplied -- get it from AudioService
					Playlist servicePlaylist = audioService.getPlaylist();
					// With no playlist of its own, the screen adopts the service's playlist only
					// for player type 2 and when the playlist was created by this activity class.
					// The match is on the full class name, or on the simple name contained in this
					// class's name.
					if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
					{
						String playlistType1 = getClass().getName();
						String playlistType2 = servicePlaylist.activityClassName;
						if (playlistType1.equals(playlistType2) || playlistType1.contains(servicePlaylist.activitySimpleName))
						{
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * Connection for AudioCacheService. It loads the shared cache file and merges this podcast's
	 * file, then shows the stored status of the selected episode.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();

			// Set before the null check, so onStop unbinds even if the binder returned no service.
			cacheBound = true;

			if (cacheService != null)
			{
				// Load the shared cache and the podcast cache
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadAndMerge("Podcast28117_cache.dat");

				if (playlist != null)
				{
					int trackIndex = Podcast28117_Episode.this.trackIndex;
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						// Update status for this item
						updateStatusFor(item.uri);

						// Restore progress display, only if audio service unable to provide it
						if (audioService == null || (!playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex))
						{
							restoreProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Shows the cache's saved position only when it is above zero. Zero or no cache service leaves
	 * the bar and text unchanged.
	 */
	private void restoreProgress(String uri)
	{
		if (cacheService != null)
		{
			int progress = cacheService.getProgress(uri);
			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}

	private void startTimeBlink()
	{
		if (timeBlinker != null)
		{
			timeBlinker.start();
		}
	}

	/**
	 * Shows the time text again after stopping, because the blink may have stopped while the text
	 * was hidden. Does nothing until currentTimeText has been looked up.
	 */
	private void stopTimeBlink()
	{
		if (timeBlinker != null && currentTimeText != null)
		{
			timeBlinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Exactly one of the two buttons is visible at a time. The strip's click listener is swapped
	 * so that a tap does the opposite of the current state.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(playing ? pauseListener : playListener);
		}
		if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Plays local or asset items directly, and cached remote items from the cache. An uncached
	 * remote item is streamed when the player type is STREAM, or downloaded when it is
	 * downloadable. Each play intent carries the bar position as SEEK_TO and also stores it in the
	 * cache.
	 */
	private void startPlayback(PlayerType localPlayerType)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(trackIndex))
			{
				// Make sure the AudioService has latest playlist
				if (audioService != null)
				{
					// The playlist is pushed to the service before the intent, so TRACK_INDEX
					// indexes this playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				AudioItem item = playlist.getItem(trackIndex);
				if (item != null)
				{
					if (item.isLocalFile() || item.isAsset())
					{
						// Can use local storage
						Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);

						// Playback resumes from the bar's position, which may be a saved cache
						// position or a drag made while stopped.
						int seekTo = getSeekPosition();
						intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekTo);

						// Make sure AudioCacheService also has latest file position
						if (cacheService != null)
						{
							cacheService.setProgress(item.uri, seekTo);
						}

						showStatusState(CacheItem.CacheState.PLAYING);
						startAudioIntent(intent);
					}
					else if (!item.isLiveStream() && item.isRemote())
					{
						if (cacheService != null)
						{
							if (cacheService.isCached(item.uri))
							{
								// Play from cache
								Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);

								int seekTo = getSeekPosition();
								intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekTo);

								// Now, make sure AudioCacheService also has latest file position
								cacheService.setProgress(item.uri, seekTo);

								CacheItem.CacheState status;
								// Shows STREAMING when the service is already streaming this file,
								// and PLAYING otherwise.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
								{
									status = CacheItem.CacheState.STREAMING;
								}
								else
								{
									status = CacheItem.CacheState.PLAYING;
								}

								showStatusState(status);
								startAudioIntent(intent);
							}
							else
							{
								// This is not cached
								if (localPlayerType == PlayerType.STREAM)
								{
									// Can stream
									Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
									intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);

									int seekTo = getSeekPosition();
									intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekTo);

									// Make sure AudioCacheService also has latest file position
									cacheService.setProgress(item.uri, seekTo);

									CacheItem.CacheState status;
									// Shows PLAYING when the service is already playing this file
									// from the cache, and STREAMING otherwise.
									if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
									{
										status = CacheItem.CacheState.PLAYING;
									}
									else
									{
										status = CacheItem.CacheState.STREAMING;
									}

									showStatusState(status);
									startAudioIntent(intent);
								}
								else if (isDownloadable(item.uri))
								{
									String fromUri = item.uri;
									if ((fromUri != null) && (fromUri.length() > 0))
									{
										// The download runs only when external storage can be
										// written, and the current bar position is stored first. A
										// false return from downloadFile shows a toast.
										if (StorageUtils.isExternalStorageWritable())
										{
											// Initiate download
											cacheService.setProgress(item.uri, getSeekPosition());
											if (!cacheService.downloadFile(fromUri, true))
											{
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										}
										else
										{
											// Show a Toast
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
						else
						{
							// Unable to access cache service
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Starting the service keeps it alive beyond the binding. When it is already bound,
	 * refreshSeekBar picks up the new state at once; otherwise the new connection calls
	 * refreshSeekBar itself.
	 */
	private void startAudioIntent(Intent intent)
	{
		// Start the service
		startService(intent);

		if (!audioBound)
		{
			// Bind to local service
			audioBindRequested = true;
			bindService(intent, audioConnection, android.content.Context.BIND_AUTO_CREATE);
		}
		else
		{
			// Refresh local data
			refreshSeekBar();
		}
	}

	/**
	 * Returns 0 when there is no seek bar, so playback starts from the beginning.
	 */
	private int getSeekPosition()
	{
		int seekTo = 0;
		if (getSeekBar() != null)
		{
			seekTo = seekBar.getProgress();
		}
		return seekTo;
	}

	/**
	 * Pauses only when the service holds this exact track. The PAUSED status goes to the cache
	 * before the pause intent, so a reopened screen shows the paused state.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
			{
				// Update AudioCacheService with the paused state
				if (cacheService != null)
				{
					cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
				}

				// Ask the audio service to pause the media
				Intent intent2 = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent2);
			}
		}
	}

	/**
	 * Requires a non-empty URI, so when no episode is selected and getCurrentUri returns "",
	 * nothing counts as current.
	 */
	private boolean isCurrentFile(String uri)
	{
		boolean isCurrent = (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
		return isCurrent;
	}

	/**
	 * Returns the cache's status, using defaultStatus when the cache reports NONE or is not bound.
	 * For example, a cached item reporting DOWNLOADED keeps DOWNLOADED while playing, and an
	 * unknown item shows PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(String currentUri, CacheItem.CacheState defaultStatus)
	{
		CacheItem.CacheState status = null;
		if (cacheService != null)
		{
			status = cacheService.getStatus(currentUri);
		}
		else
		{
			status = CacheItem.CacheState.NONE;
		}

		if (status == CacheItem.CacheState.NONE)
		{
			status = defaultStatus;
		}

		return status;
	}

	/**
	 * Returns "" without a playlist or when trackIndex names no item. The receivers skip empty
	 * URIs, so broadcasts are then ignored.
	 */
	private String getCurrentUri()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * STOPPED and READY clear the status line, and every other state shows its own label.
	 */
	private void showStatusState(CacheItem.CacheState status)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private void setStatusMessage(String message)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(message);
		}
	}

	private void updateStatusFor(String fileName)
	{
		if (cacheService != null)
		{
			CacheItem.CacheState status2 = cacheService.getStatus(fileName);
			showStatusState(status2);
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * The bar is visible only while position < maxValue. For example, 500 of 1000 shows it and
	 * 1000 of 1000 hides it.
	 */
	private void setDownloadProgress(int position, int maxValue)
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setMax(maxValue);
			downloadProgress.setProgress(position);
			downloadProgress.setVisibility(position < maxValue ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False when the cache service is not bound. Otherwise true unless the item is QUEUED,
	 * DOWNLOADING, DOWNLOADED or PLAYING.
	 */
	private boolean isDownloadable(String uri)
	{
		if (cacheService == null)
		{
			return false;
		}

		CacheItem.CacheState status = cacheService.getStatus(uri);
		return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Counts only DOWNLOADING, so a QUEUED item returns false here while isQueuedOrDownloading
	 * returns true. updateMenuItems uses this one for the cancel item.
	 */
	private boolean isDownloading(String uri)
	{
		if (cacheService == null)
		{
			return false;
		}

		CacheItem.CacheState status = cacheService.getStatus(uri);
		return status == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String uri)
	{
		if (cacheService == null)
		{
			return false;
		}

		CacheItem.CacheState status = cacheService.getStatus(uri);
		return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Recomputes the visibility of the download, cancel and delete items. The menu is rebuilt only
	 * when a visibility actually changed, so frequent progress broadcasts do not rebuild it each
	 * time.
	 */
	private void updateMenuItems()
	{
		boolean invalidateMenu = false;

		// Without the cache service or a playlist, all three items are hidden.
		if (cacheService == null || playlist == null)
		{
			// disable

			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				invalidateMenu = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				invalidateMenu = true;
			}

			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				invalidateMenu = true;
			}

			if (invalidateMenu)
			{
				supportInvalidateOptionsMenu();
			}

			return;
		}

		String currentUri = getCurrentUri();
		AudioItem currentItem = playlist.getItem(trackIndex);
		boolean isDownloadable = false;

		if (currentItem != null)
		{
			isDownloadable = currentItem.isRemote() && !cacheService.isCached(currentUri);
		}

		if (downloadItem != null)
		{
			boolean prevVisible = downloadItem.isVisible();
			boolean currentVisible = (isDownloadable && isDownloadable(currentUri));

			if (prevVisible != currentVisible)
			{
				downloadItem.setVisible(currentVisible);
				invalidateMenu = true;
			}
		}

		if (cancelDownloadItem != null)
		{
			boolean prevVisible = cancelDownloadItem.isVisible();
			boolean currentVisible = (isDownloadable && isDownloading(currentUri));

			if (prevVisible != currentVisible)
			{
				cancelDownloadItem.setVisible(currentVisible);
				invalidateMenu = true;
			}
		}

		if (deleteItem != null)
		{
			boolean prevVisible = deleteItem.isVisible();
			boolean currentVisible = (currentItem != null && currentItem.isRemote() && cacheService.isCached(getCurrentUri()));

			if (prevVisible != currentVisible)
			{
				deleteItem.setVisible(currentVisible);
				invalidateMenu = true;
			}
		}

		if (invalidateMenu)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Compares with the playlist's current index, not the service's track index.
	 */
	private boolean isCurrentTrack()
	{
		boolean isCurrentTrack = (playlist != null && playlist.getCurrentIndex() == trackIndex);
		return isCurrentTrack;
	}

	/**
	 * An index with no item leaves everything, trackIndex included, untouched. Otherwise it fills
	 * the text views and refreshes status, progress, menu items and playback state for the new
	 * track.
	 */
	private void showTrack(int index)
	{
		if (playlist != null)
		{
			// Get the track at the given index
			AudioItem item = playlist.getItem(index);

			// Make sure we stay within bounds
			if (item != null)
			{
				trackIndex = index;
				String headingText = item.title;
				String detailText = item.description;
				String artistText = "";
				String timeText = "";
				if (item.date != null && item.date.length() > 0)
				{
					Date pubDate = DateParser.parse(item.date);
					Date currentDate = new Date();
					if (pubDate != null)
					{
						// Formats a parseable date as time relative to now, with one-minute (60000
						// ms) resolution.
						timeText = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), currentDate.getTime(), 60000, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						// A date that cannot be parsed is shown exactly as stored.
						timeText = item.date;
					}
				}

				// Set title
				TextView headingView = (TextView)findViewById(R.id.title_text);
				if (headingView != null)
				{
					headingView.setText(headingText);
				}

				TextView trackView = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null)
				{
					// Shows a one-based position. For example, trackIndex 0 in a playlist of 5
					// passes 1 and 5 to the x_of_y string.
					String x_of_y = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackView != null)
					{
						trackView.setText(x_of_y);
						trackView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackView != null)
					{
						trackView.setVisibility(View.GONE);
					}
				}


				// Set 'published' date text
				TextView dateView = (TextView)findViewById(R.id.date_text);
				if (timeText != null && timeText.length() > 0)
				{
					if (dateView != null)
					{
						dateView.setText(timeText);
						dateView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateView != null)
					{
						dateView.setVisibility(View.GONE);
					}
				}

				// Set description
				TextView descriptionView = (TextView)findViewById(R.id.description_text);
				if (descriptionView != null)
				{
					if (detailText == null)
					{
						detailText = getString(R.string.no_description);
					}
					descriptionView.setText(detailText);
				}

				// Set artist
				TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)findViewById(R.id.artist_text);

				if (artistText.length() > 0)
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null)
					{
						artistTextView.setText(artistText);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}

				// Shows the cache status first. refreshPlaybackState below overrides it when the
				// service holds this track.
				updateStatusFor(item.uri);

				// Hide the download progress indicator if not downloading
				CacheItem.CacheState status = getCacheStatus(item.uri);
				if (status != CacheItem.CacheState.DOWNLOADING)
				{
					hideDownloadProgress();
				}

				// Display saved progress
				restoreProgress(item.uri);

				// The item duration is in seconds. The bar's range is in milliseconds to match
				// service positions, so 90 s gives a maximum of 90000.
				if (item.duration > 0)
				{
					// Set duration, if available
					setTotalTime(TimeFormatter.formatSeconds(item.duration));

					if (getSeekBar() != null)
					{
						// Also set max for seek bar
						seekBar.setMax(item.duration * 1000);
					}
				}

				// Show the "Go to current track" on menu if applicable
				updateGoToTrackItem();

				updateMenuItems();

				// Update progress or stopped state
				refreshPlaybackState();

				String screenName = getActivityTitleForAnalytics();
				String category = "Podcast (" + ResourceLookup.getName(this, themeSwatch) + ")";
			}
		}
	}

	/**
	 * Returns NONE while the cache service is not bound.
	 */
	private CacheItem.CacheState getCacheStatus(String item)
	{
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (cacheService != null)
		{
			status = cacheService.getStatus(item);
		}
		return status;
	}

	/**
	 * The item is shown when the service holds this playlist, a track is selected and the
	 * playlist's current index is another track. The menu is rebuilt only when the visibility
	 * changes.
	 */
	private void updateGoToTrackItem()
	{
		// Show the "Go to current track" on menu if applicable
		if (goToTrackItem != null)
		{
			boolean prevShown = goToTrackItem.isVisible();
			boolean canShow = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());

			if (prevShown != canShow)
			{
				goToTrackItem.setVisible(canShow);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String text)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(text);
		}
	}

	/**
	 * Looks the bar up only when the field is null, unlike refreshSeekBar, which always looks it
	 * up again.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(text);
		}
	}
}
