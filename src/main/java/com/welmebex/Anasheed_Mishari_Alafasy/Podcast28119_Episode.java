/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel or delete it through two services: an audio playback service and an audio
 * cache service. onStart picks the playlist and track, binds both services and registers three
 * local broadcast receivers. onStop saves the cache, unbinds and unregisters, so any state that
 * depends on a service holds only between those two calls. Commands go straight to a bound service
 * when one is connected, and otherwise go out as startService intents. Broadcasts from the
 * services are matched against the shown track's URL or index and then update the seek bar, status
 * text, play/pause buttons, download progress bar and menu items. trackIndex picks the item on
 * screen, while the playlist's current index and the service's currentTrackIndex tell whether that
 * item is the one loaded in the player.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

import com.welmebex.Anasheed_Mishari_Alafasy.AudioService.PlaybackState;
import com.welmebex.Anasheed_Mishari_Alafasy.CacheItem.CacheState;

import java.util.Date;

public class Podcast28119_Episode extends AndromoActivity {
	/**
	 * Gates the download entries: while false, onPrepareOptionsMenu hides download, cancel and
	 * delete, and the context menu never adds entries 11 and 12.
	 */
	private static boolean showDownloadOptions = false;
	/**
	 * Static, so one checker serves every instance; isParentReachable is its only caller here.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private boolean shareEnabled = false;
	private Playlist playlist;

	/**
	 * -1 means the id has not been looked up yet; onCreate resolves it through ResourceLookup only
	 * in that case.
	 */
	int podcastId = -1;
	/**
	 * -1 means no episode is shown. loadTrack sets it only after the playlist yields an item for
	 * the index, and onSaveInstanceState writes it under "Track" so onCreate can read it back.
	 */
	private int trackIndex = -1;
	/**
	 * STREAM until onStart reads the default play mode from PodcastPreferences; the play button
	 * and context item 15 pass it to playEpisode.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Runs the delayed status refresh that the DELETED broadcast schedules.
	 */
	private final Handler uiHandler = new Handler();
	private AudioService audioService;
	/**
	 * Flipped on every blink tick to alternate the current-time text between visible and
	 * invisible.
	 */
	private boolean blinkVisible;

	/**
	 * A bind is "requested" as soon as bindService is called and "connected" only once the
	 * callback fires. onStop unbinds when either flag is set, so a pending bind is released too.
	 */
	private boolean serviceBindRequested;
	private boolean serviceConnected;
	/**
	 * Same requested/bound pair as above, for the cache service connection.
	 */
	private boolean cacheBindRequested;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	/**
	 * Filled by onCreateOptionsMenu and null until the menu exists, which is why every update
	 * checks these items for null first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	private ProgressBar downloadProgressBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private int toolbarColor;
	private int tintColor = 0xDFFFFFFF;

	/**
	 * Looks up the seek bar lazily. onStop sets the field to null, so the first call after a
	 * restart finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Runs when the audio service bind completes. It reconciles this screen's playlist with
	 * whatever the service is already playing, then refreshes the seek bar, the menu and the
	 * blinking state.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service; if it yields null the method returns
			// early and serviceConnected stays false.
			Podcast28119_Episode.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (Podcast28119_Episode.this.audioService == null) {return;}
			Podcast28119_Episode.this.serviceConnected = true;

			updateSeekBar();
			// Three cases. If the service has no playlist or an empty one, it takes ours. If it
			// holds the same playlist, we adopt the service's instance so both sides share one
			// current index and playback state. If it holds another playlist, that playlist is
			// replaced only when it is not Preparing, Playing or Paused, so active playback
			// elsewhere is left running.
			if (Podcast28119_Episode.this.playlist != null) {
				Playlist playingPlaylist = Podcast28119_Episode.this.audioService.getPlaylist();
				if ((playingPlaylist == null) || (playingPlaylist.size() == 0)) {
					Podcast28119_Episode.this.audioService.setPlaylist(Podcast28119_Episode.this.playlist);
					Podcast28119_Episode.this.audioService.playerType = 2;
				}
				else if (Podcast28119_Episode.this.playlist.isSamePlaylist(playingPlaylist)) {
					Podcast28119_Episode.this.playlist = playingPlaylist;
				}
				else {
					PlaybackState playbackState = playingPlaylist.playbackState;
					if ((playbackState != PlaybackState.Preparing) && (playbackState != PlaybackState.Playing) && (playbackState != PlaybackState.Paused)) {
						Podcast28119_Episode.this.audioService.setPlaylist(Podcast28119_Episode.this.playlist);
						Podcast28119_Episode.this.audioService.playerType = 2;
					}
				}
				// Rebuilds the options menu so the go-to-current-track item reflects the
				// reconciled playlist.
				supportInvalidateOptionsMenu();

				// On reconnecting to a service that is paused on the shown track, blinking
				// resumes, matching what the Paused branch of syncPlaybackState does.
				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == PlaybackState.Paused)) {
					AudioItem currentItem = playlist.getCurrentItem();
					if ((currentItem != null) && (currentItem.isSameAs(audioService.getCurrentItem()))) {
						startBlinking();
					}
				}
			}
			else {
				// No playlist yet: the service's playlist is adopted only if it is non-empty, uses
				// player type 2, and records this activity's class, either by full name or by
				// containing the recorded simple name. The service's current index is then loaded.
				Playlist playingPlaylist = Podcast28119_Episode.this.audioService.getPlaylist();
				if ((playingPlaylist != null) && (playingPlaylist.size() > 0) && (Podcast28119_Episode.this.audioService.getPlayerType() == 2)) {
					String className = Podcast28119_Episode.this.getClass().getName();
					if (className.equals(playingPlaylist.activityClassName) || className.contains(playingPlaylist.activitySimpleName)) {
						Podcast28119_Episode.this.playlist = playingPlaylist;
						Podcast28119_Episode.this.loadTrack(Podcast28119_Episode.this.playlist.getCurrentIndex());
					}
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Podcast28119_Episode.this.serviceConnected = false;
			Podcast28119_Episode.this.audioService = null;
		}
	};

	/**
	 * Runs when the cache service bind completes. It loads the cache files, shows the cache status
	 * for the shown track, and restores the saved position unless the player is already on that
	 * track.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Podcast28119_Episode.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			// Marked bound even when the reference is null; every later use of audioCacheService
			// still checks it for null on its own.
			Podcast28119_Episode.this.cacheServiceBound = true;
			
			if (Podcast28119_Episode.this.audioCacheService != null) {
				// The shared cache file is selected first and the per-podcast file is merged into
				// it. onStart repeats the same two calls when the service is already bound, and a
				// LOADED broadcast naming either file refreshes the menu items.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast28119_cache.dat");

				if (Podcast28119_Episode.this.playlist != null) {
					AudioItem currentItem = Podcast28119_Episode.this.playlist.getItem(Podcast28119_Episode.this.trackIndex);
					if (currentItem != null) {
						updateCacheStatus(currentItem.uri);

						// When the player is on this very track, its live position drives the seek
						// bar through updateSeekBar and broadcasts, so the stored position is
						// applied only when it is not.
						boolean hasTrackInService = false;
						if ((Podcast28119_Episode.this.audioService != null) && (Podcast28119_Episode.this.playlist.isSamePlaylist(Podcast28119_Episode.this.audioService.getPlaylist())) && (Podcast28119_Episode.this.audioService.currentTrackIndex == Podcast28119_Episode.this.trackIndex)) {
							hasTrackInService = true;
						}
						if (!hasTrackInService) {
							restoreDownloadProgress(currentItem.uri);
						}
					}
					updateMenuItems();
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Podcast28119_Episode.this.cacheServiceBound = false;
			Podcast28119_Episode.this.audioCacheService = null;
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast28119_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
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
		return true;
	}
	/**
	 * Checks with the shared parentChecker whether a parent screen can be reached, passing the
	 * "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	/**
	 * Returns the cache service's status for the URL, or the fallback when the service is unbound
	 * or reports NONE. For example, with DOWNLOADED and fallback PLAYING the result is DOWNLOADED;
	 * with NONE it is PLAYING.
	 */
	private CacheState resolveCacheStatus(String url, CacheState fallback) {
		CacheState status = (this.audioCacheService != null) ? this.audioCacheService.getStatus(url) : CacheState.NONE;
		return (status != CacheState.NONE) ? status : fallback;
	}

	/**
	 * White means "use the theme": the text color of the toolbar_theme attribute becomes the tint.
	 * If that attribute resolves to 0, this.tintColor keeps its previous value. Any other color is
	 * used as given. The tint is then applied to the play and pause icons and to all five text
	 * views.
	 */
	private void applyTintColor(int tintColor) {
		if (tintColor == Color.WHITE){
			int tintColorAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (tintColorAttr != 0) {
				tintColor = ThemeUtils.getTextColor(this, tintColorAttr);
				this.tintColor = tintColor;
			}
		}
		else {this.tintColor = tintColor;}
		ImageView buttonIcon = (ImageView)findViewById(R.id.play);
		if (buttonIcon != null) {
			// SRC_IN keeps the icon's shape and replaces its color with the tint.
			buttonIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		buttonIcon = (ImageView)findViewById(R.id.pause);
		if (buttonIcon != null) {
			buttonIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView playbackText = (TextView)findViewById(R.id.time_current);
		if (playbackText != null) {
			playbackText.setTextColor(this.tintColor);
		}
		playbackText = (TextView)findViewById(R.id.status_text);
		if (playbackText != null) {
			playbackText.setTextColor(this.tintColor);
		}
		playbackText = (TextView)findViewById(R.id.time_total);
		if (playbackText != null) {
			playbackText.setTextColor(this.tintColor);
		}
		playbackText = (TextView)findViewById(R.id.track_text);
		if (playbackText != null) {
			playbackText.setTextColor(this.tintColor);
		}
		playbackText = (TextView)findViewById(R.id.date_text);
		if (playbackText != null) {
			playbackText.setTextColor(this.tintColor);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the ids 11 to 19 that onCreateContextMenu adds; any other id goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
		case 15:
			// Item 15 plays with the preferred mode, while item 14 forces streaming even when the
			// preference would download first.
			playEpisode(this.playMode);
			getActivityTitleForAnalytics();
			return true;
		case 14:
			playEpisode(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			return true;
		case 16:
			// Pause only applies when the service holds this playlist at the shown index;
			// otherwise the item does nothing.
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			return true;
		case 17:
			if (isPlaylistPlaying()) {
				// Stop is delivered as a service intent, so it reaches the audio service even if
				// the bind has not completed.
				intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case 18:
			if (isPlaylistPlaying()) {
				// Rewind seeks the service to 0 and clears the stored progress of the playlist's
				// current item, which can differ from the shown track. The seek bar is reset only
				// when the shown track is the one in the player.
				this.audioService.seekTo(0);
				if ((this.audioCacheService != null) && (this.playlist != null)) {
					AudioItem currentItem = this.playlist.getCurrentItem();
					if (currentItem != null) {
						this.audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null) {
					if (isCurrentTrackPlaying()) {
						this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			return true;
		case 19:
			// Deletes through the bound service when available, otherwise through a DELETE intent
			// that carries the URL.
			if (this.audioCacheService != null) {
				this.audioCacheService.deleteFile(getCurrentUrl());
			}
			else {
				intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentUrl());
				startService(intent);
			}
			return true;
		case 11: {
			// Download-and-play needs a real item. Its play PendingIntent is created up front so
			// the cache service can start playback of this index when the download finishes.
			if (this.playlist == null) {
				return true;
			}
			AudioItem currentItem = this.playlist.getItem(this.trackIndex);
			if (currentItem == null) {
				return true;
			}
			// Each request takes a code from RequestCodes.next() for its PendingIntent.
			int requestCode = RequestCodes.next();
			PendingIntent playIntent = Podcast28119.createPlayPendingIntent(this, this.playlist, this.trackIndex, currentItem.title, requestCode);
			if (this.audioCacheService != null) {
				this.audioCacheService.startDownload(getCurrentUrl(), false, true, playIntent);
			}
			else {
				// Unbound fallback: the DOWNLOAD intent carries AUTOPLAY true together with the
				// PendingIntent that will start playback.
				intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", true);
				intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY_INTENT", playIntent);
				startService(intent);
			}
			getActivityTitleForAnalytics();
			return true;
		}
		case 12:
			// Download without playback: the fallback intent sends AUTOPLAY false and no
			// PendingIntent.
			if (this.audioCacheService != null) {
				this.audioCacheService.downloadFile(getCurrentUrl(), false);
			}
			else {
				intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case 13:
			// Cancel works only through a bound service; there is no intent fallback, so while
			// unbound the item does nothing.
			if (this.audioCacheService != null) {
				this.audioCacheService.cancelDownload(getCurrentUrl());
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the controls, wires the buttons and records which track to show. The playlist and the
	 * services arrive later, in onStart and the connection callbacks.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast28119_activity_title);

		// The stub is swapped for the episode_controls layout. An inflated id of -1 (View.NO_ID)
		// lets the inflated root keep its own id from that layout.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.episode_controls);
			controlsStub.setInflatedId(-1);
			View inflatedView = controlsStub.inflate();
			if (inflatedView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// Long-press on play, pause or the container all open the same context menu; tapping them
		// is routed by PlayClickListener and PauseClickListener.
		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(playClickListener);
			registerForContextMenu(this.playButton);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(this.pauseButton);
		}
		if (this.buttonsView == null) {
			this.buttonsView = findViewById(R.id.buttons);
		}
		if (this.buttonsView != null) {
			registerForContextMenu(this.buttonsView);
		}

		if (this.podcastId == -1) {
			this.podcastId = ResourceLookup.getId(this, "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28119");
		}

		// The saved index is restored. playlist is assigned only by onStart, onNewIntent and the
		// service callback, none of which has run yet on a fresh instance, so the index is
		// normally just kept for onStart to load.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if ((this.playlist != null) && (this.trackIndex != -1)) {
				loadTrack(this.trackIndex);
			}
		}
		if ((this.playlist != null) && (this.trackIndex == -1)) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				this.playlist = Podcast28119_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}

		// onDelayedAdLoad repeats the same banner load into the same layout.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Passing white makes the first tint come from the toolbar theme; onToolbarSwatchReady
		// later applies the swatch color.
		applyTintColor(Color.WHITE);
	}

	/**
	 * Adds the entry only if its id is not already in the menu, so repeated menu creation or
	 * overlapping branches never add the same item twice.
	 */
	private static void addMenuItemIfMissing(ContextMenu contextMenu, int menuItemID, int menuItemNameID) {
		if (contextMenu.findItem(menuItemID) == null) {
			contextMenu.add(0, menuItemID, 0, menuItemNameID);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(contextMenu, view, menuInfo);
		if (contextMenu == null) {return;}
		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

		if (this.audioCacheService != null) {
			if (this.playlist != null) {
				AudioItem currentItem = this.playlist.getItem(this.trackIndex);
				// Remote and not cached: offer download options (when enabled), cancel while
				// queued or downloading, stream, and pause/stop when the player holds this track.
				if ((currentItem != null) && (currentItem.isRemote()) && (!this.audioCacheService.isCached(getCurrentUrl()))) {
					if (showDownloadOptions && canStartDownload(getCurrentUrl())) {
						addMenuItemIfMissing(contextMenu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItemIfMissing(contextMenu, 12, R.string.audio_context_menu_download);
					}
					boolean downloadingOrInQueue = isQueuedOrDownloading(getCurrentUrl());
					if (downloadingOrInQueue) 
						addMenuItemIfMissing(contextMenu, 13, R.string.audio_context_menu_cancel_download);
					// Streaming is offered unless the URL is already STREAMING, DOWNLOADING,
					// DOWNLOADED, PLAYING or PAUSED; QUEUED, NONE and the other states still allow
					// it.
					boolean cacheLoaded = true;
					String url = getCurrentUrl();
					if (this.audioCacheService != null) {
						CacheState cacheStatus = this.audioCacheService.getStatus(url);
						if ((cacheStatus == CacheState.STREAMING) || (cacheStatus == CacheState.DOWNLOADING) || (cacheStatus == CacheState.DOWNLOADED) || (cacheStatus == CacheState.PLAYING) || (cacheStatus == CacheState.PAUSED)) {
							cacheLoaded = false;
						}
					}
					if (cacheLoaded) 
						addMenuItemIfMissing(contextMenu, 14, R.string.audio_context_menu_stream);

					// isCurrentTrackPlaying only means the player holds this track, so isPlaying
					// and isPaused are checked as well: pause only while playing, stop while
					// playing or paused.
					if ((isCurrentTrackPlaying()) && (this.audioService.isPlaying())) {
						addMenuItemIfMissing(contextMenu, 16, R.string.audio_context_menu_pause);
					}
					if ((isCurrentTrackPlaying()) && ((this.audioService.isPlaying()) || (this.audioService.isPaused()))) {
						addMenuItemIfMissing(contextMenu, 17, R.string.audio_context_menu_stop);
					}
				}
				else {
					if (this.audioService == null) {
						if ((!isCurrentTrackPlaying()) || (!this.audioService.isPlaying())) 
							addMenuItemIfMissing(contextMenu, 15, R.string.audio_context_menu_play);
					}
					else {
						// Local, asset or cached items: play is offered unless this track is
						// actively playing, and pause and stop follow the same rules as above.
						if ((!isCurrentTrackPlaying()) || (!this.audioService.isPlaying())) 
							addMenuItemIfMissing(contextMenu, 15, R.string.audio_context_menu_play);
						if ((isCurrentTrackPlaying()) && (this.audioService.isPlaying())) {
							addMenuItemIfMissing(contextMenu, 16, R.string.audio_context_menu_pause);
						}

						if ((isCurrentTrackPlaying()) && ((this.audioService.isPlaying()) || (this.audioService.isPaused()))) {
							addMenuItemIfMissing(contextMenu, 17, R.string.audio_context_menu_stop);
						}
					}
				}
				// Rewind depends on the seekBar field rather than getSeekBar, so it is offered
				// only once the bar has been looked up and has a position above 0.
				if ((this.seekBar != null) && (this.seekBar.getProgress() > 0)) {
					addMenuItemIfMissing(contextMenu, 18, R.string.audio_context_menu_rewind);
				}

				// Delete is offered whenever the URL is cached, whichever branch ran above.
				if (this.audioCacheService.isCached(getCurrentUrl())) {
					addMenuItemIfMissing(contextMenu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);

		if (this.shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The new intent replaces getIntent so later reads of TRACK_INDEX see it. The playlist is
	 * refreshed from the manager when one exists, and an index of -1 leaves the shown track as it
	 * is.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent == null) {return;}
		setIntent(intent);
		Playlist currentPlaylist = Podcast28119_PlaylistManager.getCurrentPlaylist();
		if (currentPlaylist != null) {
			this.playlist = currentPlaylist;
		}
		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		if (trackIndex != -1) {
			loadTrack(trackIndex);
		}
	}

	/**
	 * Share and preferences break out of the switch to reach the startActivity call at the end;
	 * every other handled case returns true at once.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
		case R.id.share: {
			// Builds "title (artist, album, date) uri", where each part appears only if non-empty.
			// For example, title "Ep", artist "A", no album and a parsable date gives "Ep (A,
			// <date>) " followed by the URI. When the only field is a date that DateParser cannot
			// parse, the result is "Ep () " plus the URI.
			String shareText = "";
			String listeningTo = getTitle().toString();
			if (this.playlist != null) {
				AudioItem currentItem = this.playlist.getItem(this.trackIndex);
				if (currentItem != null) {
					String title = currentItem.title;
					String trackArtist = currentItem.artist;
					String trackAlbum = currentItem.album;
					String trackYear = currentItem.date;
					boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
					boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
					boolean hasYear = (trackYear != null) && (trackYear.length() > 0);
					if (hasArtist || hasAlbum || hasYear) {
						title += " (";
						if (hasArtist) {
							title += trackArtist;
							if (hasAlbum) {
								title += ", " + trackAlbum;
							}
							if (hasYear) {
								Date date = DateParser.parse(trackYear);
								if (date != null) {
									title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (hasAlbum) {
							title += trackAlbum;
							if (hasYear) {
								Date date = DateParser.parse(trackYear);
								if (date != null) {
									title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (hasYear) {
							Date date = DateParser.parse(trackYear);
							if (date != null) {
								title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						title += ")";
					}
					shareText = title + " ";
					shareText += currentItem.uri;
				}
				// With a playlist but no item at trackIndex, shareText is still empty, so the
				// shared text is built from an empty string rather than the activity title.
				listeningTo = shareText;
			}
			intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, listeningTo));
			break;
		}
		case R.id.goto_current_track:
			// Jumps to the playlist's current index; -1 means nothing is current, and a toast says
			// so.
			if (playlist != null) {
				int currentTrack = this.playlist.getCurrentIndex();
				if (currentTrack != -1) {
					loadTrack(currentTrack);
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.stop:
			if (isPlaylistPlaying()) {
				intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case R.id.download:
			if (this.audioCacheService != null) {
				this.audioCacheService.downloadFile(getCurrentUrl(), false);
			}
			else {
				intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if (this.audioCacheService != null) {
				this.audioCacheService.cancelDownload(getCurrentUrl());
			}
			return true;
		case R.id.delete:
			if (this.audioCacheService != null) {
				this.audioCacheService.deleteFile(getCurrentUrl());
			}
			else {
				intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentUrl());
				startService(intent);
			}
			return true;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;
		case R.id.rewind:
			// Same rewind sequence as context item 18.
			if (isPlaylistPlaying()) {
				this.audioService.seekTo(0);
				if ((this.audioCacheService != null) && (this.playlist != null)) {
					AudioItem currentItem = this.playlist.getCurrentItem();
					if (currentItem != null) {
						this.audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null) {
					if (isCurrentTrackPlaying()) {
						this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Runs whenever the menu is shown or invalidated, and makes the final visibility decisions.
	 * Go-to-current-track is shown only when the service holds this playlist and its current index
	 * is set and differs from the shown track.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (this.gotoCurrentTrackItem != null) {
			if ((this.playlist != null) && (this.audioService != null)) {
				boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				int currentPlaylistTrackIndex = this.playlist.getCurrentIndex();
				this.gotoCurrentTrackItem.setVisible((isSamePlaylist) && (currentPlaylistTrackIndex != -1) && (currentPlaylistTrackIndex != this.trackIndex));
			}
			else {
				this.gotoCurrentTrackItem.setVisible(false);
			}
		}

		// Download, cancel and delete all need showDownloadOptions, a bound cache service and a
		// playlist; otherwise all three are hidden.
		if ((showDownloadOptions) && (this.audioCacheService != null) && (this.playlist != null)) {
			String url = getCurrentUrl();
			boolean isPlayable = false;
			AudioItem currentItem = this.playlist.getItem(this.trackIndex);
			if ((currentItem != null) && (currentItem.isRemote()) && (!this.audioCacheService.isCached(url))) {
				isPlayable = true;
			}
			if (this.downloadItem != null) {
				// isPlayable requires the URL not to be cached, so download and cancel are limited
				// to remote tracks missing from the cache.
				this.downloadItem.setVisible((isPlayable) && (canStartDownload(url)));
			}
			if (this.cancelDownloadItem != null) {
				this.cancelDownloadItem.setVisible((isPlayable) && (isQueuedOrDownloading(url)));
			}
			if (this.deleteItem != null) {
				// Delete is offered only for a remote item whose URL is cached.
				this.deleteItem.setVisible((currentItem != null) && (currentItem.isRemote()) && (this.audioCacheService.isCached(getCurrentUrl())));
			}
		}
		else {
			if (this.downloadItem != null) {
				this.downloadItem.setVisible(false);
			}
			if (this.cancelDownloadItem != null) {
				this.cancelDownloadItem.setVisible(false);
			}
			if (this.deleteItem != null) {
				this.deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written after super so the key sits next to the framework state; onCreate reads "Track"
		// back.
		outState.putInt("Track", this.trackIndex);
	}

	/**
	 * Loads the track, reads the play mode, binds both services if needed, registers the three
	 * receivers and refreshes the seek bar. onStop undoes the binds and registrations, so each
	 * start repeats them.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// A playlist adopted earlier is kept; only a missing one is taken from the playlist
		// manager.
		if (playlist == null) {
			playlist = Podcast28119_PlaylistManager.getCurrentPlaylist();
		}
		if (this.playlist != null) {
			// A known trackIndex, from a saved state or an earlier start, wins over the launching
			// intent's TRACK_INDEX.
			if (this.trackIndex != -1) {
				loadTrack(this.trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}
		// Read on every start, so a change made in PodcastPreferences applies once the user
		// returns here.
		this.playMode = PodcastPreferences.getDefaultPlayMode(this);
		if ((!this.serviceConnected) && (!this.serviceBindRequested)) {
			// The flag is set before bindService so a second onStart before the callback does not
			// bind twice. Binding creates the service; the START action and the player type 2
			// travel only in the bind intent.
			this.serviceBindRequested = true;
			Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
			bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
		}

		if ((!this.cacheServiceBound) && (!this.cacheBindRequested)) {
			// The cache service is started before it is bound, so it keeps running after onStop
			// unbinds, for instance while a download continues. BIND_IMPORTANT raises its priority
			// while bound.
			this.cacheBindRequested = true;
			Intent cacheIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, this.audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if ((this.cacheServiceBound) && (this.audioCacheService != null)) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast28119_cache.dat");
		}
		// Each receiver is registered only when its field is null; onStop unregisters it and
		// clears the field, so every start registers exactly once.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.fileDownloaderReceiver = new FileDownloaderReceiver();
			if (this.fileDownloaderReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
			}
		}
		if (this.audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioCacheReceiver = new AudioCacheServiceReceiver();
			if (this.audioCacheReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, filter);
			}
		}

		// Does nothing until the audio service is connected; onServiceConnected calls it again at
		// that point.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The cache is saved before the service reference is dropped below, since that reference
		// is what startSaveCache receives.
		AudioCacheService.startSaveCache(this, this.audioCacheService);
		stopBlinking();
		// A completed or pending connection is unbound. The flags are cleared so the next onStart
		// binds again.
		if ((this.serviceConnected) || (this.serviceBindRequested)) {
			unbindService(this.audioServiceConnection);
			this.serviceConnected = false;
			this.serviceBindRequested = false;
			this.audioService = null;
		}
		// Same pattern for the cache service; afterwards audioCacheService is null, and every
		// cache-dependent helper returns its default until the next bind.
		if ((this.cacheServiceBound) || (this.cacheBindRequested)) {
			unbindService(this.audioCacheServiceConnection);
			this.cacheServiceBound = false;
			this.cacheBindRequested = false;
			this.audioCacheService = null;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.fileDownloaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
			this.fileDownloaderReceiver = null;
		}
		if (this.audioCacheReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
			this.audioCacheReceiver = null;
		}
		// Dropped so the next lookup finds the views again; with seekBar null, progressUpdater and
		// the rewind menu check stop using the bar.
		this.statusText = null;
		this.seekBar = null;
	}

	/**
	 * A white muted color leaves the control and header backgrounds unchanged. The title text
	 * color is always applied as the tint, and white there falls back to the theme color inside
	 * applyTintColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int mutedColor, int titleTextColor) {
		if (mutedColor != Color.WHITE) {
			this.toolbarColor = mutedColor;
			LinearLayout bckgndView = (LinearLayout)findViewById(R.id.music_controls);
			if (bckgndView != null) {
				bckgndView.setBackgroundColor(this.toolbarColor);
			}
			bckgndView = (LinearLayout)findViewById(R.id.episode_header);
			if (bckgndView != null) {
				bckgndView.setBackgroundColor(this.toolbarColor);
			}
		}
		applyTintColor(titleTextColor);
	}
	@Override
	protected void setContentView() {
		super.setContentView(R.layout.audio_episode_main);
	}
	/**
	 * Returns "" when there is no playlist or no item at trackIndex. Broadcast handlers accept
	 * only non-empty URLs, so an empty result never matches one.
	 */
	private String getCurrentUrl() {
		if (this.playlist != null) {
			AudioItem currentItem = this.playlist.getItem(this.trackIndex);
			if (currentItem != null) {
				return currentItem.uri;
			}
		}
		return "";
	}

	/**
	 * Shows the item at the index and makes it the current track. An index with no item (for
	 * example -1) returns before trackIndex changes, leaving the screen as it was.
	 */
	private void loadTrack(int trackIndex) {
		if (this.playlist == null) {return;}
		AudioItem currentItem = this.playlist.getItem(trackIndex);
		if (currentItem == null) {return;}
		this.trackIndex = trackIndex;

		String title = currentItem.title;
		String description = currentItem.description;

		// A parsable date becomes a relative span such as "3 days ago", measured in minutes and
		// abbreviated; an unparsable one is shown as the raw string; an empty or null date hides
		// the date view.
		String elapsedTime = "";
		String epDate = currentItem.date;
		if ((epDate != null) && (epDate.length() > 0)) {
			Date date = DateParser.parse(epDate);
			Date now = new Date();
			if (date != null) {
				elapsedTime = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
			}
			else {
				elapsedTime = epDate;
			}
		}
		TextView nowPlayingText = (TextView)findViewById(R.id.title_text);
		if (nowPlayingText != null) {
			nowPlayingText.setText(title);
		}

		nowPlayingText = (TextView)findViewById(R.id.track_text);
		if (this.trackIndex != -1 && this.playlist != null) {
			// The 0-based index is shown 1-based: index 2 in a 10-item playlist passes 3 and 10 to
			// the x_of_y string.
			String repeatString = getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
			if (nowPlayingText != null) {
				nowPlayingText.setText(repeatString);
				nowPlayingText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (nowPlayingText != null) {
				nowPlayingText.setVisibility(View.GONE);
			}
		}
		nowPlayingText = (TextView)findViewById(R.id.date_text);
		if ((elapsedTime != null) && (elapsedTime.length() > 0)) {
			if (nowPlayingText != null) {
				nowPlayingText.setText(elapsedTime);
				nowPlayingText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (nowPlayingText != null) {
				nowPlayingText.setVisibility(View.GONE);
			}
		}
		nowPlayingText = (TextView)findViewById(R.id.description_text);
		if (nowPlayingText != null) {
			// A null description shows the no_description string; an empty one is shown as is.
			nowPlayingText.setText((description == null) ? getString(R.string.no_description) : description);
		}

		TextView artistDescTxt = (TextView)findViewById(R.id.artist_heading);
		View artistDescLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		String artist = "";
		if (artist.length() > 0) {
			if (artistDescTxt != null) {
				artistDescTxt.setVisibility(View.VISIBLE);
			}
			if (artistDescLine != null) {
				artistDescLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (artistDescTxt != null) {
				artistDescTxt.setVisibility(View.GONE);
			}
			if (artistDescLine != null) {
				artistDescLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}
		// The status text comes from the cache. The download bar stays visible only while the URL
		// is DOWNLOADING, and the stored position is then applied to the seek bar.
		updateCacheStatus(currentItem.uri);
		if (getCacheStatus(currentItem.uri) != CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		restoreDownloadProgress(currentItem.uri);

		// duration is in seconds and the seek bar works in milliseconds, so 95 gives a max of
		// 95000. A duration of 0 or less keeps the previous max and total text until updateSeekBar
		// sets them from the player.
		if (currentItem.duration > 0) {
			setTotalTimeText(TimeFormatter.formatSeconds(currentItem.duration));
			if (getSeekBar() != null) {
				this.seekBar.setMax(currentItem.duration * 1000);
			}
		}
		// The menus and buttons are refreshed last because they read the trackIndex set above.
		updateGotoTrackItem();
		updateMenuItems();
		syncPlaybackState();
		getActivityTitleForAnalytics();
		new StringBuilder().append("Podcast").append(" (").append(ResourceLookup.getName(this, this.podcastId)).append(")");
	}

	/**
	 * Compares the playlist's own current index with the shown one, without asking the audio
	 * service.
	 */
	private boolean isCurrentTrack() {
		return (this.playlist != null) && (this.playlist.getCurrentIndex() == this.trackIndex);
	}
	/**
	 * True whenever the service holds this playlist at the shown index, whether it is playing,
	 * paused or stopped; callers that need active playback also check isPlaying.
	 */
	private boolean isCurrentTrackPlaying() {
		return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.audioService.currentTrackIndex == this.trackIndex);
	}
	/**
	 * True when the service holds this playlist, at any index; rewind and stop use it.
	 */
	private boolean isPlaylistPlaying() {
		return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
	}
	/**
	 * Null or empty URLs never match, so broadcasts without a file extra are ignored.
	 */
	private boolean isCurrentFile(String url) {
		return (url != null) && (url.length() > 0) && (url.equals(getCurrentUrl()));
	}
	private boolean isQueuedOrDownloading(String url) {
		if (this.audioCacheService == null) {return false;}
		CacheState status = this.audioCacheService.getStatus(url);
		return (status == CacheState.QUEUED) || (status == CacheState.DOWNLOADING);
	}
	private boolean isDownloading(String url) {
		if (this.audioCacheService == null) {return false;}
		CacheState status = this.audioCacheService.getStatus(url);
		return (status == CacheState.DOWNLOADING);
	}
	private CacheState getCacheStatus(String url) {
		if (this.audioCacheService != null) {
			return this.audioCacheService.getStatus(url);
		}
		return CacheState.NONE;
	}
	/**
	 * False while unbound, and false for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; any other
	 * status, including NONE, allows a new download.
	 */
	private boolean canStartDownload(String url) {
		if (this.audioCacheService == null) {return false;}
		CacheState cacheStatus = this.audioCacheService.getStatus(url);
		return (cacheStatus != CacheState.QUEUED) && (cacheStatus != CacheState.DOWNLOADING) && (cacheStatus != CacheState.DOWNLOADED) && (cacheStatus != CacheState.PLAYING);
	}
	/**
	 * Only when the player holds the shown track: the cache entry is marked PAUSED first, and then
	 * the PAUSE action goes to the service as an intent.
	 */
	private void pausePlayback() {
		if ((this.audioService != null) && (this.playlist != null)) {
			boolean isCurrentTrackPlaying = false;
			if ((this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.audioService.currentTrackIndex == this.trackIndex)) {
				isCurrentTrackPlaying = true;
			}
			if (isCurrentTrackPlaying) {
				if (this.audioCacheService != null) {
					this.audioCacheService.setStatus(getCurrentUrl(), CacheState.PAUSED);
				}
				Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}
	/**
	 * Chooses how to play the shown track. Local files and assets play directly. Remote, non-live
	 * items play from cache when cached, otherwise stream or download according to playMode. A
	 * live stream matches no branch and nothing is sent.
	 */
	private void playEpisode(PlayerType playMode) {
		if ((this.playlist != null) && (this.playlist.isValidIndex(this.trackIndex))) {
			if (this.audioService != null) {
				// The service gets this playlist and is activated before the PLAY intent, whose
				// TRACK_INDEX points into this playlist.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 2;
				this.audioService.setActive(true);
			}
			AudioItem currentItem = this.playlist.getItem(this.trackIndex);
			if (currentItem != null) {
				if ((currentItem.isLocalFile()) || (currentItem.isAsset())) {
					Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", this.trackIndex);
					intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
					// Playback starts where the seek bar sits, and that position is also stored as
					// the item's progress.
					int seekPosition = getSeekPosition();
					intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekPosition);
					if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(currentItem.uri, seekPosition);
					}
					updateStatusText(CacheState.PLAYING);
					startAndBindAudioService(intent);
				}
				else if ((!currentItem.isLiveStream()) && (currentItem.isRemote())) {
					// Remote files need the cache service; while it is unbound the user gets a
					// toast and nothing is played.
					if (this.audioCacheService != null) {
						if (this.audioCacheService.isCached(currentItem.uri)) {
							Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", this.trackIndex);
							intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekPosition);
							this.audioCacheService.setProgress(currentItem.uri, seekPosition);
							updateStatusText((((this.audioService != null) && isCurrentFile(this.audioService.getCurrentItem().uri) && (this.audioService.isStreaming()))) ? CacheState.STREAMING : CacheState.PLAYING);
							startAndBindAudioService(intent);
						}
						else {
							if (playMode == PlayerType.STREAM) {
								Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", this.trackIndex);
								intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekPosition);
								this.audioCacheService.setProgress(currentItem.uri, seekPosition);
								updateStatusText(((this.audioService != null) && isCurrentFile(this.audioService.getCurrentItem().uri) && (this.audioService.isPlayingFromCache())) ? CacheState.PLAYING : CacheState.STREAMING);
								startAndBindAudioService(intent);
							}
							else if (canStartDownload(currentItem.uri)) {
								String url = currentItem.uri;
								if ((url != null) && (url.length() > 0)) {
									if (StorageUtils.isExternalStorageWritable()) {
										// The current seek position is stored before the download
										// starts, so playback can later resume from it.
										this.audioCacheService.setProgress(currentItem.uri, getSeekPosition());
										if (!this.audioCacheService.downloadFile(url, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}
									else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					else {Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();}
				}
			}
		}
	}
	/**
	 * Starting before binding delivers the intent's action; binding then provides the reference.
	 * When already connected, onServiceConnected will not fire again, so the seek bar is refreshed
	 * here.
	 */
	private void startAndBindAudioService(Intent intent) {
		startService(intent);

		if (!this.serviceConnected) {
			this.serviceBindRequested = true;
			bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}
	/**
	 * Finds the seek bar again on every call and needs a connected service. When the player is
	 * prepared on the shown track, the live duration and position are used and a one-second update
	 * is scheduled while playing; otherwise the stored progress is shown.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if ((this.seekBar == null) || (this.audioService == null)) {return;}
		boolean isCurrentPlaylist = (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
		boolean isCurrentTrackPlaying = (isCurrentPlaylist) && (this.audioService.currentTrackIndex == this.trackIndex);
		if ((this.audioService.isPrepared()) && (isCurrentTrackPlaying)) {
			// The max is reset from the player's duration, replacing the value loadTrack derived
			// from the item.
			this.seekBar.setMax(this.audioService.getDuration());
			int currentPosition = this.audioService.getPosition();
			if (currentPosition > 0) {this.seekBar.setProgress(currentPosition); setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));}
			else {this.seekBar.setProgress(0); setCurrentTimeText("0:00");}
			int duration = this.audioService.getDuration();
			setTotalTimeText((duration > 0) ? TimeFormatter.formatMillis(duration) : "0:00");
			if (this.audioService.isPlaying()) {
				this.seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			// Not in the player: the stored progress is shown if the cache service is bound, and 0
			// otherwise.
			AudioItem currentItem = null;
			if (this.playlist != null) {
				currentItem = this.playlist.getItem(this.trackIndex);
			}
			if ((this.audioCacheService != null) && (currentItem != null)) {
				int restoredPlaybackPosition = this.audioCacheService.getProgress(currentItem.uri);
				if (restoredPlaybackPosition > 0) {
					this.seekBar.setProgress(restoredPlaybackPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(restoredPlaybackPosition));
				}
				else {
					this.seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			else {this.seekBar.setProgress(0);}
		}
		// The listener is replaced on each call. User drags seek the player only when it holds
		// this track, but the time text and stored progress always follow the drag, so the next
		// play starts from there through getSeekPosition.
		this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if ((fromUser) && (Podcast28119_Episode.this.audioService != null)) {
					boolean isPlayingCurrentTrack = false;
					if ((Podcast28119_Episode.this.playlist != null) && (Podcast28119_Episode.this.playlist.isSamePlaylist(Podcast28119_Episode.this.audioService.getPlaylist())) && (Podcast28119_Episode.this.audioService.currentTrackIndex == Podcast28119_Episode.this.trackIndex)) {isPlayingCurrentTrack = true;}
					if (isPlayingCurrentTrack) 
						Podcast28119_Episode.this.audioService.seekTo(progress);
					Podcast28119_Episode.this.setCurrentTimeText(TimeFormatter.formatMillis(progress));
					if (Podcast28119_Episode.this.audioCacheService != null) 
						Podcast28119_Episode.this.audioCacheService.setProgress(Podcast28119_Episode.this.getCurrentUrl(), progress);
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		// The pause button shows only while the player is actively playing this track.
		updatePlayPauseButtons((this.audioService.isPlaying()) && (isCurrentTrackPlaying));
	}
	/**
	 * Refreshes the bar once a second and reschedules itself only while playing. It stops once the
	 * service pauses or stops, or once onStop has cleared the bar or the service.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ((Podcast28119_Episode.this.seekBar == null) || (Podcast28119_Episode.this.audioService == null)) {
				return;
			}
			if ((!Podcast28119_Episode.this.audioService.isPlaying()) && (!Podcast28119_Episode.this.audioService.isPaused())) {
				return;
			}
			boolean isCurrentTrackPlaying = false;
			if ((Podcast28119_Episode.this.playlist != null) && (Podcast28119_Episode.this.playlist.isSamePlaylist(Podcast28119_Episode.this.audioService.getPlaylist())) && (Podcast28119_Episode.this.audioService.currentTrackIndex == Podcast28119_Episode.this.trackIndex)) {
				isCurrentTrackPlaying = true;
			}
			if (isCurrentTrackPlaying) {
				int currentPosition = Podcast28119_Episode.this.audioService.getPosition();
				if (currentPosition > 0) {
					Podcast28119_Episode.this.seekBar.setProgress(currentPosition); setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
				} else {
					Podcast28119_Episode.this.seekBar.setProgress(0); setCurrentTimeText("0:00");
				}
			}
			if (Podcast28119_Episode.this.audioService.isPlaying()) {
				Podcast28119_Episode.this.seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Starts the BlinkTimer that alternates the current-time text; syncPlaybackState and
	 * updatePlaybackState call it in the Paused state.
	 */
	private void startBlinking() {
		if (this.blinkTask != null) {
			this.blinkTask.start();
		}
	}
	/**
	 * Needs the time view as well; the text is left visible so it does not stay hidden mid-blink.
	 */
	private void stopBlinking() {
		if ((this.blinkTask != null) && (this.timeCurrentText != null)) {
			this.blinkTask.stop();
			this.timeCurrentText.setVisibility(View.VISIBLE);
		}
    }
	/**
	 * Shows exactly one of play and pause, and points the container's click at the matching
	 * listener, so tapping anywhere on it toggles playback.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.buttonsView == null) {
			this.buttonsView = findViewById(R.id.buttons);
		}
		if (this.buttonsView != null) {
			this.buttonsView.setOnClickListener(isPlaying ? this.pauseClickListener : this.playClickListener);
		}
		if (this.playButton != null) {
			this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	/**
	 * Reads state from the service instead of a broadcast. When the player is not on this track,
	 * it shows play and stops blinking. Otherwise it reacts per state like updatePlaybackState,
	 * and the Stopped case also restores the stored position after the reset.
	 */
	private void syncPlaybackState() {
		if (this.audioService == null) {return;}
		if (!isCurrentTrackPlaying()) {
			updatePlayPauseButtons(false);
			stopBlinking();
			return;
		}
		updatePlayPauseButtons(this.audioService.isPlaying());
		PlaybackState playbackState = this.audioService.getPlaybackState();
		CacheState cacheStatus;
		if (playbackState == PlaybackState.Playing) {
			updateSeekBar();
			stopBlinking();
			// The cache status is preferred when it is known; for example a DOWNLOADED file shows
			// DOWNLOADED, and NONE falls back to PLAYING.
			cacheStatus = resolveCacheStatus(getCurrentUrl(), CacheState.PLAYING);
			updateStatusText(cacheStatus);
		}
		else if (playbackState == PlaybackState.Paused) {
			startBlinking();
			cacheStatus = CacheState.PAUSED;
			updateStatusText(cacheStatus);
		}
		else if (playbackState == PlaybackState.Stopped) {
			resetSeekBar();
			restoreDownloadProgress(getCurrentUrl());
			stopBlinking();
			cacheStatus = resolveCacheStatus(getCurrentUrl(), CacheState.STOPPED);
			updateStatusText(cacheStatus);
		}
		else if (playbackState == PlaybackState.Preparing) {
			stopBlinking();
			if (this.playlist != null) {
				AudioItem currentTrack = this.playlist.getItem(this.trackIndex);
				// "Buffering" is shown only for a remote track with no cached copy; an unbound
				// cache service counts as not cached.
				if (currentTrack != null && currentTrack.isRemote() &&
						(this.audioCacheService == null || !this.audioCacheService.isCached(currentTrack.uri))) {
					showStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}
	// Applies a playback state reported by the audio service broadcast.
	private void updatePlaybackState(PlaybackState playbackState) {
		// Callers check first that the broadcast concerns this track; only Playing shows the pause
		// button.
		updatePlayPauseButtons(playbackState == PlaybackState.Playing);
		CacheState cacheStatus;
		if (playbackState == PlaybackState.Playing) {
			updateSeekBar();
			stopBlinking();
			cacheStatus = resolveCacheStatus(getCurrentUrl(), CacheState.PLAYING);
			updateStatusText(cacheStatus);
		}
		else if (playbackState == PlaybackState.Paused) {
			startBlinking();
			cacheStatus = CacheState.PAUSED;
			updateStatusText(cacheStatus);
		}
		else if (playbackState == PlaybackState.Stopped) {
			resetSeekBar();
			stopBlinking();
			cacheStatus = resolveCacheStatus(getCurrentUrl(), CacheState.STOPPED);
			updateStatusText(cacheStatus);
		}
		else if (playbackState == PlaybackState.Preparing) {
			stopBlinking();
			if (this.playlist != null) {
				AudioItem currentTrack = this.playlist.getItem(this.trackIndex);
				if (currentTrack != null && currentTrack.isRemote() &&
						(this.audioCacheService == null || !this.audioCacheService.isCached(currentTrack.uri))) {
					showStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}
	/**
	 * Visible when the service holds this playlist and its current index differs from the shown
	 * one. The menu is invalidated only when the visibility actually changes, which avoids
	 * needless rebuilds.
	 */
	private void updateGotoTrackItem() {
		if (this.gotoCurrentTrackItem != null) {
			boolean isVisible = this.gotoCurrentTrackItem.isVisible();
			boolean shouldBeVisible = (this.audioService != null) && (this.trackIndex != -1) && isPlaylistPlaying() && (this.playlist != null) && !isCurrentTrack();
			if (isVisible != shouldBeVisible) {
				this.gotoCurrentTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	/**
	 * Adjusts the three cached menu items and invalidates once if any changed. The invalidation
	 * reruns onPrepareOptionsMenu, whose rules (cancel while queued or downloading, all gated by
	 * showDownloadOptions) set the final state.
	 */
	private void updateMenuItems() {
		boolean invalidateOptionsMenu = false;
		if (this.audioCacheService == null || this.playlist == null) {
			if (this.downloadItem != null) {
				if (this.downloadItem.isVisible()) {
					this.downloadItem.setVisible(false);
					invalidateOptionsMenu = true;
				}
			}
			if (this.cancelDownloadItem != null) {
				if (this.cancelDownloadItem.isVisible()) {
					this.cancelDownloadItem.setVisible(false);
					invalidateOptionsMenu = true;
				}
			}
			if (this.deleteItem != null) {
				if (this.deleteItem.isVisible()) {
					this.deleteItem.setVisible(false);
					invalidateOptionsMenu = true;
				}
			}
		}
		else {
			// Download and cancel apply only to remote items not yet cached; cancel here requires
			// DOWNLOADING, not QUEUED.
			String currentUrl = getCurrentUrl();
			boolean isPlayable = false;
			AudioItem currentItem = this.playlist.getItem(this.trackIndex);
			if ((currentItem != null) && (currentItem.isRemote()) && (!this.audioCacheService.isCached(currentUrl))) {
				isPlayable = true;
			}
			if (this.downloadItem != null) {
				boolean isVisible = this.downloadItem.isVisible();
				boolean shouldBeVisible = (isPlayable) && (canStartDownload(currentUrl));
				if (isVisible != shouldBeVisible) {
					this.downloadItem.setVisible(shouldBeVisible);
					invalidateOptionsMenu = true;
				}
			}
			if (this.cancelDownloadItem != null) {
				boolean isVisible = this.cancelDownloadItem.isVisible();
				boolean shouldBeVisible = (isPlayable) && (isDownloading(currentUrl));
				if (isVisible != shouldBeVisible) {
					this.cancelDownloadItem.setVisible(shouldBeVisible);
					invalidateOptionsMenu = true;
				}
			}
			if (this.deleteItem != null) {
				boolean isVisible = this.deleteItem.isVisible();
				boolean shouldBeVisible = (currentItem != null) && (currentItem.isRemote()) && (this.audioCacheService.isCached(getCurrentUrl()));
				if (isVisible != shouldBeVisible) {
					this.deleteItem.setVisible(shouldBeVisible);
					invalidateOptionsMenu = true;
				}
			}
		}
		if (invalidateOptionsMenu) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Resets the bar to 0 and always resets the time text, even when the bar cannot be found.
	 */
	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void setCurrentTimeText(String string) {
		if (this.timeCurrentText == null) {
			this.timeCurrentText = (TextView)findViewById(R.id.time_current);
		}
		if (this.timeCurrentText != null)
			this.timeCurrentText.setText(string);
	}
	private void setTotalTimeText(String string) {
		if (this.timeTotalText == null) {
			this.timeTotalText = (TextView)findViewById(R.id.time_total);
		}
		if (this.timeTotalText != null)
			this.timeTotalText.setText(string);
	}
	private void showStatusMessage(String string) {
		if (this.statusText == null) {
			this.statusText = (TextView)findViewById(R.id.status_text);
		}
		if (this.statusText != null)
			this.statusText.setText(string);
	}
	/**
	 * STOPPED and READY clear the text; every other status shows its own label.
	 */
	private void updateStatusText(CacheState status) {
		if (this.statusText == null) {
			this.statusText = (TextView)findViewById(R.id.status_text);
		}
		if (this.statusText != null) {
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				this.statusText.setText("");
			} else {
				this.statusText.setText(status.getLabel(this));
			}
		}
	}
	/**
	 * When the player holds this track, the new status is stored together with the live position
	 * so the progress is not lost; otherwise only the status changes.
	 */
	private void setCacheStatus(String url, CacheState cacheStatus) {
		if ((url != null) && (this.audioCacheService != null) && (this.playlist != null)) {
			int seekPosition = -1;
			if (isCurrentTrackPlaying()) {
				seekPosition = this.audioService.getPosition();
			}
			if (seekPosition != -1) {
				this.audioCacheService.setProgressWithStatus(url, seekPosition, cacheStatus);
			}
			else {
				this.audioCacheService.setStatus(url, cacheStatus);
			}
		}
	}
	private void updateCacheStatus(String url) {
		if (this.audioCacheService != null) {
			CacheState cacheStatus = this.audioCacheService.getStatus(url);
			updateStatusText(cacheStatus);
		}
	}
	/**
	 * Visible only while progress is below the total: 40 of 100 shows the bar, 100 of 100 hides
	 * it.
	 */
	private void updateDownloadProgress(int progressBytes, int totalBytes) {
		if (this.downloadProgressBar == null) {
			this.downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (this.downloadProgressBar != null) {
			this.downloadProgressBar.setMax(totalBytes);
			this.downloadProgressBar.setProgress(progressBytes);
			this.downloadProgressBar.setVisibility((progressBytes < totalBytes) ? View.VISIBLE : View.GONE);
		}
	}
	private void hideDownloadProgress() {
		if (this.downloadProgressBar == null) {
			this.downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (this.downloadProgressBar != null) {
			this.downloadProgressBar.setVisibility(View.GONE);
		}
	}
	/**
	 * Applies the position stored by the cache service, the same value updateSeekBar and
	 * POSITION_CHANGED use, only when it is above 0 and the bar exists.
	 */
	private void restoreDownloadProgress(String currentUrl) {
		if (this.audioCacheService != null) {
			int downloadPosition = this.audioCacheService.getProgress(currentUrl);
			if (downloadPosition > 0 && getSeekBar() != null) {
				seekBar.setProgress(downloadPosition);
				setCurrentTimeText(TimeFormatter.formatMillis(downloadPosition));
			}
		}
	}
	/**
	 * Returns the bar's position in milliseconds, or 0 when the bar cannot be found.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return this.seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Reacts to cache service broadcasts. Apart from LOADED, which is matched by file name, each
	 * action is applied only when its URL equals the shown track's URL.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			String action = broadcastIntent.getAction();
			if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = broadcastIntent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");
				if (filename != null && 
						(filename.equals("audio_cache.dat") || filename.equals("Podcast28119_cache.dat"))) {
					// Only the shared cache file or this podcast's file affects the menu.
					updateMenuItems();
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String url = broadcastIntent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					if (url.equals(getCurrentUrl())) {
						updateMenuItems();
					}
				}
			}

			else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String url = broadcastIntent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					// Both a finished download and an already cached file end the download view:
					// the bar is hidden, the status becomes DOWNLOADED, and that status is stored
					// together with the live position when playing.
					if (url.equals(getCurrentUrl())) {
						hideDownloadProgress();
						updateMenuItems();
						updateStatusText(CacheState.DOWNLOADED);
						setCacheStatus(url, CacheState.DOWNLOADED);
					}
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED".equals(action)) {
				String url = broadcastIntent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					if (url.equals(getCurrentUrl())) {
						// The deleted message is shown for 4.5 seconds, after which the status is
						// recomputed: the player's playing or paused state wins, and the cache
						// status for the current URL is used otherwise.
						showStatusMessage(context.getString(R.string.status_deleted));
						if (Podcast28119_Episode.this.uiHandler != null) {
							Podcast28119_Episode.this.uiHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (Podcast28119_Episode.this.audioService != null) {
										if (Podcast28119_Episode.this.audioService.isPlaying()) {
											updateStatusText(CacheState.PLAYING);
										}
										else if (Podcast28119_Episode.this.audioService.isPaused()) {
											updateStatusText(CacheState.PAUSED);
										}
										else if (Podcast28119_Episode.this.audioCacheService != null) {
											updateStatusText(audioCacheService.getStatus(getCurrentUrl()));
										}
									}
									else if (Podcast28119_Episode.this.audioCacheService != null) {
										updateStatusText(audioCacheService.getStatus(getCurrentUrl()));
									}
									updateMenuItems();
								}
							}, 4500L);
						}
						Toast.makeText(Podcast28119_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED".equals(action)) {
				String url = broadcastIntent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					if (url.equals(getCurrentUrl())) {
						updateStatusText(CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR".equals(action)) {
				String url = broadcastIntent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					if (url.equals(getCurrentUrl())) {
						String errorMessage = broadcastIntent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
						// A non-empty error text from the service is shown inside the
						// error_message string; otherwise the generic ERROR label is used.
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							showStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else {
							updateStatusText(CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = broadcastIntent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILE");
				if ((file != null) && (file.length() > 0)) {
					if (file.equals(getCurrentUrl())) {
						String stateName = broadcastIntent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATUS");
						if (stateName != null) {
							// The extra carries an enum constant name; a name that is not a
							// CacheState makes valueOf throw IllegalArgumentException.
							CacheState state = CacheState.valueOf(stateName);
							updateStatusText(state);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Reacts to progress, cancellation and error broadcasts from the file downloader for the shown
	 * URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			String action = broadcastIntent.getAction();
			if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = broadcastIntent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					if (url.equals(getCurrentUrl())) {
						long progressBytes = broadcastIntent.getLongExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PROGRESS_BYTES", 0);
						long totalBytes = broadcastIntent.getLongExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TOTAL_BYTES", 0);
						// A total of 0 means the size is unknown: only the downloaded amount is
						// shown and the progress bar is not updated.
						if (totalBytes > 0) {
							showStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
							// Both byte counts go through the same conversion before reaching the
							// int-based progress bar, keeping their ratio.
							updateDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
						}
						else {
							showStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = broadcastIntent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					if (url.equals(getCurrentUrl())) {
						updateStatusText(CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = broadcastIntent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					if (url.equals(getCurrentUrl())) {
						String errorMessage = broadcastIntent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							showStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else {
							updateStatusText(CacheState.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Reacts to audio service broadcasts: state changes, position updates, track changes and
	 * errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			String action = broadcastIntent.getAction();
			if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = broadcastIntent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATE");
				int playerType = broadcastIntent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)broadcastIntent.getParcelableExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.CURRENT_ITEM");
				// A state is applied only for player type 2, when the playlist's current index is
				// the shown track and the broadcast item matches the playlist's current item. Any
				// other state broadcast resets the bar and buttons, because the player is then on
				// something else.
				if ((playerType == 2) && (Podcast28119_Episode.this.playlist != null) && (currentItem != null) && ((Podcast28119_Episode.this.playlist.getCurrentIndex() == trackIndex) && (currentItem.isSameAs(Podcast28119_Episode.this.playlist.getCurrentItem())))) {
					// The STATE extra is an enum constant name; a null or unknown name makes
					// valueOf throw.
					updatePlaybackState(PlaybackState.valueOf(playbackState));
					if (PlaybackState.valueOf(playbackState) == PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				}
				else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED".equals(action)) {
				String url = broadcastIntent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILE");
				// The FILE extra must equal the shown URL; the position, defaulting to 0, also
				// becomes the stored progress for that URL.
				if (isCurrentFile(url)) {
					int position = broadcastIntent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(url, position);
					}
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// the episode screen shows no now-playing text
			}

			else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED".equals(action)) {
				// Loads whichever index the service reports; -1 or an index with no item leaves
				// the screen unchanged inside loadTrack.
				int newTrackIndex = broadcastIntent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", -1);
				if (newTrackIndex != Podcast28119_Episode.this.trackIndex) {
					loadTrack(newTrackIndex);
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR".equals(action)) {
				// The generic error label is shown only while the audio service is connected.
				if (Podcast28119_Episode.this.audioService != null) {
					updateStatusText(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Plays with the preferred mode; updatePlayPauseButtons also attaches it to the buttons
	 * container.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			playEpisode(Podcast28119_Episode.this.playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pauses only when the player holds the shown track, through pausePlayback.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			Podcast28119_Episode.this.pausePlayback();
		}
	}

	/**
	 * Each tick sets the current-time text to the state in blinkVisible and then flips the flag,
	 * so successive ticks alternate visible and invisible; nothing happens before the time view
	 * has been looked up.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (Podcast28119_Episode.this.timeCurrentText != null) {
				if (Podcast28119_Episode.this.blinkVisible) {
					Podcast28119_Episode.this.timeCurrentText.setVisibility(View.VISIBLE);
				} else {
					Podcast28119_Episode.this.timeCurrentText.setVisibility(View.INVISIBLE);
				}
				Podcast28119_Episode.this.blinkVisible = !Podcast28119_Episode.this.blinkVisible;
			}
		}
	});
}
