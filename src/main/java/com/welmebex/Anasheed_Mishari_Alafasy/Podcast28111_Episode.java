/*
 * Shows one podcast episode from a playlist and controls its playback and download through two
 * bound services, an audio player service and an audio cache service. onStart binds both services
 * and registers three local broadcast receivers. onStop saves the cache, unbinds and unregisters,
 * so the service references are usable only between the connection callbacks and onStop. The
 * episode shown comes from saved state, from the intent's TRACK_INDEX extra or from the service's
 * own playlist. showTrack fills the views and then refreshes the status text, seek bar and menus.
 * Button clicks, context menu items and options menu items go either to playTrack or to
 * start-service intents, and the receivers keep the status text, seek bar, download bar and menu
 * items in step as the services report changes.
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

public class Podcast28111_Episode extends AndromoActivity
{
	// Activity members
	private final Handler handler;
	
	// Podcast episode
	int podcastId;
	/**
	 * Playlist that trackIndex points into. When it matches the audio service's playlist it is
	 * replaced by the service's instance, so both share one current index and state.
	 */
	private Playlist playlist;
	/**
	 * Index of the shown episode in playlist, or -1 before any track is shown. It is saved under
	 * "Track" so a recreated activity reopens the same episode.
	 */
	private int trackIndex;
	/**
	 * When false, onCreateOptionsMenu removes the share item. The constructor starts it as false.
	 */
	private boolean showShare;

	/**
	 * Tint for the play and pause icons and for the time, status, track and date texts.
	 * applyThemeColor overwrites it, or keeps it when the theme gives no color.
	 */
	private int themeColor;
	/**
	 * Background for the controls bar and the episode header, taken from the toolbar swatch when
	 * one exists.
	 */
	private int toolbarColor;
	/**
	 * Obtained in onCreate. onStart and onStop rely on it to register and unregister all three
	 * receivers.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	// Menu items
	private MenuItem goToCurrentTrackItem, downloadItem, cancelDownloadItem, deleteItem;
	
	// Views
	private SeekBar seekBar;
	/**
	 * View references looked up lazily on first use. statusText is set back to null in onStop, so
	 * it is found again after a restart.
	 */
	private TextView timeCurrent, timeTotal, statusText;
	/**
	 * Download bar, shown only while the shown file is downloading with a known total size.
	 */
	private ProgressBar downloadProgress;
	/**
	 * Exactly one of these is visible: pause while this track plays, play otherwise.
	 */
	private ImageButton playButton, pauseButton;
	/**
	 * Container around the buttons. Its click listener is swapped between play and pause to match
	 * the visible button.
	 */
	private View buttonsView;
	/**
	 * Flipped by the blinker on each tick to show or hide the current time.
	 */
	private boolean blinkState;

	// state
	private boolean audioServiceConnected;
	/**
	 * Set only by audioConnection and cleared on disconnect or in onStop, so any code reading it
	 * must handle null.
	 */
	private AudioService audioService;
	/**
	 * Set before bindService is called so that onStart does not bind again while a connection is
	 * still pending. onStop also unbinds in that pending state.
	 */
	private boolean audioBindRequested;
	/**
	 * Non-null only while registered. onStop clears it so the next onStart registers a fresh
	 * receiver.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * Mode used by the play button and context item 15. It starts as STREAM and is replaced from
	 * the podcast preferences on each onStart.
	 */
	private PlayerType playerType;

	/**
	 * Mirrors audioServiceConnected, for the cache service.
	 */
	private boolean cacheServiceConnected;
	/**
	 * Source of per-file cache state and saved play positions. When it is null, every cache query
	 * in this class falls back to NONE or false.
	 */
	private AudioCacheService cacheService;
	/**
	 * Pending-bind flag for the cache service, with the same role as audioBindRequested.
	 */
	private boolean cacheBindRequested;
	/**
	 * Receives AudioCache broadcasts between onStart and onStop.
	 */
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Receives FileDownloader progress, cancel and error broadcasts between onStart and onStop.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Static gate for the download and download-and-play context items and for the download,
	 * cancel and delete options in onPrepareOptionsMenu.
	 */
	private static boolean downloadsEnabled = false;

	/**
	 * Field initializers here set the "nothing loaded yet" state. The handler is created on the
	 * thread that constructs the activity, so its posted runnables run on that thread's looper.
	 */
	public Podcast28111_Episode()
	{
		podcastId = -1;
		trackIndex = -1;
		showShare = false;
		handler = new Handler();
		themeColor = 0xdfffffff;
		playerType = PlayerType.STREAM;
	}
	
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// -1 means no swatch color exists. Backgrounds are then left alone, but text and icon
		// colors are still applied.
		if (color != -1)
		{
			toolbarColor = color;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}

			LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
			
			if (header != null)
			{
				header.setBackgroundColor(toolbarColor);
			}
		}

		// A textColor of -1 makes applyThemeColor resolve the color from the toolbar theme
		// instead.
		applyThemeColor(textColor);
	}

	@Override
	protected void setContentView()
	{
		// The layout must be set before any findViewById call made by onCreate and the view
		// helpers.
		setContentView(R.layout.audio_episode_main);
	}

	// Returns the seek bar if valid, or null otherwise.

	private SeekBar getSeekBar()
	{
		// Looked up only once per start. onStop resets the field, so the lookup runs again after
		// the activity returns.
		if (seekBar == null)
		{
			seekBar = (SeekBar)(findViewById(R.id.seekbar));
		}
		
		return seekBar;
	}
	
	// Maps a cache state of NONE to the specified default state.

	private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState defaultState)
	{
		// Without a bound cache service, the state is treated as NONE.
		CacheItem.CacheState cacheState = cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheState.NONE;
		// Only NONE is replaced. For example, DOWNLOADED passes through unchanged, while NONE with
		// a PLAYING default becomes PLAYING.
		return cacheState != CacheItem.CacheState.NONE ? cacheState : defaultState;
	}

	private void applyThemeColor(int themeColor)
	{
		// -1 asks for the text color of the toolbar theme attribute.
		if (themeColor == -1)
		{
			int    resource = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			// Assigns both the parameter and the field. When the attribute cannot be resolved
			// (resource 0), the field keeps its previous color.
			if (resource != 0) themeColor = this.themeColor = ThemeUtils.getTextColor(this, resource);
		}
		else
		{
			// Any other value is taken as the tint as it is.
			this.themeColor = themeColor;
		}

		// SRC_IN keeps each icon's shape and replaces its pixels with the tint. Views absent from
		// the layout are skipped.
		ImageView play_image = (ImageView)findViewById(R.id.play);
		if (play_image != null) play_image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pause_image = (ImageView)findViewById(R.id.pause);
		if (pause_image != null) pause_image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		
		TextView time_current = (TextView)findViewById(R.id.time_current);
		if (time_current != null) time_current.setTextColor(this.themeColor);
		
		TextView status_text = (TextView)findViewById(R.id.status_text);
		if (status_text != null) status_text.setTextColor(this.themeColor);
		
		TextView time_total = (TextView)findViewById(R.id.time_total);
		if (time_total != null) time_total.setTextColor(this.themeColor);
		
		TextView track_text = (TextView)findViewById(R.id.track_text);
		if (track_text != null) track_text.setTextColor(this.themeColor);
		
		TextView date_text = (TextView)findViewById(R.id.date_text);
		if (date_text != null) date_text.setTextColor(this.themeColor);
	}
	
	// Starts the audio service with the intent, and binds to it if not yet bound.

	private void startAudioService(Intent intent)
	{
		// The service is started as well as bound, so playback keeps running after onStop unbinds.
		startService(intent);

		// If the audio service is not yet bound, bind to it.  After
		// binding, onServiceConnected will be called which will invoke
		// updateSeekBar.

		if (audioServiceConnected == false)
		{
			// The flag is marked before binding so a later onStart does not issue a second bind
			// while this one is pending.
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			// Update the seek bar now
	
			updateSeekBar();
		}
	}

	// Adds the menu item unless it is already present.

	private static void addMenuItem(ContextMenu menu, int id, int title)
	{
		// Make sure this option is not already in the menu

		if (menu.findItem(id) == null)
		{
			// No group and no order, so items appear in the order they are added.
			menu.add(Menu.NONE, id, Menu.NONE, title);
		}
	}

	// Shows the label of the cache state, or nothing for the stopped and ready states.

	private void updateStatusText(CacheItem.CacheState cacheState)
	{
		// Lazy lookup, repeated after onStop clears the reference.
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			// STOPPED and READY clear the text. Every other state shows its own label, for example
			// the label of DOWNLOADING while a download runs.
			statusText.setText(cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY ? "" : cacheState.getLabel(this));
		}
	}

	// Plays the specified track.

	private void playTrack(PlayerType playerType)
	{
		// The parameter shadows the field, so callers choose the mode: the stream context item
		// forces STREAM and the play button passes the preference. Nothing happens without a
		// playlist or with an index out of its range.
		if (playlist == null || playlist.isValidIndex(trackIndex) == false) return;  // play requires a playlist and a valid track

		// The service gets this playlist before any PLAY intent, so the track index in that intent
		// refers to this playlist.
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		
		// A null item stops here with no playback and no message.
		AudioItem item = playlist.getItem(trackIndex);
		
		if (item != null)
		{
			// Local and asset items always go straight to the audio service, without checking the
			// cache.
			if (item.isLocalFile() || item.isAsset())
			{
				// PLAY carries the track index, the player type and a seek position in
				// milliseconds.
				Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
				
				// Playback resumes where the seek bar points. The same position is stored in the
				// cache so it can be restored for this file later.
				int position = getSeekProgress();
				intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", position);
				// Local and asset files may start even without a bound cache service, so the
				// progress write is guarded here.
				if (cacheService != null) cacheService.setProgress(item.uri, position);
				// Status is shown at once, before the service reports its state.
				updateStatusText(CacheItem.CacheState.PLAYING);
				startAudioService(intent);
			}
			else if (item.isLiveStream() == false && item.isRemote())
			{
				// Remote, non-live items need the cache service to decide between cached playback,
				// streaming and download, so without it only a toast is shown.
				if (cacheService == null)
				{
					// Nothing is played in this case.
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
				else if (cacheService.isCached(item.uri))
				{
					// Downloaded file

					Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);

					int position = getSeekProgress();
					intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", position);
					cacheService.setProgress(item.uri, position);
					// A cached file still shows STREAMING if the service is already streaming this
					// same item. Otherwise it shows PLAYING.
					updateStatusText(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
					startAudioService(intent);
				}
				else if (playerType == PlayerType.STREAM)
				{
					// Stream without downloading
					
					Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);

					int position = getSeekProgress();
					intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", position);
					cacheService.setProgress(item.uri, position);
					// The reverse of the cached case: STREAMING unless the service is already
					// playing this same item from the cache.
					updateStatusText(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
					startAudioService(intent);
				}
				else if (canDownload(item.uri))
				{
					// The non-stream mode downloads the file instead of playing it. If the file is
					// already queued, downloading, downloaded or playing, nothing happens.
					String fileUrl = item.uri;
					
					// An item with an empty or null uri is ignored.
					if (fileUrl == null || fileUrl.length() == 0) return;
					
					// Downloads need writable external storage. Otherwise a toast explains why
					// nothing started.
					if (StorageUtils.isExternalStorageWritable())
					{
						// The current bar position is saved first, so later playback of the
						// downloaded file can start from it.
						cacheService.setProgress(item.uri, getSeekProgress());
						// A false return only produces a toast; the download is not retried.
						if (cacheService.downloadFile(fileUrl, true) == false)
						{
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	// Returns true if the file can be downloaded, or false otherwise.

	private boolean canDownload(String fileUrl)
	{
		// Without the cache service, no download is offered.
		if (cacheService == null) return false;
		
		CacheItem.CacheState cacheState = cacheService.getStatus(fileUrl);

		// Allowed for states such as NONE, CANCELLED or ERROR. Refused while queued, downloading,
		// downloaded or playing.
		return cacheState != CacheItem.CacheState.QUEUED &&
			cacheState != CacheItem.CacheState.DOWNLOADING &&
			cacheState != CacheItem.CacheState.DOWNLOADED &&
			cacheState != CacheItem.CacheState.PLAYING;
	}
	
	// Displays the specified track.

	private void showTrack(int trackIndex)
	{
		// A missing playlist or item leaves the screen and trackIndex unchanged.
		if (playlist == null) return;
		
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) return;
		
		// trackIndex changes only once the item is known to exist, so every later lookup in this
		// method reads the same item.
		this.trackIndex = trackIndex;

		String title = item.title;
		String description = item.description;
		String date = "";
		
		// An empty or null date leaves date empty, which hides the date view further down.
		if (item.date != null && item.date.length() > 0)
		{
			// A parsable date is shown relative to now with minute resolution and abbreviated
			// units and months.
			Date parsed = DateParser.parse(item.date);
			Date now = new Date();
			
			if (parsed != null)
			{
				date = DateUtils.getRelativeTimeSpanString(parsed.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
				// An unparsable date string is shown exactly as given.
				date = item.date;
			}
		}
		
		// Title, track text
		
		TextView title_text = (TextView)findViewById(R.id.title_text);
		if (title_text != null) title_text.setText(title);
		
		TextView track_text = (TextView)findViewById(R.id.track_text);
		
		if (this.trackIndex != -1 && playlist != null)
		{
			// Shown one-based: trackIndex 2 in a playlist of 10 gives the arguments 3 and 10 for
			// the x_of_y string.
			String text = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			
			if (track_text != null)
			{
				track_text.setText(text);
				track_text.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (track_text != null)
			{
				track_text.setVisibility(View.GONE);
			}
		}
	
		// Date

		TextView date_text = (TextView)findViewById(R.id.date_text);
		
		if (date != null && date.length() > 0)
		{
			if (date_text != null)
			{
				date_text.setText(date);
				date_text.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (date_text != null)
			{
				date_text.setVisibility(View.GONE);
			}
		}
		
		// Description
		
		TextView description_text = (TextView)findViewById(R.id.description_text);

		if (description_text != null)
		{
			// A null description is replaced by the no_description string.
			description_text.setText(description != null ? description : getString(R.string.no_description));
		}
		
		// Artist
		
		TextView  artist_heading = (TextView)findViewById(R.id.artist_heading);
		View      artist_line    = findViewById(R.id.artist_line);
		TextView  artist_text    = (TextView)findViewById(R.id.artist_text);

		String artist = "";
		
		if (artist.length() > 0)
		{
			if (artist_heading != null) artist_heading.setVisibility(View.VISIBLE);
			if (artist_line    != null) artist_line.setVisibility(View.VISIBLE);
			
			if (artist_text != null)
			{
				artist_text.setText(artist);
				artist_text.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// With an empty artist, the heading, divider and text are all removed from the layout.
			if (artist_heading != null) artist_heading.setVisibility(View.GONE);
			if (artist_line    != null) artist_line.setVisibility(View.GONE);
			if (artist_text    != null) artist_text.setVisibility(View.GONE);
		}
		
		// Update UI based on this file's status

		updateCacheStatus(item.uri);

		// Hides a download bar left over from another track unless this file is downloading now.
		if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
		{
			hideDownloadProgress();
		}
		
		// Puts the bar and time at this file's saved position when it is greater than 0.
		restoreSeekProgress(item.uri);
		
		// Duration is in seconds and the bar works in milliseconds, so 95 seconds gives a max of
		// 95000. A duration of 0 keeps the previous max.
		if (item.duration > 0)
		{
			this.setTotalTime(TimeFormatter.formatSeconds(item.duration));
			
			if (getSeekBar() != null)
			{
				seekBar.setMax(item.duration * 1000);
			}
		}
		
		// The menus are refreshed before syncing playback, so menu visibility reflects the new
		// trackIndex.
		updateGotoCurrentTrackItem();

		updateDownloadMenuItems();
		
		// Runs last so the live service state takes precedence over the cached status and saved
		// position set above.
		syncPlaybackState();
		
		String activityTitle = getActivityTitleForAnalytics();
		String message = "Podcast (" + ResourceLookup.getName(this, podcastId) + ")";
	}

	// True if this is the same playlist as the current audio service, or false otherwise

	private boolean isPlaylistActive()
	{
		// True when the service holds this same playlist, whichever track it is on.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// True if the specified file is downloading, or false otherwise.

	private boolean isDownloading(String fileUrl)
	{
		// Queued files do not count. isQueuedOrDownloading covers both.
		return cacheService == null ? false : cacheService.getStatus(fileUrl) == CacheItem.CacheState.DOWNLOADING;
	}
	
	// True if we are at the current file in this playlist, or false otherwise

	private boolean isAtCurrentTrack()
	{
		// Compares the playlist's own current index, which the service moves when the playlist
		// instance is shared.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	/**
	 * True for QUEUED or DOWNLOADING. False without a cache service.
	 */
	private boolean isQueuedOrDownloading(String fileUrl)
	{
		if (cacheService == null) return false;
		
		CacheItem.CacheState status = cacheService.getStatus(fileUrl);
		// Used by the cancel-download context item and the cancel option in onPrepareOptionsMenu.
		return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
	}
	
	private boolean isCurrentTrackActive()
	{
		// Requires the same playlist and the service's track index to equal the shown track.
		boolean result = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
		return result;
	}
	
	private boolean isCurrentItem(String fileUrl)
	{
		// Null or empty input never matches. Otherwise it is compared with the shown track's uri.
		return fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl());
	}
	
	private CacheItem.CacheState getCacheState(String fileUrl)
	{
		// NONE stands in for every file while the cache service is unbound.
		return cacheService != null ? cacheService.getStatus(fileUrl) : CacheItem.CacheState.NONE;
	}
	
	private void pausePlayback()
	{
		// Pauses only when the service is on this exact track, so tapping pause on another episode
		// does nothing.
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
		{
			if (cacheService != null)
			{
				// Paused status is recorded in the cache before the PAUSE request is sent.
				cacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
			}
			
			// Sent as a start-service intent, so it works whether or not the binding is complete.
			startService(new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}
	
	private int getSeekProgress()
	{
		// Position in milliseconds, or 0 when the bar is not in the layout.
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}
	
	private void showStatusMessage(String message)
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
	
	private String getCurrentFileUrl()
	{
		// Returns the shown track's uri, not the uri of the playlist's current item.
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) return item.uri;
		}
		
		// An empty string when there is no playlist or no item at trackIndex.
		return "";
	}

	private void updateCacheStatus(String fileUrl)
	{
		if (cacheService != null)
		{
			// Without a cache service, the status text is left as it is.
			CacheItem.CacheState status = cacheService.getStatus(fileUrl);
			updateStatusText(status);
		}
	}
	
	private void hideDownloadProgress()
	{
		// Lazy lookup, shared with the download progress handler.
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	private void restoreSeekProgress(String fileUrl)
	{
		if (cacheService != null)
		{
			// Saved positions are in milliseconds. 0 or less leaves the bar untouched.
			int seekProgress = cacheService.getProgress(fileUrl);
			if (seekProgress > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(seekProgress);
				String current = TimeFormatter.formatMillis(seekProgress);
				setCurrentTime(current);
			}
		}
	}
	
	private void updateGotoCurrentTrackItem()
	{
		// Before the options menu is created the item is null, and onPrepareOptionsMenu sets it
		// when the menu is built.
		if (goToCurrentTrackItem != null)
		{
			// This menu option is only shown if this playlist is active and we are at a different track than the current one

			boolean goToMenuVisible = goToCurrentTrackItem.isVisible();
			// Visible only when the service holds this playlist, a track is shown, and the
			// playlist's current track is a different one.
			boolean goToMenuEnabled = audioService != null && trackIndex != -1 && isPlaylistActive() && isAtCurrentTrack() == false;
			
			// The menu is invalidated only on a change, which avoids rebuilding it on every call.
			if (goToMenuVisible != goToMenuEnabled)
			{
				goToCurrentTrackItem.setVisible(goToMenuEnabled);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	private void setTotalTime(String value)
	{
		if (timeTotal == null)
		{
			timeTotal = (TextView)findViewById(R.id.time_total);
		}

		if (timeTotal != null)
		{
			timeTotal.setText(value);
		}
	}
	
	private void updateDownloadMenuItems()
	{
		// Both the cache service and the playlist are needed to judge the file. Otherwise all
		// three items are hidden below.
		if (cacheService != null && playlist != null)
		{
			String fileUrl = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			
			boolean performInvalidate = false;
			// Downloadable means a remote item not yet in the cache.
			boolean isDownloadable = item != null && item.isRemote() && cacheService.isCached(fileUrl) == false;
			
			if (downloadItem != null)
			{
				// This menu option should only be enabled if the file is not already cached or currently downloading
				
				boolean menuVisible = downloadItem.isVisible();
				// Download is offered only when canDownload also allows it, so a file that is
				// queued or playing gets no download item.
				boolean menuEnabled = isDownloadable && canDownload(fileUrl);
				
				if (menuVisible != menuEnabled)
				{
					downloadItem.setVisible(menuEnabled);
					performInvalidate = true;
				}
			}
			
			if (cancelDownloadItem != null)
			{
				// This menu option should only be enabled if the file is downloading

				boolean menuVisible = cancelDownloadItem.isVisible();
				// Cancel is offered only while DOWNLOADING; queued files are not included here.
				boolean menuEnabled = isDownloadable && isDownloading(fileUrl);
				
				if (menuVisible != menuEnabled)
				{
					cancelDownloadItem.setVisible(menuEnabled);
					performInvalidate = true;
				}
			}
			
			if (deleteItem != null)
			{
				boolean menuVisible = deleteItem.isVisible();
				// Delete is offered only for a remote item whose file is already cached.
				boolean menuEnabled = item != null && item.isRemote() && cacheService.isCached(getCurrentFileUrl());
				
				if (menuVisible != menuEnabled)
				{
					deleteItem.setVisible(menuEnabled);
					performInvalidate = true;
				}
			}

			// One invalidate covers any number of changed items.
			if (performInvalidate)
			{
				supportInvalidateOptionsMenu();
			}
		}
		else
		{
			// Hides any visible download item without judging the file.
			boolean performInvalidate = false;
			
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				performInvalidate = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				performInvalidate = true;
			}
			
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				performInvalidate = true;
			}

			if (performInvalidate)
			{
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	private void setCurrentTime(String value)
	{
		// Lazy lookup, kept until the activity is destroyed.
		if (timeCurrent == null)
		{
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrent != null)
		{
			timeCurrent.setText(value);
		}
	}

	// Refreshes the play/pause buttons, seek bar and status text from the current state of the audio service.

	private void syncPlaybackState()
	{
		// Nothing changes until the audio service is bound.
		if (audioService != null)
		{
			// If the service is idle or on another track, this screen shows play and a blinking
			// time, and leaves the status text as it is.
			if (!isCurrentTrackActive())
			{
				setPlayPauseVisibility(false);
				startTimeBlink();
				return;
			}
			// Pause is shown only while the service reports playing.
			setPlayPauseVisibility(audioService.isPlaying());
			
			AudioService.PlaybackState playbackState = audioService.getPlaybackState();
	
			// Each state sets the blink and the status text. Playing and Stopped keep a cache
			// state such as DOWNLOADED instead of the generic label.
			if (playbackState == AudioService.PlaybackState.Playing)
			{
				updateSeekBar();
				startTimeBlink();
				updateStatusText(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
			}
			else if (playbackState == AudioService.PlaybackState.Paused)
			{
				// A paused track shows a steady time.
				stopTimeBlink();
				updateStatusText(CacheItem.CacheState.PAUSED);
			}
			else if (playbackState == AudioService.PlaybackState.Stopped)
			{
				// After a stop, the bar first goes to 0 and then to the file's saved position if
				// that is greater than 0.
				resetSeekBar();
				restoreSeekProgress(getCurrentFileUrl());
				startTimeBlink();
				updateStatusText(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
			}
			else if (playbackState == AudioService.PlaybackState.Preparing)
			{
				startTimeBlink();
				
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					
					if (item != null)
					{
						// Buffering is reported only for remote files not in the cache. Local and
						// cached files prepare without a message.
						if (item.isRemote() && (cacheService == null || cacheService.isCached(item.uri) == false))
						{
							showStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}
	
	// Resets the seek bar and current time to the start.
	
	private void resetSeekBar()
	{
		// Used on stop, and on state broadcasts for other tracks.
		if (getSeekBar() != null)
		{
			seekBar.setProgress(0);
		}

		// The text is reset even when the layout has no seek bar.
		setCurrentTime("0:00");
	}
	
	// Updates the seek bar so it displays the current play position of the audio service.

	private void updateSeekBar()
	{
		// A fresh lookup on each call also refreshes the cached field that other methods read.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		// With no bar or no bound service nothing is updated, including the listener and the
		// buttons.
		if (seekBar == null || audioService == null) return;
		
		// Live positions are shown only when the service is on this playlist and this track.
		boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

		// An unprepared player has no reliable duration, so the saved position is shown instead.
		if (audioService.isPrepared() && isCurrentTrack)
		{
			// Both the max and the positions are in milliseconds here.
			seekBar.setMax(audioService.getDuration());
			int position = audioService.getPosition();
			
			// Zero or negative positions show 0:00.
			if (position > 0)
			{
				seekBar.setProgress(position);
				String timeString = TimeFormatter.formatMillis(position);
				setCurrentTime(timeString);
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			
			int duration = audioService.getDuration();
			setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
			
			// Starts the once-a-second refresh loop only while audio is playing. progressUpdater
			// reschedules itself after that.
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			// When not on this track, the bar shows the file's saved position from the cache, or 0
			// when none is stored.
			AudioItem currentItem = this.playlist == null ? null : playlist.getItem(trackIndex);
			
			if (cacheService != null && currentItem != null)
			{
				int position = cacheService.getProgress(currentItem.uri);

				if (position > 0)
				{
					seekBar.setProgress(position);
					String timeString = TimeFormatter.formatMillis(position);
					setCurrentTime(timeString);
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			else
			{
				// Without cached data the bar goes to 0 and the time text is left unchanged.
				seekBar.setProgress(0);
			}
		}
		
		// Replaces any earlier listener on each call, so only one listener is ever active.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int position, boolean fromTouch)
			{
				// Programmatic setProgress calls arrive with fromTouch false and are ignored, so
				// service updates never cause a seek back.
				if (fromTouch && audioService != null)
				{
					boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

					if (isCurrentTrack)
					{
						// A drag on another track does not seek the service. It only stores the
						// position, which playTrack later sends as SEEK_TO.
						audioService.seekTo(position);
					}
					
					String timeString = TimeFormatter.formatMillis(position);
					setCurrentTime(timeString);
					
					// The dragged position is saved so it survives track changes and restarts.
					if (cacheService != null)
					{
						cacheService.setProgress(getCurrentFileUrl(), position);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
		});
		
		// Same rule as the live branch: pause is visible only if this track is playing.
		setPlayPauseVisibility(audioService.isPlaying() && isCurrentTrack);
	}

	private void stopTimeBlink()
	{
		// Stopping leaves the time in whichever visibility the last tick set.
		if (blinker != null) blinker.stop();
	}

	private void startTimeBlink()
	{
		// Does nothing until the time view has been looked up, which setCurrentTime does on first
		// use.
		if (blinker != null && timeCurrent != null)
		{
			blinker.start();
			
			// Forces the time visible at the start so the blink begins from a shown state.
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		// The base class sets the content view, so all view lookups below depend on this call
		// coming first.
		super.onCreate(bundle);
		
		// Needed before onStart registers the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the toolbar title

		setToolbarTitle(R.string.Podcast28111_activity_title);
		
		// Create a reference to the views

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		// The controls are inflated into the stub only when the layout provides it. If inflation
		// yields no view, the stub is hidden.
		if (stub != null)
		{
			// The stub's layout is replaced with the episode controls.
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) stub.setVisibility(View.GONE);
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			// Short taps play. Long presses open the context menu registered on the next line.
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null)
		{
			// The container gets the same context menu, so long-pressing anywhere in it offers the
			// track actions.
			buttonsView = (View)findViewById(R.id.buttons);
		}
		
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		// Initialize the activity
		
		if (podcastId == -1)
		{
			// Resolved by name only once. The constructor's -1 marks it as unresolved.
			podcastId = ResourceLookup.getId(this, "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28111");
		}
		
		if (bundle != null)
		{
			// getInt gives 0 if the key is missing. onSaveInstanceState always writes it.
			trackIndex = bundle.getInt("Track");

			// The track is shown here only if a playlist already exists. onStart shows it
			// otherwise.
			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}

		// With a playlist but no restored track, the intent decides which track to open.
		if (playlist != null && trackIndex == -1)
		{
			// No track was restored, so load the intent values
			
			Intent intent = getIntent();

			if (intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				
				// The playlist is taken from the manager again before showing the intent's track.
				playlist = Podcast28111_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}
		
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// The banner is placed in contentAdLayout. onDelayedAdLoad repeats this.
		AdLoader.loadBanner(this, contentAdLayout);

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 means the tint comes from the toolbar theme until a swatch color arrives.
		applyThemeColor(-1);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Ids 11 to 19 are the ones added in onCreateContextMenu. Other ids go to the base class.
		int actionId = item.getItemId();
		
		switch (actionId)
		{
			case 11:    // download and play
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					
					if (audioItem != null)
					{
						// Start downloading the track and start playback automatically after the download has completed

						int requestCode = RequestCodes.next();
						// A fresh request code per call keeps this PendingIntent from matching an
						// earlier one. It starts playback of this track once the download
						// completes.
						PendingIntent autoPlay = Podcast28111.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

						// A bound service is called directly. Otherwise the same request goes out
						// as a DOWNLOAD intent with the AUTOPLAY extras.
						if (cacheService != null)
						{
							cacheService.startDownload(getCurrentFileUrl(), false, true, autoPlay);
						}
						else
						{
							Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentFileUrl());
							intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", true);
							intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY_INTENT", autoPlay);
							startService(intent);
						}
						
						// Leaves the switch and returns true after the shared tail.
						break;
					}
				}
				
				// Without a playlist or item, the selection is consumed with no effect.
				return true;
			}
			
			case 12:   // download
			{
				if (cacheService != null)
				{
					// Plain download: the false argument here matches the AUTOPLAY false sent on
					// the intent path.
					cacheService.downloadFile(getCurrentFileUrl(), false);
				}
				else
				{
					Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			
			case 13:   // cancel download
			{
				if (cacheService != null)
				{
					// Cancel needs the bound service. Without it the item is consumed silently.
					cacheService.cancelDownload(getCurrentFileUrl());
				}
				
				return true;
			}
						
			case 14:  // stream
			{
				// Streams even when the preferred mode would download first.
				playTrack(PlayerType.STREAM);
				
				break;
			}

			case 15:  // play with the preferred player type
			{
				// Uses the mode read from preferences in onStart.
				playTrack(playerType);
				
				break;
			}

			case 16:  // pause playback
			{
				// pausePlayback repeats the same check, so a stale menu cannot pause another
				// track.
				if (isCurrentTrackActive())
				{
					pausePlayback();
				}
				
				return true;
			}

			case 17:  // stop playback
			{
				if (isPlaylistActive())
				{
					// STOP applies to whatever track the service holds, as long as it is this
					// playlist.
					Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				
				return true;
			}

			case 18:  // rewind
			{
				if (isPlaylistActive())
				{
					// Seeks the service to 0 milliseconds.
					audioService.seekTo(0);

					if (cacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						
						if (audioItem != null)
						{
							// Clears the saved position of the playlist's current item, which is
							// the track the service is on.
							cacheService.setProgress(audioItem.uri, 0);
						}
					}
					
					// The bar is reset only if the shown track is the one that was rewound.
					if (getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				
				return true;
			}

			case 19:  // delete file
			{
				if (cacheService != null)
				{
					// Delete goes through the bound service when possible, or through a DELETE
					// intent to the cache service.
					cacheService.deleteFile(getCurrentFileUrl());
				}
				else
				{
					Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}
				
				return true;
			}

			default:
			{
				// Ids not handled here go to the base activity.
				return super.onContextItemSelected(item);
			}
		}

		getActivityTitleForAnalytics();
		
		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// The base class runs first, so its entries come before the audio ones.
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// A null menu gets nothing added.
		if (menu == null)
		{
			return;
		}
		
		// Create the context menu items

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// Without both the cache service and a playlist, the menu shows only its header.
		if (cacheService != null && playlist != null)
		{
			// Display menu options based on whether the track can still be downloaded
			
			AudioItem item = playlist.getItem(trackIndex);
			
			// Items that cannot or need not be downloaded get only play controls.
			if (item == null || item.isRemote() == false || cacheService.isCached(getCurrentFileUrl()))
			{
				// Non-downloadable or already cached file
				
				if (audioService == null)
				{
					if (isCurrentTrackActive() == false || audioService.isPlaying() == false)
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else
				{
					// Offer play unless this track is the one playing

					if (isCurrentTrackActive() == false || audioService.isPlaying() == false)
					{
						// Play is offered unless this track is the one playing, for example while
						// paused or when another track plays.
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					
					if (isCurrentTrackActive() && audioService.isPlaying())
					{
						// Pause only while this track plays.
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
					{
						// Stop while this track plays or is paused.
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			else
			{
				// For remote, uncached files, download actions depend on downloadsEnabled and the
				// file's cache state.
				if (downloadsEnabled && canDownload(getCurrentFileUrl()))
				{
					// Download-and-play and plain download are always added together.
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
	
				// Cancel covers queued as well as downloading files.
				if (isQueuedOrDownloading(getCurrentFileUrl()))
				{
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				
				String fileUrl = getCurrentFileUrl();
				// The status is re-read so the stream check below uses the file's current state.
				CacheItem.CacheState cacheState = cacheService == null ? CacheItem.CacheState.NONE : cacheService.getStatus(fileUrl);
				// Streaming is offered in states such as NONE, QUEUED, CANCELLED or ERROR, but not
				// while the file is streaming, downloading, downloaded, playing or paused.
				boolean canStream = cacheState != CacheItem.CacheState.STREAMING &&
												cacheState != CacheItem.CacheState.DOWNLOADING &&
												cacheState != CacheItem.CacheState.DOWNLOADED &&
												cacheState != CacheItem.CacheState.PLAYING &&
												cacheState != CacheItem.CacheState.PAUSED;
	
				// Stream uses id 14, which forces STREAM regardless of the preference.
				if (canStream)
				{
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
	
				if (isCurrentTrackActive() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
	
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		
			// Position-independent entries
	
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				// Rewind appears only when the bar sits past 0 ms. It reads the field, which is
				// null after onStop until the next lookup.
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			if (cacheService.isCached(getCurrentFileUrl()))
			{
				// Delete is offered for any cached file, whichever branch ran above.
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// The items must be inflated before they can be looked up.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// Kept so the update helpers can toggle visibility later. A menu without one of these ids
		// leaves that field null.
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When enabled, share is pinned to the action bar with its icon.
		if (showShare)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// Otherwise the share item is removed from the menu.
			menu.removeItem(R.id.share);
		}
		
		// The base class finishes building the menu using the same inflater.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// The same title string that onCreate sets on the toolbar.
		return getString(R.string.Podcast28111_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		// A fixed type label for analytics.
		return "Podcast Episode";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		// True, so the base activity treats this screen as a detail view.
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Checked through the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		// Enables the toolbar whose swatch color arrives in onToolbarSwatchReady.
		return true;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
	
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);
	}

	@Override
	public void onBackPressed()
	{
		// finish is called before the default back handling.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// Stored so later getIntent calls, including the one in onStart, read the new extras.
			setIntent(intent);
			
			// Display the track specified by the new intent
			
			Playlist currentPlaylist = Podcast28111_PlaylistManager.getCurrentPlaylist();
			
			// If the manager has no current playlist, the existing one is kept.
			if (currentPlaylist != null)
			{
				playlist = currentPlaylist;
			}
			
			// -1 means no track was requested, so the screen stays on its current episode.
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			
			if (index != -1)
			{
				showTrack(index);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		int itemId = item.getItemId();
		
		// Each handled case breaks to a shared return of true. Unknown ids go to the base class.
		switch (itemId)
		{
			// Cancel needs the bound service. There is no intent fallback here.
			case R.id.cancel_download:
			{
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFileUrl());
				}
				
				break;
			}
			
			// Same as context item 19.
			case R.id.delete:
			{
				if (cacheService != null)
				{
					cacheService.deleteFile(getCurrentFileUrl());
				}
				else
				{
					intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}
				
				break;
			}
			
			// Same as context item 12: a download without autoplay.
			case R.id.download:
			{
				if (cacheService != null)
				{
					cacheService.downloadFile(getCurrentFileUrl(), false);
				}
				else
				{
					intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
					startService(intent);
				}
				
				break;
			}
	
			// Jumps to the playlist's current track, the one the service moves when the playlist
			// is shared.
			case R.id.goto_current_track:
			{
				int current = -1;
			
				if (playlist != null)
				{
					current = playlist.getCurrentIndex();
				}

				// -1 means the playlist has no current track.
				if (playlist != null && current != -1)
				{
					showTrack(current);
				}
				else
				{
					// The message differs by cause: no playlist at all, or a playlist with no
					// current track.
					Toast.makeText(this, playlist != null ? R.string.no_current_track : R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
	
			case R.id.preferences:
			{
				// Opens the preferences screen. The new mode is read back in the next onStart.
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			}
	
			// Same steps as context item 18.
			case R.id.rewind:
			{
				if (isPlaylistActive())
				{
					audioService.seekTo(0);

					if (cacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						
						if (audioItem != null)
						{
							cacheService.setProgress(audioItem.uri, 0);
						}
					}
					
					if (getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				
				break;
			}

			case R.id.share:
			{
				// The activity title is the text when there is no playlist.
				String shareText = getTitle().toString();
				
				if (playlist != null)
				{
					// With a playlist the text starts empty and stays empty if the item is
					// missing.
					shareText = "";
					AudioItem audioItem = playlist.getItem(trackIndex);
					
					if (audioItem != null)
					{
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;
						boolean parentheses  = false;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum  = album != null && album.length() > 0;
						boolean hasDate   = date != null && date.length() > 0;

						// For title T, artist A, no album and a parsable date D, the result is "T
						// (A, D) uri". For album B without artist it is "T (B, D) uri".
						shareText += title;

						// Parentheses open as soon as any artist, album or date string exists.
						if (hasArtist || hasAlbum || hasDate)
						{
							shareText += " (";
							parentheses = true;
						}
						
						// Artist leads, then album, then a date that parses. An unparsable date is
						// left out.
						if (hasArtist)
						{
							shareText += artist;
							
							if (hasAlbum)
							{
								shareText += ", " + album;
							}
							
							if (hasDate)
							{
								// Dates are formatted with the date shown and all fields
								// abbreviated.
								Date parsed = DateParser.parse(date);
								
								if (parsed != null)
								{
									shareText += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (hasAlbum)
						{
							// Without an artist, the album leads.
							shareText += album;
							
							if (hasDate)
							{
								Date parsed = DateParser.parse(date);

								if (parsed != null)
								{
									shareText += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (hasDate)
						{
							// With only a date, it stands alone inside the parentheses.
							Date parsed = DateParser.parse(date);

							if (parsed != null)
							{
								shareText += DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						
						// The closing parenthesis matches the one opened above.
						if (parentheses)
						{
							shareText += ")";
						}

						// A space then the item's uri is appended.
						shareText += " ";
						shareText += audioItem.uri;
					}
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				// The text is wrapped in the listening_to string and shared as plain text through
				// the system chooser flow of ACTION_SEND.
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
				break;
			}

			case R.id.stop:
			{
				// Same as context item 17.
				if (isPlaylistActive())
				{
					Intent stopIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				
				break;
			}

			default:
			{
				return super.onOptionsItemSelected(item);
			}
		}
		
		// Every handled option reports the event as consumed.
		return true;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Visibility is recomputed from scratch each time the menu is prepared.
		if (goToCurrentTrackItem != null)
		{
			// This menu option is only shown if this playlist is active and there is a current track other than this one

			if (playlist != null && audioService != null)
			{
				// The playlists must match, and the current index must be set and differ from the
				// shown track.
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();
				
				// For example, with the service on track 4 and this screen on track 2, the item is
				// shown and leads to track 4.
				goToCurrentTrackItem.setVisible(isCurrentPlaylist && current != -1 && current != trackIndex);
			}
			else
			{
				goToCurrentTrackItem.setVisible(false);
			}
		}
		
		// Downloads must be enabled and both the cache service and the playlist present. Otherwise
		// all three download items are hidden.
		if (downloadsEnabled && cacheService != null && playlist != null)
		{
			String fileUrl = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			
			// Same rule as in updateDownloadMenuItems: a remote item not yet cached.
			boolean isDownloadable = item != null && item.isRemote() && cacheService.isCached(fileUrl) == false;
			
			if (downloadItem != null)
			{
				downloadItem.setVisible(isDownloadable && canDownload(fileUrl));
			}
			
			if (cancelDownloadItem != null)
			{
				// Here cancel also covers queued files.
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileUrl));
			}
			
			if (deleteItem != null)
			{
				// Delete only for a cached remote item.
				deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(getCurrentFileUrl()));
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
		
		// The base class decides whether the menu is displayed.
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	protected void onRestoreInstanceState(Bundle retore)
	{
		super.onRestoreInstanceState(retore);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle save)
	{
		super.onSaveInstanceState(save);
		
		// Written on every save, so a restore never hits the getInt default.
		save.putInt("Track", trackIndex);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		int index;
		
		// A new activity, or one without a playlist, takes the manager's current playlist.
		if (playlist == null)
		{
			playlist = Podcast28111_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null)
		{
			// A track already shown or restored takes precedence over the intent.
			if (this.trackIndex != -1)
			{
				index = this.trackIndex;
				showTrack(index);
			}
			else
			{
				Intent intent = getIntent();

				if (intent != null)
				{
					// Intents without TRACK_INDEX leave the screen empty until the service
					// connection supplies a track.
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) showTrack(index);
				}
			}
		}

		// Re-read on each start so preference changes made in PodcastPreferences take effect.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// If necessary, bind to the audio service.
		
		if (audioServiceConnected == false && audioBindRequested == false)
		{
			// Marked before binding so a second onStart cannot bind again before the connection
			// arrives.
			audioBindRequested = true;
			
			// Bound with a START intent and player type 2. Unlike the cache service, it is not
			// started here.
			Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
			
			// After binding, onServiceConnected will be called which will invoke updateSeekBar.
			
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Start and bind to the audio cache service

		if (cacheServiceConnected == false && cacheBindRequested == false)
		{
			// The cache service is both started and bound. BIND_IMPORTANT raises its priority
			// while this screen is bound.
			cacheBindRequested = true;
			
			final Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// Cache files are loaded in cacheConnection once the binding completes.
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceConnected && cacheService != null)
		{
			// If already connected, the cache files are reloaded now in the same order as on
			// connect: shared file first, then this podcast's file merged in.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast28111_cache.dat");
		}
		
		// Register the receiver for broadcasts from the audio service

		if (audioReceiver == null)
		{
			// Receivers exist only between onStart and onStop, so each start registers a new one.
			IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) localBroadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (fileDownloaderReceiver == null)
		{
			// Download progress, completion, cancel and error broadcasts for any file. The
			// receiver filters to the shown file.
			IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}

		if (cacheReceiver == null)
		{
			// Cache broadcasts, also filtered to the shown file except LOADED.
			IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}
		
		// Update the state of the play/pause buttons and seek bar to reflect whether or not playback is in progress.
		updateSeekBar();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();

		// Saved before unbinding, while the cache service reference is still set.
		AudioCacheService.startSaveCache(this, cacheService);

		// Also unbinds when the bind is still pending, so the request is not left open.
		if (audioServiceConnected || audioBindRequested)
		{
			// Avoid a ServiceConnection leak by explicitly unbinding from the audio service

			unbindService(audioConnection);

			audioServiceConnected = false;
			audioBindRequested = false;
			// Cleared here because onServiceDisconnected does not run on an explicit unbind.
			audioService = null;
		}
		
		// Same teardown for the cache service.
		if (cacheServiceConnected || cacheBindRequested)
		{
			// Avoid a ServiceConnection leak by explicitly unbinding from the audio cache service

			unbindService(cacheConnection);
			
			cacheServiceConnected = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		
		if (audioReceiver != null)
		{
			// Unregister the receiver
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (fileDownloaderReceiver != null)
		{
			// Unregister the receiver
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (cacheReceiver != null)
		{
			// Unregister the receiver
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Cleared view references are looked up again on the next start.
		statusText = null;
		seekBar = null;
	}
	
	// Refreshes the seek bar every second while playback is running.
	
	private Runnable progressUpdater = new Runnable()
	{
		// Runs on the UI thread through seekBar.postDelayed. It reschedules only while playing, so
		// a pause ends the loop after one last update.
		public void run()
		{
			// The loop ends after onStop, which clears both references.
			if (seekBar == null || audioService == null) return;

			// Paused playback still gets this one position refresh.
			if (audioService.isPlaying() || audioService.isPaused())
			{
				// Positions from another track are not copied onto this bar.
				boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
				
				if (isCurrentTrack)
				{
					int position = audioService.getPosition();
										
					// A position of 0 or less shows 0:00.
					if (position > 0)
					{
						seekBar.setProgress(position);
						String timeString = TimeFormatter.formatMillis(position);
						setCurrentTime(timeString);
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				
				// While playback is in progress, keep ticking

				if (audioService.isPlaying())
				{
					// Next refresh in 1000 ms.
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * true means playback is running: pause becomes visible, play is removed, and the container's
	 * click pauses. false does the reverse.
	 */
	private void setPlayPauseVisibility(boolean pause)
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
			buttonsView = (View)findViewById(R.id.buttons);
		}
		
		// Update the button visibilities based on whether or not a track is playing
		
		if (buttonsView != null)
		{
			// The container's tap action must match the visible button.
			buttonsView.setOnClickListener(pause ? pauseClickListener : playClickListener);
		}

		if (playButton != null)
		{
			// GONE removes the hidden button from the layout so the other takes its place.
			playButton.setVisibility(pause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(pause ? View.VISIBLE : View.GONE);
		}
	}

	// Toggles the visibility of the current time text on each tick to make it blink.
	
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		// BlinkTimer calls this on each tick. The time alternates between VISIBLE and INVISIBLE,
		// and INVISIBLE keeps its layout space.
		public void run()
		{
			if (timeCurrent != null)
			{
				// Nothing happens until the time view has been looked up.
				timeCurrent.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	// This connection is notified once the audio service is bound.

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Only this callback sets audioService and audioServiceConnected to live values.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// After binding to the audio service, call updateSeekBar to display the current playback status.

			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			// If the binder yields no service, the activity stays unconnected and the pending flag
			// stays set until onStop.
			if (audioService == null) return;
			
			// Marked as connected before any UI refresh so the helpers treat the service as bound.
			audioServiceConnected = true;
			// Shows the live position if the service is already on this track, or the saved one
			// otherwise.
			updateSeekBar();
			
			// Reconciles this activity's playlist with the service's.
			if (playlist != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				
				// A null or empty service playlist is simply replaced by this one.
				if (audioPlaylist != null && audioPlaylist.size() != 0)
				{
					// Adopting the service's instance means the current index and playback state
					// seen here are the service's own.
					if (playlist.isSamePlaylist(audioPlaylist))
					{
						// If the audio service already has this activity's playlist loaded, then use it.

						playlist = audioPlaylist;
					}
					else if (audioPlaylist.playbackState == AudioService.PlaybackState.Preparing || audioPlaylist.playbackState == AudioService.PlaybackState.Playing || audioPlaylist.playbackState == AudioService.PlaybackState.Paused)
					{
						// Don't disturb the service while it is busy with another playlist.
					}
					else
					{
						// Service holds a different idle playlist, so replace it

						audioService.setPlaylist(playlist);
						// An idle service with another playlist is switched to this one, and its
						// player type is set to 2.
						audioService.playerType = 2;
					}
				}
				else
				{
					// Service playlist is null or empty, so assign it

					audioService.setPlaylist(playlist);
					// Player type 2 is the same value sent with every PLAY and START intent here.
					audioService.playerType = 2;
				}
				
				// Rebuilds the options menu so go-to-current and the download items reflect the
				// bound service.
				supportInvalidateOptionsMenu();
				
				// If the service is paused on this track, the time stops blinking.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
				{
					AudioItem item = playlist.getCurrentItem();
					
					// The item check confirms the paused item really is the one this playlist
					// marks as current.
					if (item != null && item.isSameAs(audioService.getCurrentItem()))
					{
						stopTimeBlink();
					}
				}
			}
			else
			{
				// The local playlist is not assigned, so take over the audio service's playlist
				// if it belongs to this activity.

				Playlist audioPlaylist = audioService.getPlaylist();
				
				// Without a local playlist, the service's playlist is adopted only if it is
				// non-empty, of player type 2, and tagged for this activity class.
				if (audioPlaylist != null && audioPlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					String playlistFragment = getClass().getName();

					// The full class name must equal the playlist's activity class name, or
					// contain its simple name.
					if (playlistFragment.equals(audioPlaylist.activityClassName) || playlistFragment.contains(audioPlaylist.activitySimpleName))
					{
						playlist = audioPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Called when the service is lost unexpectedly. onStop clears the same fields on a
			// normal unbind.
			audioServiceConnected = false;
			audioService = null;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Only this callback sets cacheService to a live value.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// After binding to the audio cache service, load the cache files and refresh the file status.

			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			// Marked as connected even if the binder yields no service. Every later use checks
			// cacheService for null.
			cacheServiceConnected = true;
			
			if (cacheService != null)
			{
				// The shared cache file is set first, then this podcast's file is merged into it.
				// The LOADED broadcast for either file refreshes the menus.
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadAndMerge("Podcast28111_cache.dat");
				
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					
					if (item != null)
					{
						// Status text for the shown file, now that cache state is available.
						updateCacheStatus(item.uri);
						// The audio service may be bound already, in which case its live position
						// governs this track.
						boolean atCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
				
						// The saved position is restored only when the service is not playing this
						// track, so a live position is not overwritten.
						if (atCurrentTrack == false)
						{
							restoreSeekProgress(item.uri);
						}
					}
					
					// Runs even when the item is null, and then hides the download items.
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Afterwards all cache queries fall back to NONE or false.
			cacheServiceConnected = false;
			cacheService = null;
		}
	};

	// Click handlers for the play and pause buttons.

	final class PlayClickListener implements View.OnClickListener
	{
		/**
		 * Plays with the preferred mode, which is STREAM until onStart reads the preference.
		 */
		public void onClick(View view)
		{
			// playTrack returns without feedback if there is no playlist or valid track.
			playTrack(playerType);

			getActivityTitleForAnalytics();
		}
	}
	
	final class PauseClickListener implements View.OnClickListener
	{
		/**
		 * Pauses only if this track is the one the service plays.
		 */
		public void onClick(View view)
		{
			pausePlayback();
		}
	}

	/**
	 * These single instances are shared by the buttons and the container, so
	 * setPlayPauseVisibility can swap them.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Turns audio service broadcasts into UI updates for the shown track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Each action is handled in its own branch. NOW_PLAYING_TEXT_CHANGED is accepted but
			// changes nothing.
			String action = intent.getAction();
			
			if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED".equals(action))
			{
				// The state arrives as a PlaybackState name. valueOf throws if it is missing or
				// not a known name.
				String playbackState = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATE");
				// A missing player type reads as 0, which never matches 2, so that broadcast
				// resets the screen.
				int playerType = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.CURRENT_ITEM");
				
				// The broadcast must concern player type 2, this playlist's current item, and that
				// item must be the shown track.
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
				{
					// Pause is shown only for Playing. Every other state shows play.
					setPlayPauseVisibility(AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing);

					if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing)
					{
						updateSeekBar();
						startTimeBlink();
						updateStatusText(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
					}
					else if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Paused)
					{
						stopTimeBlink();
						updateStatusText(CacheItem.CacheState.PAUSED);
					}
					else if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Stopped)
					{
						// Unlike syncPlaybackState, a stop broadcast does not restore the saved
						// position, so the bar stays at 0.
						resetSeekBar();
						startTimeBlink();
						updateStatusText(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
					}
					else if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Preparing)
					{
						startTimeBlink();
						
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							
							if (item != null)
							{
								if (item.isRemote() && (cacheService == null || cacheService.isCached(item.uri) == false))
								{
									showStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					
					// Playback starting can change whether go-to-current applies, so it is
					// re-evaluated.
					if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing)
					{
						updateGotoCurrentTrackItem();
					}
				}
				else
				{
					// A broadcast about any other track or player makes this screen look idle: bar
					// at 0, play shown, time blinking.
					resetSeekBar();
					setPlayPauseVisibility(false);
					startTimeBlink();
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED".equals(action))
			{
				// The FILE extra names the file whose position changed.
				String fileName = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILE");
				
				// Ignored unless it is the shown track's uri.
				if (isCurrentItem(fileName))
				{
					// A missing position reads as 0 milliseconds.
					int seekPosition = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_POSITION", 0);
					
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						String    timeString = TimeFormatter.formatMillis(seekPosition);
						setCurrentTime(timeString);
					}

					if (cacheService != null)
					{
						// Saved so the position is restored when this file is shown again.
						cacheService.setProgress(fileName, seekPosition);
					}
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED".equals(action))
			{
				// The local variable shadows the field, which is why the comparison names the
				// outer instance.
				int trackIndex = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", -1);

				// The screen follows the service to its new track. A broadcast for the track
				// already shown is skipped.
				if (trackIndex != Podcast28111_Episode.this.trackIndex)
				{
					showTrack(trackIndex);
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR".equals(action))
			{
				// Errors update the status only while the service is bound.
				if (audioService != null)
				{
					updateStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}
	
	/**
	 * Turns file download broadcasts into status text, bar progress and menu updates for the shown
	 * file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// Each branch reads FROM_URI and ignores other files or empty uris.
				String fileUrl = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
				
				// Only progress for the shown file is displayed.
				if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()))
				{
					long bytes = intent.getLongExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TOTAL_BYTES", 0);
					
					// A missing or zero total means an unknown size, which takes the bytes-only
					// message below.
					if (totalBytes > 0)
					{
						// Display progress against the total size
						
						String progressLabel = TimeFormatter.formatProgress(context, bytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						showStatusMessage(progressLabel);

						// Both values pass through the same conversion so the bar's max and
						// progress share one unit.
						int kilobytes = TimeFormatter.toProgressUnits(bytes);
						int totalKilobytes = TimeFormatter.toProgressUnits(totalBytes);
						
						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						
						if (downloadProgress != null)
						{
							// The bar hides once progress reaches its max. For example, 500 of
							// 1000 units stays visible and 1000 of 1000 is gone.
							downloadProgress.setMax(totalKilobytes);
							downloadProgress.setProgress(kilobytes);
							downloadProgress.setVisibility(kilobytes < totalKilobytes ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						// Unknown download size, so display total bytes downloaded so far
						
						showStatusMessage(TimeFormatter.formatProgress(context, bytes, context.getString(R.string.downloading_x_bytesize)));
					}

					// Download items are refreshed so cancel appears as soon as the file reports
					// progress.
					updateDownloadMenuItems();
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fileUrl = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
				
				if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()))
				{
					// A cancel shows its label, removes the bar and re-enables download.
					updateStatusText(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fileUrl = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
				
				if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()))
				{
					// A non-empty message is shown through the error_message string. Otherwise the
					// generic ERROR label appears.
					String error = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
					
					if (error != null && error.length() > 0)
					{
						showStatusMessage(context.getString(R.string.error_message, error));
					}
					else
					{
						updateStatusText(CacheItem.CacheState.ERROR);
					}
					
					// The bar is hidden and the menus are refreshed on any error for this file.
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}
	}
	
	/**
	 * Turns cache service broadcasts into status text and menu updates.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED".equals(action))
			{
				// LOADED is the one broadcast here not tied to a file uri.
				String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");
				
				// Only the two cache files this screen loads trigger a menu refresh.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast28111_cache.dat")))
				{
					updateDownloadMenuItems();
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
				// Other files, and empty or null uris, are ignored.
				if (fromUri == null || fromUri.length() == 0 || fromUri.equals(getCurrentFileUrl()) == false) return;

				updateDownloadMenuItems();
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// DOWNLOADED and ALREADY_IN_CACHE are handled the same way.
				String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
				{
					hideDownloadProgress();
					updateDownloadMenuItems();
					// The status becomes DOWNLOADED after the bar is hidden and the menus switch
					// to delete.
					updateStatusText(CacheItem.CacheState.DOWNLOADED);
					
					// With both the service and the playlist present, the new status is also
					// written into the cache.
					if (cacheService != null && playlist != null)
					{
						// Store the downloaded status, together with the current position if known
						
						int position = isCurrentTrackActive() ? audioService.getPosition() : -1;

						// -1 means the service is not on this track. A position of 0
						// is stored along with the DOWNLOADED status.
						if (position != -1)
						{
							// When the service is on this track, its live position in milliseconds
							// is stored together with the DOWNLOADED status.
							cacheService.setProgressWithStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
						}
						else
						{
							// Otherwise only the status changes and the stored position is kept.
							cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED".equals(action))
			{
				// Deletions of other files are ignored.
				String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0 || fromUri.equals(getCurrentFileUrl()) == false) return;

				// The deleted message replaces the status until the delayed restore below runs.
				showStatusMessage(context.getString(R.string.status_deleted));
			
				if (handler != null)
				{
					// After 4.5 seconds, restore the normal status message

					final Runnable r = new Runnable()
					{
						// Runs on the handler's thread after the delay and picks the status from
						// the current state at that time, not at deletion.
						public void run()
						{
							// Priority order: playing, then paused, then the file's cache state.
							// With no audio service only the cache state is used.
							if (audioService != null)
							{
								if (audioService.isPlaying())
								{
									updateStatusText(CacheItem.CacheState.PLAYING);
								}
								else if (audioService.isPaused())
								{
									updateStatusText(CacheItem.CacheState.PAUSED);
								}
								else if (cacheService != null)
								{
									updateStatusText(cacheService.getStatus(getCurrentFileUrl()));
								}
							}
							else if (cacheService != null)
							{
								updateStatusText(cacheService.getStatus(getCurrentFileUrl()));
							}
							
							updateDownloadMenuItems();
						}
					};
				
					// 4500 ms keeps the deleted message visible for 4.5 seconds.
					handler.postDelayed(r, 4500);
				}
				
				// The toast appears at once, separate from the delayed status restore.
				Toast.makeText(Podcast28111_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0 || fromUri.equals(getCurrentFileUrl()) == false) return;

				// Shows CANCELLED and re-enables the download item.
				updateStatusText(CacheItem.CacheState.CANCELLED);
				updateDownloadMenuItems();
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0 || fromUri.equals(getCurrentFileUrl()) == false) return;
				
				// Same message rule as download errors: text if given, else the ERROR label.
				String error = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
				
				if (error != null && error.length() > 0)
				{
					showStatusMessage(context.getString(R.string.error_message, error));
				}
				else
				{
					updateStatusText(CacheItem.CacheState.ERROR);
				}
				
				updateDownloadMenuItems();
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// STATUS_CHANGE names its file with FILE rather than FROM_URI.
				String fileUrl = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILE");
				
				// Only the shown file's status changes are displayed.
				if (fileUrl == null || fileUrl.length() == 0 || fileUrl.equals(getCurrentFileUrl()) == false) return;
				
				String statusName = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATUS");
				
				if (statusName != null)
				{
					// The status arrives as a CacheState name. valueOf throws on a name it does
					// not know.
					CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
					updateStatusText(status);
					updateDownloadMenuItems();
				}
			}
		}
	}
}
