/*
 * Shows one podcast episode from a loaded playlist and drives its playback and offline caching
 * through two bound services: an audio service that plays the playlist, and an audio cache service
 * that downloads files and keeps a cache state and a saved position for each URL. onStart binds
 * both services and registers three local broadcast receivers, and onStop unbinds the services,
 * unregisters the receivers and clears the flags. The receivers turn service broadcasts into
 * updates of the seek bar, status text, play/pause buttons and menu items, and most of them drop
 * any event whose URL is not the displayed track's. The field trackIndex selects the displayed
 * item and getCurrentUrl derives every URL comparison from it, so showTrack sets it before running
 * its other updates. User actions from the buttons, the context menu and the options menu reach
 * the services either as direct calls on a bound service or as intents passed to startService.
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

import com.welmebex.Anasheed_Mishari_Alafasy.AudioService.PlaybackState;
import com.welmebex.Anasheed_Mishari_Alafasy.CacheItem.CacheState;

import java.util.Date;

public class Podcast28107_Episode
    extends AndromoActivity
{
	/**
	 * Click handler for the pause button, and for the buttons container while playback runs;
	 * updateControls swaps it in. The pause is ignored unless the audio service holds this
	 * playlist at the displayed track.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Click handler for the play button, and for the buttons container while nothing plays. It
	 * starts the displayed track with playbackMode, which is STREAM until onStart replaces it with
	 * the stored preference.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			playWithMode(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Handles cache-service broadcasts registered in onStart. LOADED matches on the two cache file
	 * names this activity loads. Every other branch acts only when the URI or file extra equals
	 * the displayed track's URL, so events about other episodes change nothing on this screen.
	 */
	public class AudioCacheServiceReceiver
	    extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// LOADED carries a cache file name rather than a URL, and only the shared file and
			// this podcast's own file refresh the menu. Both names are the ones passed to
			// setCurrentFile and loadAndMerge when the cache service connects or when onStart
			// finds it already bound.
			if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");
				if (fileName != null &&
					(fileName.equals("audio_cache.dat") ||
					 fileName.equals("Podcast28107_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
				// A missing or empty URI is ignored. getCurrentUrl returns an empty string when no
				// item is shown, so without the length check an empty URI would match that empty
				// URL.
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(Podcast28107_Episode.this.getCurrentUrl()))
					{
						updateMenuItems();
			        }
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				     "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(Podcast28107_Episode.this.getCurrentUrl()))
					{
						// The progress bar is hidden first, and the status is then stored together
						// with the current playback position when the audio service is on this
						// episode.
						hideDownloadProgress();
						updateMenuItems();
						showStatus(CacheState.DOWNLOADED);
						saveStatus(fromUri, CacheState.DOWNLOADED);
			        }
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(Podcast28107_Episode.this.getCurrentUrl()))
					{
						// The deleted message stays up for 4.5 seconds, and then the posted
						// runnable replaces it with the live state. uiHandler is final and always
						// assigned, so its null check always passes.
						showStatusText(context.getString(R.string.status_deleted));
						if (uiHandler != null)
							uiHandler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									// After the delay the status is worked out again: playing or
									// paused from the audio service comes first, then the cache
									// entry's own state. If neither service is bound at that
									// moment, the deleted text stays, because onStop may have
									// cleared both fields in the meantime.
									if (audioService != null)
									{
										if (audioService.isPlaying())
											showStatus(CacheState.PLAYING);
										else if (audioService.isPaused())
											showStatus(CacheState.PAUSED);
										else if (audioCacheService != null)
											showStatus(audioCacheService.getStatus(getCurrentUrl()));
									}
									else if (audioCacheService != null)
										showStatus(audioCacheService.getStatus(getCurrentUrl()));
									updateMenuItems();
								}
							}, 4500);
						Toast.makeText(Podcast28107_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			        }
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(Podcast28107_Episode.this.getCurrentUrl()))
					{
						showStatus(CacheState.CANCELLED);
						updateMenuItems();
			        }
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(Podcast28107_Episode.this.getCurrentUrl()))
					{
						String errorMessage = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
						// A non-empty error message from the cache service is formatted into the
						// error_message string; a missing or empty one shows the generic ERROR
						// label instead.
						if (errorMessage != null && errorMessage.length() > 0)
							showStatusText(context.getString(R.string.error_message, errorMessage));
						else
							showStatus(CacheState.ERROR);
						updateMenuItems();
			        }
				}
			}
			else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String file = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILE");
				if (file != null && file.length() > 0)
				{
					if (file.equals(Podcast28107_Episode.this.getCurrentUrl()))
					{
						// The new state arrives as the name of a CacheState constant and is turned
						// back into the enum with valueOf. A missing name skips the update.
						String stateName = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATUS");
						if (stateName != null)
		                {
							CacheState state = CacheState.valueOf(stateName);
							showStatus(state);
							updateMenuItems();
		                }
			        }
				}
			}
		}
	}

	/**
	 * Handles audio-service broadcasts. A state change is applied only when it comes from this
	 * player type and concerns the displayed track; any other state change puts this screen back
	 * into its idle look.
	 */
	public class AudioServiceReceiver
        extends BroadcastReceiver
    {

		@Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED".equals(action))
            {
	            String stateName = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATE");
	            int playerType = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 0);
	            AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.CURRENT_ITEM");
	        	// All five conditions must hold: the broadcast player type equals
	        	// CURRENT_PLAYER_TYPE (2), a playlist and a broadcast item exist, the playlist's
	        	// current index equals the displayed track, and the broadcast item is the same as
	        	// that playlist entry. Example: if the service moves to index 3 while index 1 is
	        	// displayed, the index test fails and the else branch resets this screen.
	        	if (playerType == CURRENT_PLAYER_TYPE && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
	        	{
	        		showPlaybackState(PlaybackState.valueOf(stateName));
        	        // When playback of the displayed track starts, the go-to-current-track item is
        	        // checked again, because whether it should show depends on which track the
        	        // playlist is on.
        	        if (PlaybackState.valueOf(stateName) == PlaybackState.Playing)
        	        	updateGotoTrackItem();
	        	}
	        	else
	        	{
	        		// Playback now belongs to another track or player, so the seek bar returns to
	        		// 0:00, the play button shows again and any pause blinking stops.
	        		resetProgress();
        			updateControls(false);
        	        stopBlinking();
	        	}
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED".equals(action))
            {
            	String file = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILE");
            	// Position updates for other files are ignored. For the displayed file the seek
            	// bar and time text follow the service, and the position is also stored in the
            	// cache service so restoreCachedProgress can show it again later.
            	if (isCurrentFile(file))
            	{
		            // The position is in milliseconds, the same unit as the seek bar max, which is
		            // set from the service duration or from item.duration * 1000.
		            int seekPosition = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_POSITION", 0);
		            if (getSeekBar() != null)
		            {
		            	seekBar.setProgress(seekPosition);
		            	String timeString = TimeFormatter.formatMillis(seekPosition);
		            	setCurrentTime(timeString);
		            }
		            if (audioCacheService != null)
		            	audioCacheService.setProgress(file, seekPosition);
              	}
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
			}
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED".equals(action))
            {
            	// This local trackIndex hides the field of the same name, so the comparison
            	// reaches the field through the outer instance. showTrack runs only when the
            	// service reports a track other than the displayed one.
            	int trackIndex = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", -1);
            	if (trackIndex != Podcast28107_Episode.this.trackIndex)
                    showTrack(trackIndex);
			}
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR".equals(action))
            {
                // Service errors are shown only while the audio service is bound, and they are not
                // filtered by track.
                if (audioService != null)
                	showStatus(CacheState.ERROR);
            }
        }
    }

	/**
	 * Handles downloader broadcasts for the displayed URL: progress goes into the status text and
	 * the download progress bar, and cancel or error hides the bar and refreshes the menu.
	 */
	public class FileDownloaderReceiver
	    extends BroadcastReceiver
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
					if (fromUri.equals(Podcast28107_Episode.this.getCurrentUrl()))
					{
						long progressBytes = intent.getLongExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TOTAL_BYTES", 0);
						// With a known total, the text shows both sizes and the bar is sized to
						// match. With a total of 0, which is the default when the extra is absent,
						// only the downloaded size is shown and the bar is left as it was.
						if (totalBytes > 0)
						{
							String fileSizeWithTotal = context.getString(R.string.downloading_x_of_y_bytesize);
							String progress = TimeFormatter.formatProgress(context, progressBytes, totalBytes, fileSizeWithTotal);
							showStatusText(progress);
							
							// ProgressBar takes int values, so both byte counts go through the
							// same toProgressUnits call and max and progress stay in one unit.
							int progressKb = TimeFormatter.toProgressUnits(progressBytes);
							int totalKb = TimeFormatter.toProgressUnits(totalBytes);
							if (downloadProgress == null)
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							if (downloadProgress != null)
							{
								downloadProgress.setMax(totalKb);
								downloadProgress.setProgress(progressKb);
								// The bar shows while progress is below the total and hides once
								// progress reaches it; for example, 512 of 512 units hides it.
								downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
							}
				        }
						else
						{
							String fileSize = context.getString(R.string.downloading_x_bytesize);
							String progress = TimeFormatter.formatProgress(context, progressBytes, fileSize);
							showStatusText(progress);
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
					if (fromUri.equals(Podcast28107_Episode.this.getCurrentUrl()))
					{
						showStatus(CacheState.CANCELLED);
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
					if (fromUri.equals(Podcast28107_Episode.this.getCurrentUrl()))
					{
						String errorMessage = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
							showStatusText(context.getString(R.string.error_message, errorMessage));
						else
							showStatus(CacheState.ERROR);
						hideDownloadProgress();
						updateMenuItems();
			        }
				}
			}
		}
	}

	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	/** Seek bar refresh interval, in milliseconds. */
    private static final int BROADCAST_NOTIFICATION_INTERVAL = 1000;
    
	/** Current player type. */
	private static final int CURRENT_PLAYER_TYPE = 2;

	/** Key for the "track" key/value pair. */
	private static final String KEY_TRACK = "Track";

	/** Context menu item IDs. */
	private static final int MENU_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ID_DOWNLOAD = 12;
	private static final int MENU_ID_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ID_STREAM = 14;
	private static final int MENU_ID_PLAY = 15;
	private static final int MENU_ID_PAUSE = 16;
	private static final int MENU_ID_STOP = 17;
	private static final int MENU_ID_REWIND = 18;
	private static final int MENU_ID_DELETE = 19;

	/**
	 * Adds the item only when the menu has no item with that ID. This lets onCreateContextMenu ask
	 * for the same entry from several branches without getting duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int stringId)
	{
		if (menu.findItem(itemId) == null)
			menu.add(0, itemId, 0, stringId);
	}

    /**
     * Looked up once in onCreate from a resource name; -1 means the lookup has not run yet.
     */
    int analyticsId = -1;
	
	
	/**
	 * The visibility the blink runnable applies on its next tick; the runnable flips it after each
	 * tick.
	 */
	private boolean blinkVisible;
    /**
     * Holds the cache service while bound and null otherwise. Binding completes asynchronously and
     * onStop clears the field, so its uses check for null first.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * cacheServiceBound becomes true in onServiceConnected, while cacheServiceBindRequested is set
     * as soon as bindService is called, so onStart does not bind twice before the connection
     * arrives. onStop unbinds when either flag is set and then clears both.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;
    private MenuItem cancelDownloadItem;
    private TextView currentTimeText;
    private MenuItem deleteItem;
    private static boolean downloadEnabled;
    private MenuItem downloadItem;
    /**
     * Found lazily by the download receiver and hideDownloadProgress.
     */
    private ProgressBar downloadProgress;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private MenuItem gotoCurrentTrackItem;
    private View buttonsView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    
    /**
     * The playlist on display. It comes from Podcast28107_PlaylistManager, or is replaced by the
     * service's own instance when the two describe the same playlist, so reads of the current
     * index and state follow the service.
     */
    private Playlist playlist;
    
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler uiHandler = new Handler();
    
    /**
     * Set in onCreate. onStart registers the three receivers with it and onStop unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;

	/**
	 * Reads the position from the service while it plays and writes it to the seek bar, then
	 * reposts itself through the seek bar once per BROADCAST_NOTIFICATION_INTERVAL. When the
	 * service is paused it updates the bar once and does not repost, so the loop stops until
	 * updateSeekBar starts it again. The bar only moves while the service is on the displayed
	 * track of this playlist.
	 */
	private Runnable progressUpdater = new Runnable()
    {
		public void run()
		{
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	            if (isCurrentTrack)
	            {
		            int seekPosition = audioService.getPosition();
		            // A position of zero or below shows 0:00 instead of a formatted time.
		            if (seekPosition > 0)
		            {
		            	seekBar.setProgress(seekPosition);
		            	setCurrentTime(TimeFormatter.formatMillis(seekPosition));
		            }
		            else
		            {
		            	seekBar.setProgress(0);
		            	setCurrentTime("0:00");
		            }
             	}
	            if (audioService.isPlaying())
	            	seekBar.postDelayed(progressUpdater, BROADCAST_NOTIFICATION_INTERVAL);
			}
		}
    };
	
	/**
	 * Cached lookup of the status view. onStop clears it together with seekBar, so both views are
	 * found again after a restart.
	 */
	private TextView statusText;

	/**
	 * On connect, the shared cache file is made current and this podcast's cache file is merged
	 * into it. The connection then shows the cached state of the displayed track and, when the
	 * player is not on that track, restores its saved position.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
            // serviceReference.get() may give null, which the check below handles;
            // cacheServiceBound is set in either case.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null)
            {
            	audioCacheService.setCurrentFile("audio_cache.dat");
            	audioCacheService.loadAndMerge("Podcast28107_cache.dat");
            	if (playlist != null)
            	{
	            	AudioItem item = playlist.getItem(trackIndex);
	            	if (item != null)
	            	{
	            		updateCacheStatus(item.uri);
	                	boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	                	// The stored position is restored only for a track the audio service is
	                	// not on, so it does not overwrite the live position that updateSeekBar
	                	// shows.
	                	if (!isCurrentTrack)
	                		restoreCachedProgress(item.uri);
	            	}
	            	updateMenuItems();
            	}
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheServiceBound = false;
            audioCacheService = null;
        }
	};

	/** Service connection for audio service. */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // A null service returns before serviceBound is set. onStart's serviceBindRequested
            // guard still keeps a second bind from starting.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            if (audioService == null)
            {
                return;
            }

            serviceBound = true;
            
        	updateSeekBar();
            
        	// With a playlist of its own, the activity either hands that playlist to an idle
        	// service or adopts the service's copy. A service that is preparing, playing or paused
        	// on a different playlist keeps its own.
        	if (playlist != null)
        	{
		        Playlist servicePlaylist = audioService.getPlaylist();
		        // An empty service takes this playlist and player type, so a later PLAY intent's
		        // track index refers to it.
		        if (servicePlaylist == null || servicePlaylist.size() == 0)
	        	{
		        	audioService.setPlaylist(playlist);
		        	audioService.playerType = CURRENT_PLAYER_TYPE;
	        	}
		        else
		        {
		        	// After this assignment the activity and the service hold the same playlist
		        	// object, so its current index and playbackState are shared.
		        	if (playlist.isSamePlaylist(servicePlaylist))
		        		playlist = servicePlaylist;
		        	else if (servicePlaylist.playbackState != PlaybackState.Preparing && servicePlaylist.playbackState != PlaybackState.Playing && servicePlaylist.playbackState != PlaybackState.Paused)
		        	{
			        	audioService.setPlaylist(playlist);
			        	audioService.playerType = CURRENT_PLAYER_TYPE;
		        	}
		        }
				// Menu visibility depends on the service's playlist, which may have changed above.
				supportInvalidateOptionsMenu();
	            if (audioService != null)
	            {
		            // A service paused on the displayed track starts the blinking time, as
		            // showPlaybackState does for Paused.
		            boolean isCurrentTrack = playlist.getCurrentIndex() == trackIndex;
		            if (isCurrentTrack && audioService.state == PlaybackState.Paused)
		            {
		            	AudioItem playlistItem = playlist.getCurrentItem();
			        	if (playlistItem != null)
			        		if (playlistItem.isSameAs(audioService.getCurrentItem()))
			        			startBlinking();
		            }
	            }
        	}
        	else
        	{
        		// Without a playlist of its own, the activity adopts the service's playlist under
        		// three conditions: the playlist is not empty, it was set by this player type, and
        		// its recorded activity matches this one, either by full class name or because
        		// this class name contains the recorded simple name. The service's current track
        		// is then shown.
        		Playlist servicePlaylist = audioService.getPlaylist();
        		if (servicePlaylist != null && servicePlaylist.size() > 0)
        		{
        			if (audioService.getPlayerType() == CURRENT_PLAYER_TYPE)
        			{
        				String activityClassName = getClass().getName();
        				if (activityClassName.equals(servicePlaylist.activityClassName) || (activityClassName.contains(servicePlaylist.activitySimpleName)))
        				{
		        			playlist = servicePlaylist;
		        			showTrack(playlist.getCurrentIndex());
        				}
	    			}
        		}
        	}
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
            audioService = null;
        }
    };

	private AudioServiceReceiver audioServiceReceiver;
    
	/** Color used for tinting images and text. */
	private int tintColor = 0xDFFFFFFF;

	/**
	 * The last primary colour from onToolbarSwatchReady, used as the background of the controls
	 * and the header.
	 */
	private int toolbarColor;

	/**
	 * Index of the displayed item, -1 until showTrack accepts one. It is saved in the instance
	 * state, and getCurrentUrl and every track comparison read it.
	 */
	private int trackIndex = -1;
	

	/**
	 * The cache service's stored state for the URL, or NONE while that service is not bound.
	 */
	private CacheState getCacheStatus(String fileName)
	{
		CacheState status = CacheState.NONE;
		if (audioCacheService != null)
			status = audioCacheService.getStatus(fileName);
		return status;
	}

	/**
	 * URI of the displayed item, or an empty string when there is no playlist or no item at
	 * trackIndex. Broadcast handlers compare URIs against this value, and most reject empty URIs
	 * first.
	 */
	private String getCurrentUrl()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		return "";
	}

	/**
	 * Seek bar progress in milliseconds, used as the SEEK_TO start position of PLAY intents; 0
	 * when no seek bar is found.
	 */
	private int getSeekPosition()
	{
		SeekBar seekBar = getSeekBar();
		if (seekBar != null)
	        return seekBar.getProgress();
		return 0;
	}

	/**
	 * Lazy lookup. updateSeekBar finds the view again on every call, and onStop clears the cached
	 * reference.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * True only for a non-empty name equal to the displayed URL, so an empty name never matches
	 * the empty URL returned for a missing item.
	 */
	private boolean isCurrentFile(String file)
	{
		if (file != null && file.length() > 0)
		{
			String currentUrl = getCurrentUrl();
			if (file.equals(currentUrl))
				return true;
		}
		return false;
	}

	/**
	 * Compares the playlist's own current index with the displayed track and does not ask the
	 * service, unlike isPlayingCurrentTrack.
	 */
	private boolean isCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True only for DOWNLOADING. A QUEUED entry counts as not downloading here, unlike in
	 * isQueuedOrDownloading.
	 */
	private boolean isDownloading(String fileName)
	{
		boolean downloading = false;
		if (audioCacheService != null)
		{
			CacheState status = audioCacheService.getStatus(fileName);
			downloading = status == CacheState.DOWNLOADING;
		}
		return downloading;
	}

	/**
	 * True when the bound service holds the same playlist, whatever track it is on.
	 */
	private boolean isPlaylistActive()
    {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

	/**
	 * True whenever the service holds this playlist and its track index is the displayed one. It
	 * does not check whether the service is playing, paused or stopped.
	 */
	private boolean isPlayingCurrentTrack()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * False while the cache service is unbound.
	 */
	private boolean isQueuedOrDownloading(String fileName)
	{
		boolean downloading = false;
		if (audioCacheService != null)
		{
			CacheState status = audioCacheService.getStatus(fileName);
			downloading = status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
		}
		return downloading;
	}

	/**
	 * Marks the cache entry PAUSED and then sends a PAUSE intent to the audio service. Does
	 * nothing when the service is on another track or another playlist.
	 */
	private void pausePlayback()
	{
		boolean isCurrentTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex; 
		if (isCurrentTrack)
		{
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentUrl(), CacheState.PAUSED);
			final String ACTION_PAUSE = "com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PAUSE";
			Intent serviceIntent = new Intent(ACTION_PAUSE, null, getApplicationContext(), AudioService.class);
			startService(serviceIntent);
		}
	}

	/**
	 * Starts the displayed track by one of three paths. Assets and local files play at once.
	 * Remote items that are not live streams play from the cache when cached, stream when mode is
	 * STREAM, and otherwise start a download with the flag true; the download-only menu entries
	 * pass false. Live streams and items matching none of these tests start nothing. Each PLAY
	 * intent carries the track index, the player type and the seek bar position.
	 */
	private void playWithMode(PlayerType mode)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			// The bound service receives this playlist before the intent is sent, so the
			// TRACK_INDEX extra refers to it.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = CURRENT_PLAYER_TYPE;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				if (!item.isAsset() && !item.isLocalFile())
				{
					if (!item.isLiveStream() && item.isRemote())
					{
						if (audioCacheService != null)
						{
							if (audioCacheService.isCached(item.uri))
							{
								Intent serviceIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
								serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", CURRENT_PLAYER_TYPE);
								int seekPosition = getSeekPosition();
								serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekPosition);
								// Saving the start position in the cache lets
								// restoreCachedProgress show it again if the screen is rebuilt
								// before the service reports a position.
								audioCacheService.setProgress(item.uri, seekPosition);
								// The label reads STREAMING only when the service is already on
								// this file and streaming it; otherwise the cached file gives
								// PLAYING.
								showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
								startAudioService(serviceIntent);
								return;
							}
							if (mode == PlayerType.STREAM)
							{
								Intent serviceIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
								serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", CURRENT_PLAYER_TYPE);
								int seekPosition = getSeekPosition();
								serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(item.uri, seekPosition);
								// The reverse of the cached case: PLAYING only when the service is
								// already playing this file from the cache, STREAMING otherwise.
								showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheState.PLAYING : CacheState.STREAMING);
								startAudioService(serviceIntent);
								return;
							}
							// Outside STREAM mode, an uncached item is downloaded.
							// canStartDownload refuses a file that is queued, downloading,
							// downloaded or playing, and in that case nothing happens.
							if (canStartDownload(item.uri))
							{
								String url = item.uri;
								if (url != null && url.length() > 0)
								{
									// A download needs writable external storage; without it the
									// user gets a toast and no download is requested.
									if (StorageUtils.isExternalStorageWritable())
									{
										audioCacheService.setProgress(item.uri, getSeekPosition());
										if (!audioCacheService.downloadFile(url, true))
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										return;
									}
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
						else
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					// Assets and local files skip the cache checks and always show PLAYING.
					Intent serviceIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", CURRENT_PLAYER_TYPE);
					int seekPosition = getSeekPosition();
					serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null)
						audioCacheService.setProgress(item.uri, seekPosition);
					showStatus(CacheState.PLAYING);
					startAudioService(serviceIntent);
				}
			}
		}
	}

	/**
	 * Moves the seek bar and the current time to the position the cache stored for the URL. A
	 * stored value of 0 or less leaves the bar as it is. Example: a stored 95000 sets progress to
	 * 95000 and the time text to formatMillis(95000).
	 */
	private void restoreCachedProgress(String fileName)
    {
        if (audioCacheService != null)
        {
	        int duration = audioCacheService.getProgress(fileName);
	        if (duration > 0 && getSeekBar() != null)
	        {
	            seekBar.setProgress(duration);
	            setCurrentTime(TimeFormatter.formatMillis(duration));
	        }
        }
    }

	/** Stores the status, and the playback position when known, in the audio cache. */
	private void saveStatus(String fileName, CacheState cacheState)
	{
		if (fileName != null && audioCacheService != null && playlist != null)
		{
			int position;
			// A position is known only while the service is on the displayed track. Otherwise -1
			// marks it unknown and only the status is stored.
			if (isPlayingCurrentTrack())
				position = audioService.getPosition();
			else
				position = -1;
			if (position != -1)
				audioCacheService.setProgressWithStatus(fileName, position, cacheState);
			else
				audioCacheService.setStatus(fileName, cacheState);
		}
	}

	/**
	 * Finds the time view lazily; if the layout has no such view, the text is dropped.
	 */
	private void setCurrentTime(String durationString)
	{
		if (currentTimeText == null)
		{
	        currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
			currentTimeText.setText(durationString);
	}

	/**
	 * Same lazy lookup as setCurrentTime, for the total-duration view.
	 */
	private void setTotalTime(String durationString)
	{
		if (totalTimeText == null)
		{
	        totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
			totalTimeText.setText(durationString);
	}

	/**
	 * Maps a service playback state to buttons, blinking and status text. Playing and Stopped keep
	 * the cache's own state and fall back to PLAYING or STOPPED only when the cache reports NONE,
	 * so a label such as DOWNLOADED stays. Paused always shows PAUSED. Preparing shows buffering
	 * text only for a remote item that is not in the cache.
	 */
	private void showPlaybackState(PlaybackState state)
	{
    	updateControls(state == PlaybackState.Playing);
        if (state == PlaybackState.Playing)
	    {
        	updateSeekBar();
	        stopBlinking();
	        String currentUrl = getCurrentUrl();
	        CacheState cacheState = resolveStatus(currentUrl, CacheState.PLAYING);
	        showStatus(cacheState);
	    }
	    else if (state == PlaybackState.Paused)
	    {
	        startBlinking();
	        showStatus(CacheState.PAUSED);
	    }
        else if (state == PlaybackState.Stopped)
	    {
	        resetProgress();
	        stopBlinking();
	        String currentUrl = getCurrentUrl();
	        CacheState cacheState = resolveStatus(currentUrl, CacheState.STOPPED);
	        showStatus(cacheState);
	    }
    	else if (state == PlaybackState.Preparing)
    	{
    	    stopBlinking();
    	    if (playlist != null)
    	    {
    	    	AudioItem item = playlist.getItem(trackIndex);
    	    	if (item != null)
    	    	{
    	    		if (item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri)))
    	    			showStatusText(getString(R.string.buffering));
    	    	}
    	    }
    	}
	}

	/**
	 * STOPPED and READY clear the text instead of showing a label; every other state shows the
	 * label that CacheState gives for this context.
	 */
	private void showStatus(CacheState cacheState)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY)
		        statusText.setText("");
			else
				statusText.setText(cacheState.getLabel(this));
		}
	}

	/**
	 * Shows free text such as progress, errors or buffering, using the same lazily found view as
	 * showStatus.
	 */
	private void showStatusText(String status)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
	        statusText.setText(status);
	}

	/**
	 * Makes trackIndex the displayed item and refreshes everything that depends on it: header
	 * texts, cache status, the download bar, the saved position, the duration, the menus and the
	 * button state. If the playlist has no item at the index, trackIndex and the screen stay
	 * unchanged. trackIndex is assigned first because getCurrentUrl and every later helper read
	 * it.
	 */
	private void showTrack(int trackIndex)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
		        this.trackIndex = trackIndex;
		        String title = item.title;
		        String description = item.description;
		        
		        String dateText = "";
		        String playlistDateText = item.date;
		        // A date that DateParser can read becomes relative text, abbreviated and with
		        // minute resolution; an unreadable date is shown as written.
		        if (playlistDateText != null && playlistDateText.length() > 0)
		        {
		            Date itemDate = DateParser.parse(playlistDateText);
		        	Date currentDate = new Date();
		        	if (itemDate != null)
		        		dateText = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
		        	else
		        		dateText = playlistDateText;
		        }
		        
		        TextView titleView = (TextView)findViewById(R.id.title_text);
		        if (titleView != null)
		     	    titleView.setText(title);

		        TextView trackView = (TextView)findViewById(R.id.track_text);
		        if (this.trackIndex != -1 && playlist != null)
		        {
		            // Shown one-based through the x_of_y string; for example, index 2 in a 10-item
		            // playlist gives the arguments 3 and 10.
		            String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
		     	    if (trackView != null)
		     	    {
		     	        trackView.setText(trackText);
		     	        trackView.setVisibility(View.VISIBLE);
		     	    }
		        }
		        else
		        {
		     	    if (trackView != null)
		     	        trackView.setVisibility(View.GONE);
		        }
		        
		        TextView dateView = (TextView)findViewById(R.id.date_text);
		        if (dateText != null && dateText.length() > 0)
		        {
		     	    if (dateView != null)
		     	    {
		     	        dateView.setText(dateText);
		     	        dateView.setVisibility(View.VISIBLE);
		     	    }
		        }
		        else
		        {
		     	    if (dateView != null)
		     	        dateView.setVisibility(View.GONE);
		        }
		        
		        TextView descriptionView = (TextView)findViewById(R.id.description_text);
		        if (descriptionView != null)
		        	descriptionView.setText(description == null ? getString(R.string.no_description) : description);
		        
		        TextView artistHeaderView = (TextView)findViewById(R.id.artist_heading);
		        View artistLineView = findViewById(R.id.artist_line);
		        TextView artistView = (TextView)findViewById(R.id.artist_text);
		        String artistName = "";
		        if (artistName.length() > 0)
		        {
		        	if (artistHeaderView != null)
		        		artistHeaderView.setVisibility(View.VISIBLE);
		        	if (artistLineView != null)
		        		artistLineView.setVisibility(View.VISIBLE);
		        	if (artistView != null)
		        	{
		        		artistView.setText(artistName);
		        		artistView.setVisibility(View.VISIBLE);
		        	}
		        }
		        else
		        {
		        	if (artistHeaderView != null)
		        		artistHeaderView.setVisibility(View.GONE);
		        	if (artistLineView != null)
		        		artistLineView.setVisibility(View.GONE);
		        	if (artistView != null)
		        		artistView.setVisibility(View.GONE);
		        }

		        updateCacheStatus(item.uri);
		        CacheState cacheState = getCacheStatus(item.uri);
		        // The download bar stays visible only while this item is downloading, so progress
		        // left over from another track is not shown.
		        if (cacheState != CacheState.DOWNLOADING)
		        	hideDownloadProgress();

		        restoreCachedProgress(item.uri);
		        
		        // item.duration is in seconds and the seek bar counts milliseconds, so 300 seconds
		        // gives a max of 300000.
		        if (item.duration > 0)
		        {
		        	setTotalTime(TimeFormatter.formatSeconds(item.duration));
		        	if (getSeekBar() != null)
		        		seekBar.setMax(item.duration * 1000);
		        }

			    updateGotoTrackItem();
			    updateMenuItems();
			    // syncWithService runs after the cached status and position above, so the
			    // service's live state replaces them when the service is on this track.
			    syncWithService();
		        
	            getActivityTitleForAnalytics();
	            new StringBuilder("Podcast (").append(ResourceLookup.getName(this, analyticsId)).append(")");
			}
		}
	}

	/**
	 * Starts the audio service with the given intent. If the service is not yet bound, it also
	 * binds, setting serviceBindRequested first so that onStart does not start a second bind. If
	 * it is already bound, it refreshes the seek bar at once instead.
	 */
	private void startAudioService(Intent serviceIntent)
    {
        // Start, then bind to the service if not bound yet.
        startService(serviceIntent);
        if (!serviceBound)
        {
            serviceBindRequested = true;
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        	updateSeekBar();
    }

	/**
	 * Shows the cached state for the URL; the text stays unchanged while the cache service is
	 * unbound.
	 */
	private void updateCacheStatus(String fileName)
    {
	    if (audioCacheService != null)
	    	showStatus(audioCacheService.getStatus(fileName));
    }

	/**
	 * Brings the download, cancel and delete items of the options menu in line with the cache
	 * state, and invalidates the menu only when a visibility really changed. That matters because
	 * the progress receiver calls this on every broadcast. Without a cache service or a playlist,
	 * all three items are hidden.
	 */
	private void updateMenuItems()
    {
    	AudioCacheService audioCacheService = this.audioCacheService;
    	if (audioCacheService != null && playlist != null)
    	{
    		String url = getCurrentUrl();
    		AudioItem item = playlist.getItem(trackIndex);
    		// Download and cancel are offered only for a downloadable item that is not yet cached,
    		// and delete only for a remote item that is cached.
    		boolean downloadable = item != null && item.isRemote() && !audioCacheService.isCached(url);
	        boolean showItem;
	        boolean needsUpdate = false; 
	        if (downloadItem != null)
	        {
		        showItem = downloadItem.isVisible();
				boolean desiredVisibility = downloadable && canStartDownload(url);
			    if (showItem != desiredVisibility)
			    {
			        downloadItem.setVisible(desiredVisibility);
			        needsUpdate = true;
			    }
	        }
	        if (cancelDownloadItem != null)
	        {
		        showItem = cancelDownloadItem.isVisible();
				// Here cancel shows only while DOWNLOADING, whereas onPrepareOptionsMenu also
				// shows it for QUEUED.
				boolean desiredVisibility = downloadable && isDownloading(url);
			    if (showItem != desiredVisibility)
			    {
			        cancelDownloadItem.setVisible(desiredVisibility);
			        needsUpdate = true;
			    }
	        }
	        if (deleteItem != null)
	        {
		        showItem = deleteItem.isVisible();
				boolean desiredVisibility = item != null && item.isRemote() && audioCacheService.isCached(url);
			    if (showItem != desiredVisibility)
			    {
			        deleteItem.setVisible(desiredVisibility);
			        needsUpdate = true;
			    }
	        }
	        if (needsUpdate)
				supportInvalidateOptionsMenu();
    	}
    	else
    	{
    		boolean needsUpdate = false;
    		if (downloadItem != null)
    		{
    			if (downloadItem.isVisible())
    			{
    			    downloadItem.setVisible(false);
    			    needsUpdate = true;
    			}
    		}
    		if (cancelDownloadItem != null)
    		{
    			if (cancelDownloadItem.isVisible())
    			{
    			    cancelDownloadItem.setVisible(false);
    			    needsUpdate = true;
    			}
    		}
    		if (deleteItem != null)
    		{
    			if (deleteItem.isVisible())
    			{
    			    deleteItem.setVisible(false);
    			    needsUpdate = true;
    			}
    		}
	        if (needsUpdate)
				supportInvalidateOptionsMenu();
    	}
    }

	/**
	 * Shows the go-to-current-track item when the service holds this playlist but the playlist's
	 * current index differs from the displayed track, and invalidates the menu only on a change.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoCurrentTrackItem != null)
		{
		    boolean showItem = gotoCurrentTrackItem.isVisible();
			boolean desiredVisibility = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
		    if (showItem != desiredVisibility)
		    {
		        gotoCurrentTrackItem.setVisible(desiredVisibility);
		        supportInvalidateOptionsMenu();
		    }
		}
	}
	
	/**
	 * Finds the seek bar again and, with the audio service bound, fills it from the service when
	 * the service has prepared the displayed track, or otherwise from the cache's stored position.
	 * It then installs the drag listener and sets the play/pause buttons. While the service plays
	 * the displayed track, it also starts progressUpdater. Without a bound service it does
	 * nothing.
	 */
	private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex;
        	if (audioService.isPrepared() && isCurrentTrack)
        	{
	            seekBar.setMax(audioService.getDuration());
	            int seekPosition = audioService.getPosition();
	            if (seekPosition > 0)
	            {
	            	seekBar.setProgress(seekPosition);
	            	setCurrentTime(TimeFormatter.formatMillis(seekPosition));
	            }
	            else
	            {
	            	seekBar.setProgress(0);
	            	setCurrentTime("0:00");
	            }
	            // A duration of zero or below shows 0:00 as the total.
	            int durationMsec = audioService.getDuration();
	            if (durationMsec > 0)
	            	setTotalTime(TimeFormatter.formatMillis(durationMsec));
	            else
	            	setTotalTime("0:00");
	            if (audioService.isPlaying())
	            	seekBar.postDelayed(progressUpdater, BROADCAST_NOTIFICATION_INTERVAL);
        	}
        	else
        	{
        		AudioItem item = null;
        		if (playlist != null)
        			item = playlist.getItem(trackIndex);
        		if (audioCacheService != null && item != null)
        		{
	        		int seekPosition = audioCacheService.getProgress(item.uri);
	        		if (seekPosition > 0)
	        		{
	                	seekBar.setProgress(seekPosition);
	                	String time = TimeFormatter.formatMillis(seekPosition);
	                	setCurrentTime(time);
	        		}
	        		else
	        		{
	                	seekBar.setProgress(0);
	                	setCurrentTime("0:00");
	        		}
        		}
        		else
                	seekBar.setProgress(0);
        	}
        	// A new listener replaces the old one on each call, and only changes made by the user
        	// act.
        	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        	{
        		@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
        			if (fromUser)
        			{
				        if (audioService != null)
				        {
				            boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex;
				            // With the service bound, a drag seeks the service only when it is on
				            // the displayed track. The time text and the stored position update
				            // either way, so the next PLAY starts from the dragged point through
				            // getSeekPosition.
				            if (isCurrentTrack)
					        	audioService.seekTo(progress);
	        	            setCurrentTime(TimeFormatter.formatMillis(progress));
	        	            if (audioCacheService != null)
	        	            	audioCacheService.setProgress(getCurrentUrl(), progress);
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
            // The pause button shows only while the service is playing the displayed track.
            boolean enablePlayPause = audioService.isPlaying() && isCurrentTrack;
        	updateControls(enablePlayPause);
        }
    }

	/**
	 * Shows pause while playing and play otherwise, and points the buttons container's click
	 * handler at the matching listener, so a tap anywhere in the container toggles playback.
	 */
	private void updateControls(boolean isPlaying)
	{
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = (View)findViewById(R.id.buttons);

        if (buttonsView != null)
        	buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

	/** Toggles the current time text on each tick to make it blink. */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
	            currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
	            blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * A download may start unless the entry is queued, downloading, downloaded or playing. With
	 * the cache service unbound the answer is false, which also keeps the download items hidden.
	 */
	private boolean canStartDownload(String fileName)
	{
		boolean enabled = false;
		if (audioCacheService != null)
		{
			CacheState status = audioCacheService.getStatus(fileName);
			enabled = status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING;
		}
		return enabled;
	}
	/**
	 * A colour of -1 means look it up: when the toolbar theme attribute resolves, its text colour
	 * becomes tintColor; otherwise the current tintColor stays. The resulting tint is applied to
	 * the play and pause images and to five text views.
	 */
	private void applyTint(int tintColor)
	{
		if (tintColor == -1)
		{
	        int resource = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
	        if (resource != 0)
	        {
	        	resource = ThemeUtils.getTextColor(this, resource);
	        	int color = resource;
	        	tintColor = color;
	        	this.tintColor = tintColor;
	        }
		}
		else
			this.tintColor = tintColor;

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(this.tintColor);
		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null)
			statusTextView.setTextColor(this.tintColor);
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setTextColor(this.tintColor);
		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackTextView != null)
			trackTextView.setTextColor(this.tintColor);
		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateTextView != null)
			dateTextView.setTextColor(this.tintColor);
	}
	/**
	 * Looks up the download bar lazily, as the progress receiver does, and hides it.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}
	/**
	 * Puts the seek bar and time text back to zero without touching the position stored in the
	 * cache.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
	        seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	/**
	 * Returns the cache's state for the file, or the given default when the cache reports NONE or
	 * is unbound. Example: DOWNLOADED stays DOWNLOADED, while NONE with the default PLAYING gives
	 * PLAYING.
	 */
	private CacheState resolveStatus(String fileName, CacheState defaultState)
    {
    	CacheState cacheState = CacheState.NONE;
    	if (audioCacheService != null)
    		cacheState = audioCacheService.getStatus(fileName);
    	if (cacheState == CacheState.NONE)
    		cacheState = defaultState;
    	return cacheState;
    }
	private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }
	/**
	 * Stops only once the time view has been found, and then makes it visible, so a stop during an
	 * invisible tick does not leave it hidden.
	 */
	private void stopBlinking()
    {
        if (blinker != null && currentTimeText != null)
        {
        	blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }
	/**
	 * Works like showPlaybackState, but reads the state from the bound service instead of a
	 * broadcast. When the service is on another track, it only shows the play button and stops
	 * blinking. In the Stopped case it also restores the cached position after resetting the bar.
	 */
	private void syncWithService()
	{
		if (audioService != null)
		{
            if (!isPlayingCurrentTrack())
            {
                updateControls(false);
                stopBlinking();
                return;
            }
            boolean enablePlayPause = audioService.isPlaying();
        	updateControls(enablePlayPause);
			PlaybackState state = audioService.getPlaybackState();
			if (state == PlaybackState.Playing)
			{
                updateSeekBar();
                stopBlinking();
                String fileName = getCurrentUrl();
                CacheState cacheState = resolveStatus(fileName, CacheState.PLAYING);
                showStatus(cacheState);
            }
			else if (state == PlaybackState.Paused)
			{
                startBlinking();
                CacheState cacheState = CacheState.PAUSED;
                showStatus(cacheState);
			}
			else if (state == PlaybackState.Stopped)
			{
                resetProgress();
                restoreCachedProgress(getCurrentUrl());
                stopBlinking();
                String fileName = getCurrentUrl();
                CacheState cacheState = resolveStatus(fileName, CacheState.STOPPED);
                showStatus(cacheState);
			}
        	else if (state == PlaybackState.Preparing)
        	{
        	    stopBlinking();
        	    if (playlist != null)
        	    {
        	    	AudioItem item = playlist.getItem(trackIndex);
        	    	if (item != null)
        	    	{
        	    		if (item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri)))
        	    			showStatusText(getString(R.string.buffering));
        	    	}
        	    }
        	}
		}
	}
	
	private TextView totalTimeText;

    private PlayClickListener playClickListener = new PlayClickListener();

    private PauseClickListener pauseClickListener = new PauseClickListener();
    
    private SeekBar seekBar;

    /**
     * serviceBound and serviceBindRequested play the same roles for the audio service that the
     * cache flags play for the cache service.
     */
    private boolean serviceBound;
    
    private boolean serviceBindRequested;
    
    /**
     * Replaced in onStart with the stored default play mode.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Read by onCreateOptionsMenu to decide whether the share item is kept.
     */
    private boolean shareEnabled = false;

    /** Media playback service. */
    private AudioService audioService;

    /**
     * The title string of this podcast's activity, reported to analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        String activityTitle = getString(R.string.Podcast28107_activity_title);
        return activityTitle;
    }
    
    @Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
   	    return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
    	return true;
    }

    /**
     * Asks the shared ParentChecker whether the parent can be reached, passing the string
     * "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();

    }
    
    /**
     * Handles the entries that onCreateContextMenu adds. Download and delete call the bound cache
     * service, or send it a DOWNLOAD or DELETE intent while unbound; the playback entries go to
     * playWithMode or to the audio service. Each handled ID returns true, even when a guard skips
     * the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        switch ( itemId )
        {
        case MENU_ID_DOWNLOAD:
        	if (audioCacheService != null)
        		audioCacheService.downloadFile(getCurrentUrl(), false);
            else
            {
            	final String ACTION_DOWNLOAD = "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD";
	            Intent serviceIntent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
	            serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentUrl());
	            serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
	            startService(serviceIntent);
            }
            return true;
        case MENU_ID_DOWNLOAD_AND_PLAY:
        	if (playlist != null)
        	{
	        	AudioItem item2 = playlist.getItem(trackIndex);
	        	if (item2 != null)
	        	{
		            // A fresh request code keeps this PendingIntent from matching, and so
		            // replacing, one created earlier for another request.
		            int playlistRequestCode = RequestCodes.next();
	            	// This pending intent is handed to the cache service as its autoplay target,
	            	// both in the direct call and as the AUTOPLAY_INTENT extra of the intent sent
	            	// while unbound.
	            	PendingIntent pendingIntent = Podcast28107.createPlayPendingIntent(this, playlist, trackIndex, item2.title, playlistRequestCode);
	        		if (audioCacheService != null)
	        			audioCacheService.startDownload(getCurrentUrl(), false, true, pendingIntent);
	        		else
	        		{
		            	final String ACTION_DOWNLOAD = "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD";
		                Intent serviceIntent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
		                serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentUrl());
		                serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", true);
		                serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY_INTENT", pendingIntent);
		                startService(serviceIntent);
	                }
	        		getActivityTitleForAnalytics();
	        	}
        	}
            return true;
        case MENU_ID_DELETE:
        	if (audioCacheService != null)
        		audioCacheService.deleteFile(getCurrentUrl());
            else
            {
            	final String ACTION_DELETE = "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE";
	            Intent serviceIntent = new Intent(ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
	            serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentUrl());
	            startService(serviceIntent);
            }
            return true;
        // Cancel has no intent fallback, so it does nothing while the cache service is unbound.
        case MENU_ID_CANCEL_DOWNLOAD:
        	if (audioCacheService != null)
        		audioCacheService.cancelDownload(getCurrentUrl());
            return true;
        case MENU_ID_PLAY:
            playWithMode(playbackMode);
            getActivityTitleForAnalytics();
            return true;
        case MENU_ID_STREAM:
            playWithMode(PlayerType.STREAM);
            getActivityTitleForAnalytics();
            return true;
        case MENU_ID_PAUSE:
        	if (isPlayingCurrentTrack())
        		pausePlayback();
        	return true;
        case MENU_ID_STOP:
            if (isPlaylistActive())
            {
                final String ACTION_STOP = "com.welmebex.Anasheed_Mishari_Alafasy.audio.action.STOP";
                Intent serviceIntent = new Intent(ACTION_STOP, null, getApplicationContext(), AudioService.class);
                startService(serviceIntent);
                return true;
            }
            return true;
        case MENU_ID_REWIND:
            if (isPlaylistActive())
            {
                // Rewind sends the service to 0 and clears the stored position of the playlist's
                // current item, which is the item in the player and not always the displayed one.
                // The seek bar resets only when the two are the same track.
                audioService.seekTo(0);
	            if (audioCacheService != null && playlist != null)
	            {
	            	AudioItem item2 = playlist.getCurrentItem();
	            	if (item2 != null)
		                audioCacheService.setProgress(item2.uri, 0);
	            }
	            
            	SeekBar seekBar = getSeekBar();
            	if (seekBar != null)
            	{
            		boolean isCurrentTrack = isPlayingCurrentTrack();
            		if (isCurrentTrack)
            		{
	                    seekBar.setProgress(0);
	                    setCurrentTime("0:00");
	                    return true;
            		}
            	}
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState Any saved instance state.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Make sure the local broadcast manager is set up.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28107_activity_title);
        
		// The controls layout is inflated into the stub before any control is looked up; a null
		// inflate result hides the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// -1 is View.NO_ID, so the inflated view keeps the ID it has in its own layout.
			stub.setInflatedId(-1);
			View view = stub.inflate();
			if (view == null)
				stub.setVisibility(View.GONE);
		}
		
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, on pause or on the container opens the context menu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = (View)findViewById(R.id.buttons);
        if (buttonsView != null)
        {
			registerForContextMenu(buttonsView);
        }

        if (analyticsId == -1)
            analyticsId = ResourceLookup.getId(this, "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28107");

        // The restored index is kept in trackIndex, and onStart passes it to showTrack once the
        // playlist is loaded.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt(KEY_TRACK);
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

		if (playlist != null && trackIndex == -1)
        {
        	// Examine the intent which started the activity.
        	Intent intent = getIntent();
        	if (intent != null)
	        {
	        	int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	        	playlist = Podcast28107_PlaylistManager.getLoadedPlaylist();
        		showTrack(trackIndex);
	        }
        }

		// Set up the ad loading code.
	    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

	    // Set the volume controls to adjust music playing.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    
        // -1 asks applyTint to take its colour from the toolbar theme.
        applyTint(-1);
    }

    /**
     * Builds the context menu from the current cache and playback state; only the title is set
     * until the cache service is bound and a playlist exists. For a remote, uncached item it
     * offers download entries, cancel, stream, pause and stop; otherwise it offers play, pause and
     * stop. Rewind and delete are added afterwards in both cases whenever they apply.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null)
        {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentUrl()))
			{
				if (downloadEnabled)
					if (canStartDownload(getCurrentUrl()))
					{
				        addMenuItem(menu, MENU_ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
				        addMenuItem(menu, MENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
					}
			    if (isQueuedOrDownloading(getCurrentUrl()))
			        addMenuItem(menu, MENU_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			    String url = getCurrentUrl();
			    boolean streamable;
			    // Stream is offered only when the cache state is none of streaming, downloading,
			    // downloaded, playing or paused.
			    if (audioCacheService != null)
			    {
	                CacheState status = audioCacheService.getStatus(url);
	                streamable = status == CacheState.STREAMING || status == CacheState.DOWNLOADING || status == CacheState.DOWNLOADED || status == CacheState.PLAYING || status == CacheState.PAUSED;
	                streamable = !streamable;
			    }
			    else
			    	streamable = false;
			    if (streamable)
			        addMenuItem(menu, MENU_ID_STREAM, R.string.audio_context_menu_stream);
			    if (isPlayingCurrentTrack() && audioService.isPlaying())
			        addMenuItem(menu, MENU_ID_PAUSE, R.string.audio_context_menu_pause);
			    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
			        addMenuItem(menu, MENU_ID_STOP, R.string.audio_context_menu_stop);
			}
			else
			{
				if (audioService == null)
	            {
				    boolean isPlaying = isPlayingCurrentTrack() && audioService.isPlaying();
				    if (!isPlaying)
				        addMenuItem(menu, MENU_ID_PLAY, R.string.audio_context_menu_play);
			    }
				else
	            {
				    boolean isPlaying = isPlayingCurrentTrack() && audioService.isPlaying();
				    if (!isPlaying)
				        addMenuItem(menu, MENU_ID_PLAY, R.string.audio_context_menu_play);
				    isPlaying = isPlayingCurrentTrack() && audioService.isPlaying();
				    if (isPlaying)
				        addMenuItem(menu, MENU_ID_PAUSE, R.string.audio_context_menu_pause);
				    isPlaying = isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused());
				    if (isPlaying)
				        addMenuItem(menu, MENU_ID_STOP, R.string.audio_context_menu_stop);
	            }
			}
			// Rewind appears only when the seek bar is past zero.
			if (seekBar != null && seekBar.getProgress() > 0)
			    addMenuItem(menu, MENU_ID_REWIND, R.string.audio_context_menu_rewind);
			if (audioCacheService.isCached(getCurrentUrl()))
			    addMenuItem(menu, MENU_ID_DELETE, R.string.audio_context_menu_delete);
        }
    }
    
    /**
     * Inflates the options menu and keeps the four items that updateMenuItems, updateGotoTrackItem
     * and onPrepareOptionsMenu show and hide. The share item is removed unless shareEnabled is
     * set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled)
        {
        	MenuItem shareMenuItem = menu.findItem(R.id.share);
        	if (shareMenuItem != null)
        	{
	            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (shareMenuItem != null)
	            {
		            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
	            }
        	}
        }
        else
        	menu.removeItem(R.id.share);

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
    	super.onDelayedAdLoad();
	    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Reuses this instance for a new request: it takes the newly loaded playlist if there is one
     * and shows the intent's TRACK_INDEX. An intent without an index keeps the current track.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
        	setIntent(intent);
        	Playlist loadedPlaylist = Podcast28107_PlaylistManager.getLoadedPlaylist();
        	if (loadedPlaylist != null)
        		playlist = loadedPlaylist;
	        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	        if (trackIndex != -1)
	            showTrack(trackIndex);
        }
    }

    @SuppressWarnings("deprecation")
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        switch ( itemId )
        {
        case R.id.rewind:
            if (isPlaylistActive())
            {
                audioService.seekTo(0);
	            if (audioCacheService != null && playlist != null)
	            {
	            	AudioItem item2 = playlist.getCurrentItem();
	            	if (item2 != null)
		                audioCacheService.setProgress(item2.uri, 0);
	            }
	            
            	SeekBar seekBar = getSeekBar();
            	if (seekBar != null)
            	{
            		boolean isCurrentTrack = isPlayingCurrentTrack();
            		if (isCurrentTrack)
            		{
	                    seekBar.setProgress(0);
	                    setCurrentTime("0:00");
            		}
            	}
            }
            return true;
        case R.id.download:
        	if (audioCacheService != null)
        		audioCacheService.downloadFile(getCurrentUrl(), false);
            else
            {
            	final String ACTION_DOWNLOAD = "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD";
	            Intent serviceIntent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
	            serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentUrl());
	            serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
	            startService(serviceIntent);
            }
            return true;
        case R.id.delete:
        	if (audioCacheService != null)
        		audioCacheService.deleteFile(getCurrentUrl());
            else
            {
            	final String ACTION_DELETE = "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE";
	            Intent serviceIntent = new Intent(ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
	            serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentUrl());
	            startService(serviceIntent);
            }
            return true;
        case R.id.cancel_download:
        	if (audioCacheService != null)
        		audioCacheService.cancelDownload(getCurrentUrl());
            return true;
        case R.id.goto_current_track:
        	if (playlist != null)
        	{
            	// The playlist's current index is the track in the player; -1 means there is none
            	// and gives a toast.
            	int playlistIndex = playlist.getCurrentIndex();
            	if (playlistIndex != -1)
            	{
            		showTrack(playlistIndex);
        		}
        		else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	}
        	else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	return true;
        case R.id.stop:
            if (isPlaylistActive())
            {
                final String ACTION_STOP = "com.welmebex.Anasheed_Mishari_Alafasy.audio.action.STOP";
                Intent serviceIntent = new Intent(ACTION_STOP, null, getApplicationContext(), AudioService.class);
                startService(serviceIntent);
            }
            return true;
        case R.id.share:
        {
        	// Builds the shared text: the item title, then in parentheses whichever of artist,
        	// album and a readable release date exist, separated by commas, then a space and the
        	// URI. Example: title T, artist A and a readable date give "T (A, <date>) <uri>".
        	// Without a playlist, the activity title is shared instead.
        	String dataToShare = "";
        	String baseText = getTitle().toString();
        	if (playlist != null)
        	{
	            AudioItem playlistItem = playlist.getItem(trackIndex);
	            if (playlistItem != null)
	            {
        			String title = playlistItem.title;
        			String artistName = playlistItem.artist;
        			String collectionName = playlistItem.album;
        			String releaseDate = playlistItem.date;
	
        			boolean hasArtistName = artistName != null && artistName.length() > 0;
	                boolean hasCollectionName = collectionName != null && collectionName.length() > 0;
	                boolean hasReleaseDate = releaseDate != null && releaseDate.length() > 0;
	                
	                if (hasArtistName || hasCollectionName || hasReleaseDate)
	                {
	                    title += " (";
	                    if (hasArtistName)
	                    {
	                        title += artistName;
		                    if (hasCollectionName)
		                        title += ", " + collectionName;
		                    if (hasReleaseDate)
		                    {
		                        Date releaseDateValue = DateParser.parse(releaseDate);
		                        if (releaseDateValue != null)
		                            title += ", " + DateUtils.formatDateTime(this, releaseDateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
		                    }
	                    }
	                    else if (hasCollectionName)
	                    {
	                        title += collectionName;
		                    if (hasReleaseDate)
		                    {
		                        Date releaseDateValue = DateParser.parse(releaseDate);
		                        if (releaseDateValue != null)
		                            title += ", " + DateUtils.formatDateTime(this, releaseDateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
		                    }
	                    }
	                    else if (hasReleaseDate)
	                    {
	                        Date releaseDateValue = DateParser.parse(releaseDate);
	                        if (releaseDateValue != null)
	                            title += DateUtils.formatDateTime(this, releaseDateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	                    }
	                    title += ")";
	                }
	                title += " ";
	                dataToShare = title + playlistItem.uri;
	            }
	    		baseText = dataToShare;
        	}
        	Intent shareIntent = new Intent(Intent.ACTION_SEND);
        	shareIntent.setType("text/plain");
        	// The text is sent through the listening_to string as plain text.
        	shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, baseText));
        	startActivity(shareIntent);
        	return true;
        }
        case R.id.preferences:
        {
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
    	    return true;
        }
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Updates the visibility of the track and download menu items.
     *
     * @param menu The menu to manipulate.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoCurrentTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                // Go-to-track shows when the service holds this playlist and its current index is
                // set and differs from the displayed track.
                gotoCurrentTrackItem.setVisible(samePlaylist && currentTrack != -1 && currentTrack != trackIndex);
            }
            else
                gotoCurrentTrackItem.setVisible(false);
        }
        
        // The download items show only when downloadEnabled is set and both the cache service and
        // the playlist are present; otherwise all three are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null)
        {
        	String url = getCurrentUrl();
    		AudioItem item = playlist.getItem(trackIndex);
    		boolean downloadable = item != null && item.isRemote() && !audioCacheService.isCached(url);
        	if (downloadItem != null)
        		downloadItem.setVisible(downloadable && canStartDownload(url));
        	if (cancelDownloadItem != null)
        		cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(url));
        	if (deleteItem != null)
        		deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(url));
        }
        else
        {
        	if (downloadItem != null)
        		downloadItem.setVisible(false);
        	if (cancelDownloadItem != null)
        		cancelDownloadItem.setVisible(false);
        	if (deleteItem != null)
        		deleteItem.setVisible(false);
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Only trackIndex is saved; onStart loads the playlist again from
        // Podcast28107_PlaylistManager.
        savedInstanceState.putInt(KEY_TRACK, trackIndex);
    }

    /**
     * Loads the playlist if needed and shows the saved or requested track, then binds both
     * services and registers the three receivers. Each step is guarded, so repeated starts do not
     * bind or register twice. A cache service that is still bound makes the shared file current
     * again and merges this podcast's file.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (playlist == null)
        	playlist = Podcast28107_PlaylistManager.getLoadedPlaylist();
        if (playlist != null)
        {
        	if (trackIndex != -1)
        		showTrack(trackIndex);
        	else
        	{
	        	Intent intent = getIntent();
	        	if (intent != null)
		        {
		        	int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		        	if (trackIndex != -1)
		        		showTrack(trackIndex);
		        }
        	}
        }

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested)
        {
    	    serviceBindRequested = true;
    	    // The audio service is only bound here, not started; startAudioService starts it when
    	    // playback is asked for.
    	    Intent serviceIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.START", null, getApplicationContext(), AudioService.class);
    	    serviceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", CURRENT_PLAYER_TYPE);
    		bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBindRequested)
        {
            cacheServiceBindRequested = true;
            Intent serviceIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            // The cache service is both started and bound, and BIND_IMPORTANT raises its priority
            // while this activity holds the binding.
            bindService(serviceIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null)
        {
        	audioCacheService.setCurrentFile("audio_cache.dat");
        	audioCacheService.loadAndMerge("Podcast28107_cache.dat");
        }
        if (audioServiceReceiver == null)
        {
        	// Broadcast receiver for inbound broadcasts.
            IntentFilter iF = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED");
            iF.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iF.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED");
            iF.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED");
            iF.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR");
            iF.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
	            localBroadcastManager.registerReceiver(audioServiceReceiver, iF);
        }
        if (fileDownloaderReceiver == null)
        {
            IntentFilter iF = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.DOWNLOADED");
            iF.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.PROGRESS");
            iF.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.CANCELLED");
            iF.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.ERROR");
            iF.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
	            localBroadcastManager.registerReceiver(fileDownloaderReceiver, iF);
        }
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter iF = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED");
            iF.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE");
            iF.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED");
            iF.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADING");
            iF.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
            iF.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED");
            iF.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED");
            iF.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR");
            iF.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
	            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, iF);
        }
        
        // On a fresh start the audio service has not connected yet, so this does nothing;
        // onServiceConnected calls it again once the service arrives.
        updateSeekBar();
    }

    /**
     * Asks the cache service to save its state, then unbinds each service that is bound or only
     * requested, and unregisters all receivers. Every flag is reset so the next onStart binds and
     * registers afresh. The cached seek bar and status views are dropped as well.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        
        AudioCacheService.startSaveCache(this, audioCacheService);

        stopBlinking();

        // Disconnect from the audio service.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
	        audioService = null;
        }
        if (cacheServiceBound || cacheServiceBindRequested)
        {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
	        audioCacheService = null;
        }
        if (audioServiceReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
        	fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
        	audioCacheServiceReceiver = null;
        }
        statusText = null;
        seekBar = null;
    }

    /**
     * A primary colour of -1 means no swatch, so the backgrounds are left as they are. The text
     * colour still goes to applyTint, where -1 triggers the theme lookup.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor)
    {
        if (primaryColor != -1)
        {
        	toolbarColor = primaryColor;
    		LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
    		if (musicControls != null)
    			musicControls.setBackgroundColor(toolbarColor);
    		LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
    		if (headerLayout != null)
    			headerLayout.setBackgroundColor(toolbarColor);
        }
        applyTint(textColor);
    }

    /**
     * Sets the layout that holds the stub for the episode controls.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }
}
