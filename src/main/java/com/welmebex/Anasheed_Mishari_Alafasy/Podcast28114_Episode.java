/*
 * Shows one podcast episode from a shared playlist, with play and pause buttons, a seek bar,
 * elapsed and total times, a status line and download, cancel and delete actions. The activity
 * binds to an audio playback service and an audio cache service, and listens for local broadcasts
 * from the player, the file downloader and the cache. The main shared state is playlist and
 * trackIndex together with the two service references. loadTrack fills the views for one track and
 * then brings the status, the menus and the playback controls in line with both services. onStart
 * binds the services and registers the receivers, and onStop saves the cache and undoes both
 * steps. Playback is requested by sending intents to the audio service that carry player type 2,
 * the track index and a seek position taken from the seek bar.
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

public class Podcast28114_Episode extends AndromoActivity {
  /**
   * Stays -1 until onCreate looks it up by resource name. It is read only when loadTrack builds
   * its label text.
   */
  int episodeId = -1;

  /**
   * Static, so it is shared by every instance. When false, onCreateContextMenu adds no download
   * entries and onPrepareOptionsMenu hides the download, cancel and delete items.
   */
  private static boolean downloadsEnabled;
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private Playlist playlist;
  /**
   * -1 means no track is shown yet. loadTrack sets it only after the playlist returns an item for
   * the new index, so a non-negative value always pointed to a real item when it was set.
   */
  private int trackIndex = -1;
  private int toolbarColor;
  private boolean shareEnabled = false;
  private AudioService audioService;
  private boolean serviceBound;
  /**
   * Replaced in onStart by the default play mode from the preferences. The play button and the
   * context-menu Play entry pass it to playItem, while the Stream entry always passes STREAM.
   */
  private PlayerType playMode = PlayerType.STREAM;
  private SeekBar seekBar;
  /**
   * Posts the delayed status reset that follows a DELETED broadcast.
   */
  private final Handler handler = new Handler();
  private AudioServiceReceiver audioReceiver;
  private FileDownloaderReceiver downloadReceiver;
  private LocalBroadcastManager broadcastManager;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView statusText;
  private View buttonsView;
  private MenuItem gotoTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  /**
   * Used until applyTextColor replaces it with the toolbar or theme text colour.
   */
  private int textColor = 0xdfffffff;
  private ProgressBar downloadProgressBar;
  private AudioCacheServiceReceiver cacheReceiver;
  private AudioCacheService cacheService;
  /**
   * cacheBindRequested and bindRequested are set when bindService is called, before the connection
   * arrives. They stop onStart from binding twice, and they let onStop unbind a connection that
   * was requested but never connected.
   */
  private boolean cacheBindRequested;
  private boolean cacheBound;
  private boolean bindRequested;
  private TextView currentTimeText;
  private TextView totalTimeText;
  private PlayClickListener playListener = new PlayClickListener();
  private PauseClickListener pauseListener = new PauseClickListener();
  /**
   * Receives the audio service once it is bound and makes the service's playlist and this screen's
   * playlist agree.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // We've bound to ServiceBinder, cast the IBinder and get the service from it.
      // This is how we can interact with our service.
      audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
      // The binder holds the service through a reference that may already be cleared. In that case
      // the connection is not marked bound.
      if (audioService == null) {
        return;
      }

      serviceBound = true;

      refreshPlaybackUi();

      // Cases when this screen already has a playlist: the service has none or an empty one, so
      // ours is pushed; the playlists match, so the service's object is adopted and its current
      // index and playback state show here; the service is busy with another playlist, so it is
      // left alone; otherwise ours replaces it.
      if (playlist != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean serviceUpdateNeeded = false;
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          serviceUpdateNeeded = true;
        } else if (playlist.isSamePlaylist(servicePlaylist)) {
          playlist = servicePlaylist; // Use the service's copy of this playlist
        } else if (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing || servicePlaylist.playbackState == AudioService.PlaybackState.Playing || servicePlaylist.playbackState == AudioService.PlaybackState.Paused) {
          // leave the service's playlist alone while it is in use
        } else {
          serviceUpdateNeeded = true;
        }

        if (serviceUpdateNeeded) {
          audioService.setPlaylist(playlist);
          // Player type 2 is the type this screen sends in every PLAY intent and the only type
          // AudioServiceReceiver accepts in STATE_CHANGED broadcasts.
          audioService.playerType = 2;
        }

        // The set of playlists may have changed, so the options menu is rebuilt and the
        // go-to-track item is recomputed.
        supportInvalidateOptionsMenu();

        // When the service is paused on exactly this track, the elapsed time starts blinking as it
        // does after a Paused broadcast.
        if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
          AudioItem currentPlaylistItem = playlist.getCurrentItem();
          if (currentPlaylistItem != null && currentPlaylistItem.isSameAs(audioService.getCurrentItem())) {
            startBlinking();
          }
        }
      } else {
        Playlist servicePlaylist = audioService.getPlaylist();
        // With no playlist on this screen, the service's playlist is adopted only if it is
        // non-empty, was set with player type 2 and names this class as owner. A class name
        // containing activitySimpleName also counts. The service's current track is then shown.
        if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
          String episodeClassName = Podcast28114_Episode.this.getClass().getName();
          if (episodeClassName.equals(servicePlaylist.activityClassName) || episodeClassName.contains(servicePlaylist.activitySimpleName)) {
            playlist = servicePlaylist;
            loadTrack(playlist.getCurrentIndex());
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // The system dropped the connection. Clearing the reference makes every helper that tests
      // audioService fall back to cached progress or to no action.
      serviceBound = false;
      audioService = null;
    }
  };
  /**
   * Receives the cache service. It selects and merges the cache files, then shows this track's
   * status, saved progress and menu state.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
      cacheBound = true;

      if (cacheService != null) {
        // The shared cache file is made current first, and only then is this podcast's own cache
        // file merged into it. The same two calls run again in onStart when the service is already
        // bound.
        cacheService.setCurrentFile("audio_cache.dat");
        cacheService.loadAndMerge("Podcast28114_cache.dat");

        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            refreshStatus(item.uri);

            // If service has a current item, and it's this track, don't restore progress here (the service is tracking it)
            if (audioService == null || (!playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex)) {
              restoreProgress(item.uri);
            }
          }

          updateMenuItems();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheService = null;
    }

  };
  /**
   * Flips on every blink tick, so the elapsed time alternates between visible and invisible.
   */
  private boolean statusBlinkVisible;
  /**
   * Only the visibility toggle is defined here; the tick interval is decided inside BlinkTimer.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {

    @Override
    public void run() {
      if (currentTimeText != null) {
        currentTimeText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        statusBlinkVisible = !statusBlinkVisible;
      }
    }

  });

  /**
   * Updates the seek bar and the elapsed time from the service. It reposts itself after 1000 ms
   * only while the service is playing, so a pause or stop ends the loop until refreshPlaybackUi
   * starts it again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
      {
        // The service may be playing a different track, and then the seek bar is left as it is
        // while the loop keeps running.
        if (isPlayingCurrentTrack())
        {
          int pos = audioService.getPosition();
          // A position of zero or below is shown as 0:00 and is not formatted.
          if (pos > 0)
          {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.formatMillis(pos));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }

        if (audioService.isPlaying())
        {
          seekBar.postDelayed(progressUpdater, 1000); // Every second
        }
      }
    }
  };

  /**
   * Compares only the playlist's current index with this screen's track. It does not check whether
   * the service is using that playlist.
   */
  private boolean isCurrentTrack()
  {
    return playlist != null && playlist.getCurrentIndex() == trackIndex;
  }

  private boolean isDownloading(String fromUrl)
  {
    if (cacheService == null)
      return false;

    return (cacheService.getStatus(fromUrl) == CacheItem.CacheState.DOWNLOADING);
  }

  private boolean isQueuedOrDownloading(String fromUrl)
  {
    if (cacheService == null)
      return false;

    CacheItem.CacheState state = cacheService.getStatus(fromUrl);
    return (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
  }

  /**
   * True when the bound service holds the same playlist as this screen, whatever track it is on.
   */
  private boolean isPlaylistActive()
  {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * True only when the service holds this playlist and its current track index equals trackIndex.
   */
  private boolean isPlayingCurrentTrack()
  {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
  }

  /**
   * A null or empty filename never matches, so the empty string returned by getCurrentFileUri when
   * no track is loaded cannot match an empty extra.
   */
  private boolean isCurrentFile(String filename)
  {
    return (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri()));
  }

  /**
   * NONE stands for "no information" while the cache service is not bound.
   */
  private CacheItem.CacheState getCacheState(String fromUrl)
  {
    if (cacheService != null)
    {
      return cacheService.getStatus(fromUrl);
    }

    return CacheItem.CacheState.NONE;
  }

  /**
   * Returns an empty string rather than null when there is no playlist or no item at trackIndex.
   * Callers pass this value to the cache service and compare it with broadcast extras.
   */
  private String getCurrentFileUri()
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
   * The view is looked up lazily because onStop sets the field to null.
   */
  private SeekBar getSeekBar()
  {
    if (seekBar == null)
      seekBar = (SeekBar)findViewById(R.id.seekbar);

    return seekBar;
  }

  /**
   * The seek bar's progress is the only source of the start position that playItem sends to the
   * service, and it is in milliseconds.
   */
  private int getSeekPosition()
  {
    SeekBar seekBar = getSeekBar();
    if (seekBar != null)
      return seekBar.getProgress();

    return 0;
  }

  /**
   * Does nothing when the cache service is not bound, so the status text keeps its previous value.
   */
  private void refreshStatus(String fromUrl)
  {
    if (cacheService != null)
    {
      CacheItem.CacheState state = cacheService.getStatus(fromUrl);
      setStatusState(state);
    }
  }

  private void setStatusMessage(String statusMessage)
  {
    if (statusText == null)
    {
      statusText = (TextView)findViewById(R.id.status_text);
    }
    if (statusText != null)
    {
      statusText.setText(statusMessage);
    }
  }

  private void setCurrentTimeText(String value)
  {
    if (currentTimeText == null)
    {
      currentTimeText = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeText != null)
    {
      currentTimeText.setText(value);
    }
  }

  private void setTotalTimeText(String value)
  {
    if (totalTimeText == null)
    {
      totalTimeText = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeText != null)
    {
      totalTimeText.setText(value);
    }
  }

  /**
   * STOPPED and READY clear the status line. Every other state shows the label the state supplies
   * for this context.
   */
  private void setStatusState(CacheItem.CacheState state)
  {
    if (statusText == null)
    {
      statusText = (TextView)findViewById(R.id.status_text);
    }

    if (statusText != null)
    {
      if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
      {
        statusText.setText("");
      }
      else
      {
        statusText.setText(state.getLabel(this));
      }
    }
  }

  /**
   * Pauses only when the service holds this playlist and is on this track, so pausing from one
   * episode screen cannot pause another track. The cache status is set to PAUSED before the PAUSE
   * intent is sent.
   */
  private void pausePlayback()
  {
    if (audioService != null && playlist != null)
    {
      if (playlist.isSamePlaylist(audioService.getPlaylist()))
      {
        if (audioService.currentTrackIndex == trackIndex)
        {
          if (cacheService != null)
          {
            cacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
          }

          Intent audioServiceIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
          startService(audioServiceIntent);
        }
      }
    }
  }

  /**
   * Looks up the seek bar afresh on each call. When the service is prepared on this track, it
   * shows the live position and duration and starts the one-second updater if playing; otherwise
   * it shows the progress saved in the cache. With no seek bar or no service it does nothing, and
   * that includes the buttons.
   */
  private void refreshPlaybackUi()
  {
    boolean isCurrentTrack = false;

    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null)
    {
      if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
      {
        isCurrentTrack = true;
      }

      if (audioService.isPrepared() && isCurrentTrack)
      {
        // The seek bar's maximum is set to the service's duration, which replaces the track
        // duration set by loadTrack. The progress that follows is in the same units.
        seekBar.setMax(audioService.getDuration());
        int curPos = audioService.getPosition();
        if (curPos > 0)
        {
          seekBar.setProgress(curPos);
          setCurrentTimeText(TimeFormatter.formatMillis(curPos));
        }
        else
        {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }

        int duration = audioService.getDuration();
        setTotalTimeText(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");

        if (audioService.isPlaying())
        {
          // Each call that finds the service playing posts another updater run.
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
      else
      {
        // Not prepared on this track: the position saved in the cache is shown instead. If the
        // cache is unbound or there is no item, the bar goes to 0 and the time text is left
        // unchanged.
        AudioItem item = null;

        if (playlist != null)
        {
          item = playlist.getItem(trackIndex);
        }
        if (cacheService != null && item != null)
        {
          int pos = cacheService.getProgress(item.uri);
          if (pos > 0)
          {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.formatMillis(pos));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
      }

      // A new listener replaces the old one on each refresh. It reads audioService and
      // cacheService when it fires, not when it is installed.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
          // Only drags by the user count. The service seeks only when it is on this track, but the
          // position is always saved to the cache, so a later Play starts from the dragged point
          // through getSeekPosition.
          if (fromUser && audioService != null)
          {
            if (isPlayingCurrentTrack())
            {
              audioService.seekTo(progress);
            }

            setCurrentTimeText(TimeFormatter.formatMillis(progress));

            if (cacheService != null)
            {
              cacheService.setProgress(getCurrentFileUri(), progress);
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

      // Shows Pause only when the service is playing and is on this track; in every other case
      // Play is shown.
      updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
    }
  }

  /**
   * Moves the seek bar only for a positive saved position. A position of zero leaves the bar where
   * it was, which is why the Stopped case calls resetSeekBar first.
   */
  private void restoreProgress(String fromUrl)
  {
    if (cacheService != null)
    {
      int pos = cacheService.getProgress(fromUrl);
      if (pos > 0)
      {
        SeekBar seekBar = getSeekBar();
        if (seekBar != null)
        {
          seekBar.setProgress(pos);
          setCurrentTimeText(TimeFormatter.formatMillis(pos));
        }
      }
    }
  }

  /**
   * False when the cache is unbound. It is also false when the file is queued, downloading,
   * downloaded or playing, so a file in any of those states cannot be started a second time.
   */
  private boolean canDownload(String fromUrl)
  {
    if (cacheService == null)
      return false;

    CacheItem.CacheState state = cacheService.getStatus(fromUrl);
    return !(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING
        || state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING);
  }

  /**
   * Shows "go to current track" when the service is bound, a track is shown, the service holds
   * this playlist and the playlist's current index is a different track. The menu is invalidated
   * only when the visibility actually changes.
   */
  private void updateGotoTrackItem()
  {
    if (gotoTrackItem != null)
    {
      boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
      if (gotoTrackItem.isVisible() != shouldBeVisible)
      {
        gotoTrackItem.setVisible(shouldBeVisible);
        supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * Play and Pause are swapped by visibility. The buttons container gets the listener that
   * matches, so a tap on it pauses while playing and plays otherwise.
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

  private void hideDownloadProgress()
  {
    if (downloadProgressBar == null)
    {
      downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
    }
    if (downloadProgressBar != null)
    {
      downloadProgressBar.setVisibility(View.GONE);
    }
  }

  /**
   * Adds an entry only if no item with that id exists yet, so an id is never listed twice. Items
   * go into group 0 with order 0.
   */
  private static void addMenuItemIfAbsent(ContextMenu menu, int resId, int title)
  {
    MenuItem item = menu.findItem(resId);
    if (item == null)
    {
      menu.add(0, resId, 0, title);
    }
  }

  // Stops the blinking of the current time and leaves it visible
  private void stopBlinking()
  {
    if (blinker != null && currentTimeText != null)
    {
      blinker.stop();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking()
  {
    if (blinker != null)
    {
      blinker.start();
    }
  }

  /**
   * Sets both the seek bar and the text to zero. restoreProgress cannot do this because it ignores
   * positions of zero.
   */
  private void resetSeekBar() {
    SeekBar seekBar = getSeekBar();
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  /**
   * Hides the download, cancel and delete items while the cache service or the playlist is
   * missing. Otherwise it computes each item's visibility, and invalidates the options menu only
   * once, and only if at least one item changed.
   */
  private void updateMenuItems()
  {
    boolean needsUpdate = false;

    if (cacheService == null || playlist == null)
    {
      if (downloadItem != null && downloadItem.isVisible())
      {
        downloadItem.setVisible(false);
        needsUpdate = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
      {
        cancelDownloadItem.setVisible(false);
        needsUpdate = true;
      }
      if (deleteItem != null && deleteItem.isVisible())
      {
        deleteItem.setVisible(false);
        needsUpdate = true;
      }
    }
    else
    {
      String fromUri = getCurrentFileUri();
      AudioItem item = playlist.getItem(trackIndex);
      // Available online means a remote item not yet in the cache. Download and cancel appear only
      // in that case, while delete appears only for a remote item that is cached.
      boolean isFileAvailableOnline = (item != null && item.isRemote() && !cacheService.isCached(fromUri));
      if (downloadItem != null)
      {
        boolean shouldBeVisible = isFileAvailableOnline && canDownload(fromUri);

        if (downloadItem.isVisible() != shouldBeVisible)
        {
          downloadItem.setVisible(shouldBeVisible);
          needsUpdate = true;
        }
      }
      if (cancelDownloadItem != null)
      {
        // Here cancel follows only the DOWNLOADING state. onPrepareOptionsMenu also shows it for
        // QUEUED.
        boolean shouldBeVisible = isFileAvailableOnline && isDownloading(fromUri);

        if (cancelDownloadItem.isVisible() != shouldBeVisible)
        {
          cancelDownloadItem.setVisible(shouldBeVisible);
          needsUpdate = true;
        }
      }
      if (deleteItem != null)
      {
        boolean shouldBeVisible = item != null && item.isRemote() && cacheService.isCached(getCurrentFileUri());
        if (deleteItem.isVisible() != shouldBeVisible)
        {
          deleteItem.setVisible(shouldBeVisible);
          needsUpdate = true;
        }
      }
    }

    if (needsUpdate)
    {
      supportInvalidateOptionsMenu();
    }
  }

  /**
   * Reads the playback state straight from the bound service and applies the same rules as
   * AudioServiceReceiver for each state. loadTrack uses it so a newly shown track starts with the
   * right controls.
   */
  private void syncPlaybackState()
  {
    if (audioService != null)
    {
      boolean isPlaying = audioService.isPlaying() && isPlayingCurrentTrack();
      updatePlayPauseButtons(isPlaying);

      AudioService.PlaybackState state = audioService.getPlaybackState();

      if (state == AudioService.PlaybackState.Playing && isPlayingCurrentTrack())
      {
        refreshPlaybackUi();
        stopBlinking();
        // resolveCacheState keeps the cache's own status, such as STREAMING or DOWNLOADED, and
        // falls back to PLAYING only when the cache reports NONE.
        setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
      }
      else if (state == AudioService.PlaybackState.Paused)
      {
        // Any track paused in the service stops blinking on screens showing other tracks. Only the
        // track that is paused blinks and shows PAUSED.
        if (isPlayingCurrentTrack())
        {
          startBlinking();
          setStatusState(CacheItem.CacheState.PAUSED);
        }
        else
        {
          stopBlinking();
        }
      }
      else if (state == AudioService.PlaybackState.Stopped)
      {
        // The bar is cleared first because restoreProgress ignores zero. The saved position is
        // then shown if one exists.
        resetSeekBar();
        restoreProgress(getCurrentFileUri());
        stopBlinking();
        setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
      }
      else if (state == AudioService.PlaybackState.Preparing)
      {
        stopBlinking();

        if (playlist != null)
        {
          AudioItem item = playlist.getItem(trackIndex);
          // Buffering is shown only for a remote track that is not in the cache. When the cache is
          // unbound, the track is treated as not cached.
          if (item != null && item.isRemote() && (cacheService == null || !cacheService.isCached(item.uri)))
          {
            setStatusMessage(getString(R.string.buffering));
          }
        }
      }
    }
  }

  /**
   * Starts playing trackIndex. A local or asset item is sent straight to the service. A remote
   * item plays from the cache when cached, streams in STREAM mode, and otherwise starts a
   * download. Each play intent carries the track index, player type 2 and the current seek
   * position, which is also saved to the cache.
   */
  private void playItem(PlayerType playType)
  {
    // An invalid index or no playlist leaves everything unchanged, and no intent is sent.
    if (playlist == null || !playlist.isValidIndex(trackIndex))
    {
      return;
    }

    // The playlist is pushed and the service marked active before the intent goes out, so the
    // TRACK_INDEX extra refers to this playlist. If the service is not bound yet,
    // startPlaybackService binds it and onServiceConnected reconciles the playlists.
    if (audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);
    }

    AudioItem item = playlist.getItem(trackIndex);
    if (item != null)
    {
      if (item.isAsset() || item.isLocalFile())
      {
        Intent audioServiceIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        audioServiceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
        audioServiceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
        int seekPos = getSeekPosition();
        audioServiceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekPos);
        if (cacheService != null)
        {
          cacheService.setProgress(item.uri, seekPos);
        }
        setStatusState(CacheItem.CacheState.PLAYING);
        startPlaybackService(audioServiceIntent);
      }
      else if (item.isAsset())
      {
        // Nothing to do here
      }
      else if (item.isRemote())
      {
        if (cacheService != null)
        {
          // A cached remote file plays from the cache. The status is STREAMING only if the service
          // is already streaming this same file, and PLAYING otherwise.
          if (cacheService.isCached(item.uri))
          {
            Intent audioServiceIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            audioServiceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
            audioServiceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
            int seekPos = getSeekPosition();
            audioServiceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekPos);
            cacheService.setProgress(item.uri, seekPos);
            setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
            startPlaybackService(audioServiceIntent);
          }
          else if (playType == PlayerType.STREAM)
          {
            Intent audioServiceIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            audioServiceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
            audioServiceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
            int seekPos = getSeekPosition();
            audioServiceIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekPos);
            cacheService.setProgress(item.uri, seekPos);
            setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
            startPlaybackService(audioServiceIntent);
          }
          else
          {
            // In other modes an uncached file is downloaded. If canDownload is false because a
            // download is already queued or running, nothing happens and no message is shown.
            if (canDownload(item.uri))
            {
              String fromUri = item.uri;

              if (fromUri != null && fromUri.length() > 0)
              {
                if (StorageUtils.isExternalStorageWritable())
                {
                  // The current seek position is saved before the download starts, so playback
                  // after the download can resume from it.
                  int pos = getSeekPosition();
                  cacheService.setProgress(item.uri, pos);
                  // The second argument is true here. The menu Download actions pass false, which
                  // matches the AUTOPLAY false extra they send when the cache service is not
                  // bound.
                  if (!cacheService.downloadFile(fromUri, true))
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
        else
        {
          Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Plays in the mode chosen in the preferences.
   */
  final class PlayClickListener implements View.OnClickListener
  {
    @Override
    public void onClick(View arg0)
    {
      playItem(playMode);
      getActivityTitleForAnalytics();
    }
  }

  final class PauseClickListener implements View.OnClickListener
  {

    @Override
    public void onClick(View arg0)
    {
      pausePlayback();
    }

  }

  /**
   * Handles broadcasts from the audio service and updates this screen only for events about the
   * track it shows.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATE");
        int playerType = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 0);

        AudioItem item = intent.getParcelableExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.CURRENT_ITEM");

        // An event counts only if it is for player type 2, carries an item, and the playlist's
        // current index is this track and its current item is the same as the broadcast item. Any
        // other event puts this screen into the idle look. For example, if the service moves on to
        // track 3 while this screen shows track 2, the screen is reset.
        if (playerType != 2 || playlist == null || item == null || playlist.getCurrentIndex() != trackIndex || !item.isSameAs(playlist.getCurrentItem()))
        {
          resetSeekBar();
          updatePlayPauseButtons(false);
          stopBlinking();
        }
        else
        {
          // stateName must be the exact name of a PlaybackState constant. Enum.valueOf throws for
          // any other string or for null.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
          updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

          if (state == AudioService.PlaybackState.Playing)
          {
            refreshPlaybackUi();
            stopBlinking();
            setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
          }
          else if (state == AudioService.PlaybackState.Paused)
          {
            startBlinking();
            setStatusState(CacheItem.CacheState.PAUSED);
          }
          else if (state == AudioService.PlaybackState.Stopped)
          {
            resetSeekBar();
            stopBlinking();
            setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
          }
          else if (state == AudioService.PlaybackState.Preparing)
          {
            stopBlinking();

            if (playlist != null)
            {
              AudioItem curItem = playlist.getItem(trackIndex);
              if (curItem != null && curItem.isRemote() && (cacheService == null || !cacheService.isCached(curItem.uri)))
              {
                setStatusMessage(getString(R.string.buffering));
              }
            }
          }

          // The go-to-track item is checked again only when playback starts.
          AudioService.PlaybackState newPlaybackState = AudioService.PlaybackState.valueOf(stateName);
          if (newPlaybackState == AudioService.PlaybackState.Playing)
          {
            updateGotoTrackItem();
          }
        }
      }
      else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED".equals(action))
      {
        // Progress is matched by file uri rather than by index. The received position is also
        // written to the cache so that it survives the screen being stopped.
        String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILE");

        if (isCurrentFile(filename))
        {
          int seekPosition = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null)
          {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
          }

          if (cacheService != null)
          {
            cacheService.setProgress(filename, seekPosition);
          }
        }
      }
      else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // Nothing to update
      }
      else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED".equals(action))
      {
        // -1 is used when the extra is missing. Nothing is reloaded if the service reports the
        // track already shown.
        int trackToLoad = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", -1);

        if (trackToLoad != trackIndex)
        {
          loadTrack(trackToLoad);
        }
      }
      else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR".equals(action))
      {
        // Errors are shown only while the service is bound.
        if (audioService != null)
        {
          setStatusState(CacheItem.CacheState.ERROR);
        }
      }
    }
  }

  /**
   * Shows download progress, cancellation and errors from the file downloader, but only for the
   * file of the track on screen.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String fromUri;

      if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
        {
          if (fromUri.equals(getCurrentFileUri()))
          {
            long progressBytes = intent.getLongExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TOTAL_BYTES", 0);

            // With a known total, the message shows "x of y" and the bar is scaled through
            // toProgressUnits. The bar hides itself once progress reaches max; for example,
            // progress == max gives GONE.
            if (totalBytes > 0)
            {
              setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

              int progress = TimeFormatter.toProgressUnits(progressBytes);
              int max = TimeFormatter.toProgressUnits(totalBytes);

              if (downloadProgressBar == null)
              {
                downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
              }
              if (downloadProgressBar != null)
              {
                downloadProgressBar.setMax(max);
                downloadProgressBar.setProgress(progress);
                downloadProgressBar.setVisibility(progress < max ? View.VISIBLE : View.GONE);
              }
            }
            else
            {
              // With the total unknown (0), only the byte count so far is shown, and the progress
              // bar is left as it was.
              setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
            }

            updateMenuItems();
          }
        }
      }
      else if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
        {
          if (fromUri.equals(getCurrentFileUri()))
          {
            setStatusState(CacheItem.CacheState.CANCELLED);

            hideDownloadProgress();

            updateMenuItems();
          }
        }
      }
      else if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.ERROR".equals(action))
      {
        fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
        {
          if (fromUri.equals(getCurrentFileUri()))
          {
            String errorMessage = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0)
            {
              // A non-empty error text from the downloader takes the place of the generic ERROR
              // label.
              setStatusMessage(context.getString(R.string.error_message, errorMessage));
            }
            else
            {
              setStatusState(CacheItem.CacheState.ERROR);
            }

            hideDownloadProgress();

            updateMenuItems();
          }
        }
      }
    }
  }

  /**
   * Returns the cache's status for the uri unless it is NONE, in which case the given default is
   * returned. With the cache unbound the status counts as NONE; for example,
   * resolveCacheState(uri, STOPPED) then gives STOPPED.
   */
  private CacheItem.CacheState resolveCacheState(String fromUri, CacheItem.CacheState defaultState)
  {
    CacheItem.CacheState cacheState;

    if (cacheService != null)
    {
      cacheState = cacheService.getStatus(fromUri);
    }
    else
    {
      cacheState = CacheItem.CacheState.NONE;
    }

    if (cacheState != CacheItem.CacheState.NONE)
    {
      return cacheState;
    }

    return defaultState;
  }

  /**
   * Handles broadcasts from the cache service: loaded cache files, download state changes,
   * deletion, cancellation, errors and status changes for the file on screen.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED".equals(action))
      {
        String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");
        // Only the two cache files this screen loads in onStart and in the cache connection
        // trigger a menu update.
        if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast28114_cache.dat")))
        {
          updateMenuItems();
        }
      }
      else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADING".equals(action))
      {
        String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
        {
          if (fromUri.equals(getCurrentFileUri()))
          {
            updateMenuItems();
          }
        }
      }
      else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        // A new download and a file found already in the cache are handled the same way: the
        // progress bar is hidden, the menus are updated and the status becomes DOWNLOADED.
        String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0)
        {
          if (fromUri.equals(getCurrentFileUri()))
          {
            hideDownloadProgress();
            updateMenuItems();
            setStatusState(CacheItem.CacheState.DOWNLOADED);

            // Store the current position together with the downloaded state
            if (fromUri != null && cacheService != null && playlist != null)
            {
              // -1 marks that the audio service is not on this track. In that case only the
              // DOWNLOADED status is stored, without a position.
              int position = -1;

              if (isPlayingCurrentTrack())
              {
                // The live position is taken only while the service is on this track. A value of 0
                // is still stored together with the status.
                position = audioService.getPosition();
              }

              if (position != -1)
              {
                cacheService.setProgressWithStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
              }
              else
              {
                cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
              }
            }
          }
        }
      }
      else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
        {
          if (fromUri.equals(getCurrentFileUri()))
          {
            // The deleted message stays for 4500 ms. After that the status returns to playing or
            // paused from the service, or to the file's cache status, and the menus are updated.
            setStatusMessage(context.getString(R.string.status_deleted));

            // Allow user to see message before reverting to old status
            if (handler != null)
            {
              handler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                  // This runs later and may run after onStop has cleared both services, so each
                  // reference is tested again here.
                  if (audioService != null)
                  {
                    if (audioService.isPlaying())
                    {
                      setStatusState(CacheItem.CacheState.PLAYING);
                    }
                    else if (audioService.isPaused())
                    {
                      setStatusState(CacheItem.CacheState.PAUSED);
                    }
                    else if (cacheService != null)
                    {
                      setStatusState(cacheService.getStatus(getCurrentFileUri()));
                    }
                  }
                  else if (cacheService != null)
                  {
                    setStatusState(cacheService.getStatus(getCurrentFileUri()));
                  }

                  updateMenuItems();
                }
              }, 4500);
            }

            Toast.makeText(Podcast28114_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
          }
        }
      }
      else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
        {
          if (fromUri.equals(getCurrentFileUri()))
          {
            setStatusState(CacheItem.CacheState.CANCELLED);

            updateMenuItems();
          }
        }
      }
      else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR".equals(action))
      {
        String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
        {
          if (fromUri.equals(getCurrentFileUri()))
          {
            String errorMessage = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0)
            {
              setStatusMessage(context.getString(R.string.error_message, errorMessage));
            }
            else
            {
              setStatusState(CacheItem.CacheState.ERROR);
            }

            updateMenuItems();
          }
        }
      }
      else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        // Status changes name the file under the FILE extra, not under FROM_URI as the other
        // actions do.
        String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILE");
        if (filename != null && filename.length() > 0)
        {
          if (filename.equals(getCurrentFileUri()))
          {
            String stateName = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATUS");
            if (stateName != null)
            {
              // The STATUS extra must be the exact name of a CacheState constant, or Enum.valueOf
              // throws.
              CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateName);
              setStatusState(state);
              updateMenuItems();
            }
          }
        }
      }
    }

  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onBackPressed()
  {
    // finish is called before super, so the activity ends even where super alone would only go
    // back.
    finish();
    super.onBackPressed();
  }

  /**
   * Carries out the context-menu ids that onCreateContextMenu adds (11 to 19). Cases that return
   * true skip the analytics title call at the end; only Stream, Play, and "download and play" with
   * an item reach it through break.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case 14: // Stream
        playItem(PlayerType.STREAM);
        break;

      case 15: // Play
        playItem(playMode);
        break;

      // Download without autoplay. When the cache service is unbound, the request goes to the
      // service as a DOWNLOAD intent with AUTOPLAY false.
      case 12: // Download
      {
        if (cacheService != null)
        {
          cacheService.downloadFile(getCurrentFileUri(), false);
        }
        else
        {
          Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentFileUri());
          intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
          startService(intent);
        }

        return true;
      }

      case 11: // Download and play
      {
        if (playlist != null)
        {
          AudioItem item2 = playlist.getItem(trackIndex);
          if (item2 != null)
          {
            // The PendingIntent that plays this track after the download gets a request code from
            // RequestCodes.next. PendingIntents that differ in request code are kept apart by the
            // platform.
            int playCode = RequestCodes.next();
            PendingIntent playIntent = Podcast28114.buildPlayPendingIntent(this, playlist, trackIndex, item2.title, playCode);

            if (cacheService != null)
            {
              cacheService.startDownload(getCurrentFileUri(), false, true, playIntent);
            }
            else
            {
              Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentFileUri());
              intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", true);
              intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY_INTENT", playIntent);
              startService(intent);
            }
            break;
          }
        }
        // Without a playlist or an item nothing is requested, and true is still returned.
        return true;
      }

      case 13: // Cancel download
      {
        if (cacheService != null)
        {
          cacheService.cancelDownload(getCurrentFileUri());
        }
        return true;
      }

      case 19: // Delete
      {
        if (cacheService != null)
          cacheService.deleteFile(getCurrentFileUri());
        else
        {
          Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentFileUri());
          startService(intent);
        }

        return true;
      }

      case 16: // Pause
      {
        // The entry is offered only while this track plays, but the check is repeated because the
        // state may change while the menu is open.
        if (isPlayingCurrentTrack())
        {
          pausePlayback();
        }

        return true;
      }

      case 17: // Stop
      {
        // Stop is sent whenever the service holds this playlist, even if it is on another track.
        if (isPlaylistActive())
        {
          Intent audioServiceIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(audioServiceIntent);
        }

        return true;
      }

      case 18: // Rewind
      {
        if (isPlaylistActive())
        {
          // Rewinds whatever the service is playing in this playlist, and the saved progress of
          // the playlist's current item is reset to 0. The seek bar here is reset only if that
          // item is this screen's track.
          audioService.seekTo(0);

          if (cacheService != null && playlist != null)
          {
            AudioItem current = playlist.getCurrentItem();
            if (current != null)
            {
              cacheService.setProgress(current.uri, 0);
            }
          }

          if (getSeekBar() != null && isPlayingCurrentTrack())
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }
        return true;
      }

      default:
        return super.onContextItemSelected(item);
    }

    getActivityTitleForAnalytics();
    return true;
  }

  /**
   * Rebuilds the long-press menu for play, pause and the buttons container each time it opens. A
   * remote track that is not yet cached gets download, cancel, stream, pause and stop entries;
   * other tracks get play, pause and stop. Rewind and delete are added under their own conditions.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View buttons, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, buttons, menuInfo);

    if (menu == null)
      return;

    menu.setHeaderTitle(R.string.audio_context_menu_title);

    if (cacheService != null && playlist != null)
    {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null && item.isRemote() && !cacheService.isCached(getCurrentFileUri()))
      {
        // Download entries need both the static downloadsEnabled flag and a state that canDownload
        // allows.
        if (downloadsEnabled && canDownload(getCurrentFileUri()))
        {
          addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
          addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
        }

        if (isQueuedOrDownloading(getCurrentFileUri()))
        {
          addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
        }

        String fromUri = getCurrentFileUri();
        boolean canStream = false;
        if (cacheService != null)
        {
          CacheItem.CacheState state = cacheService.getStatus(fromUri);
          // Stream is offered unless the file is already streaming, downloading, downloaded,
          // playing or paused. A QUEUED, NONE or ERROR state still allows it.
          canStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
              && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING
              && state != CacheItem.CacheState.PAUSED;
        }

        if (canStream)
        {
          addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
        }

        if (isPlayingCurrentTrack() && audioService.isPlaying())
        {
          addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
        }

        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
        {
          addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
        }
      }
      else if (audioService == null)
      {
        if (!isPlayingCurrentTrack() || !audioService.isPlaying())
        {
          addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
        }
      }
      else
      {
        if (!isPlayingCurrentTrack() || !audioService.isPlaying())
        {
          addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
        }

        if (isPlayingCurrentTrack() && audioService.isPlaying())
        {
          addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
        }

        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
        {
          addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
        }
      }

      // Rewind appears only when the seek bar is past 0.
      if (seekBar != null && seekBar.getProgress() > 0)
      {
        addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
      }

      if (cacheService.isCached(getCurrentFileUri()))
      {
        addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
      }
    }
  }

  /**
   * Inflates the options menu and keeps the download, cancel, delete and go-to-track items so they
   * can be shown or hidden later without a lookup. Share is removed unless shareEnabled; when it
   * is enabled it is always shown as an action with the share icon.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    gotoTrackItem = menu.findItem(R.id.goto_current_track);

    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    if (shareEnabled)
    {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null)
      {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }

      if (shareMenuItem != null)
      {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Loads the banner into the same layout that onCreate fills, once the delayed load fires.
   */
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, adLayout);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }

  /**
   * A new launch intent replaces the playlist with the manager's current one when that is
   * non-null, and shows the TRACK_INDEX track if the intent names one.
   */
  @Override
  public void onNewIntent(Intent intent)
  {
    if (intent != null)
    {
      setIntent(intent);

      Playlist newPlaylist = Podcast28114_PlaylistManager.getCurrentPlaylist();
      if (newPlaylist != null)
      {
        playlist = newPlaylist;
      }

      int launchTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (launchTrackIndex != -1)
        loadTrack(launchTrackIndex);
    }
  }

  /**
   * Handles the options menu. Preferences and share break out of the switch to startActivity with
   * the intent built here; every other case returns directly.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    Intent intent;

    switch (item.getItemId())
    {
      case R.id.download:
      {
        if (cacheService != null)
        {
          cacheService.downloadFile(getCurrentFileUri(), false);
        }
        else
        {
          intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentFileUri());
          intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;
      }

      case R.id.cancel_download:
      {
        if (cacheService != null)
          cacheService.cancelDownload(getCurrentFileUri());
        return true;
      }

      case R.id.delete:
      {
        if (cacheService != null)
          cacheService.deleteFile(getCurrentFileUri());
        else
        {
          intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentFileUri());
          startService(intent);
        }
        return true;
      }

      case R.id.goto_current_track:
      {
        if (playlist != null)
        {
          int playingTrack = playlist.getCurrentIndex();
          // -1 means the playlist has no current track, and that is reported with a toast.
          if (playingTrack != -1)
          {
            loadTrack(playingTrack);
          }
          else
          {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return true;
      }

      case R.id.preferences: {
        // Launch Preferences
        intent = new Intent(this, PodcastPreferences.class);
        break;
      }

      case R.id.rewind:
      {
        if (isPlaylistActive())
        {
          audioService.seekTo(0);

          if (cacheService != null && playlist != null)
          {
            AudioItem current = playlist.getCurrentItem();
            if (current != null)
            {
              cacheService.setProgress(current.uri, 0);
            }
          }

          if (getSeekBar() != null && isPlayingCurrentTrack())
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
        }

        return true;
      }

      case R.id.share:
      {
        // Builds the share text from the item's title, then the artist, album and formatted date
        // that are present, then the uri. For example title T, artist A, album B and no date give
        // "T (A, B) " followed by the uri. Without an item, the title falls back to the activity
        // title.
        String detail = "";
        String title = getTitle().toString();

        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null)
          {
            String itemTitle = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String date = audioItem.date;

            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasDate = (date != null && date.length() > 0);

            detail = itemTitle;

            if (hasArtist || hasAlbum || hasDate)
            {
              detail += " (";

              if (hasArtist)
              {
                detail += artist;
                if (hasAlbum)
                {
                  detail += ", " + album;
                }
                if (hasDate)
                {
                  // A date that DateParser cannot parse is left out of the text.
                  Date dt = DateParser.parse(date);
                  if (dt != null)
                  {
                    detail += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
                }
              }
              else if (hasAlbum)
              {
                detail += album;
                if (hasDate)
                {
                  Date dt = DateParser.parse(date);
                  if (dt != null)
                  {
                    detail += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
                }
              }
              else if (hasDate)
              {
                Date dt = DateParser.parse(date);
                if (dt != null)
                {
                  detail += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                }
              }
              detail += ")";
            }

            detail += " ";
            detail += audioItem.uri;
          }

          title = detail;
        }

        // ACTION_SEND with text/plain lets any app that handles text receive the message.
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
        break;
      }

      case R.id.stop:
      {
        if (isPlaylistActive())
        {
          Intent audioServiceIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(audioServiceIntent);
        }
        return true;
      }

      default:
        return super.onOptionsItemSelected(item);
    }

    startActivity(intent);
    return true;
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  /**
   * Runs each time the menu is prepared and sets visibility directly. Go-to-track needs the
   * service to hold this playlist with a current index other than -1 and other than trackIndex.
   * The download items depend on downloadsEnabled, the cache and the playlist.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    if (gotoTrackItem != null)
    {
      if (playlist != null && audioService != null)
      {
        boolean shouldBeVisible = playlist.isSamePlaylist(audioService.getPlaylist());
        int playingTrack = playlist.getCurrentIndex();

        gotoTrackItem.setVisible(shouldBeVisible && playingTrack != -1 && playingTrack != trackIndex);
      }
      else
      {
        gotoTrackItem.setVisible(false);
      }
    }

    if (downloadsEnabled && cacheService != null && playlist != null)
    {
      String fromUri = getCurrentFileUri();
      AudioItem item = playlist.getItem(trackIndex);
      boolean isFileAvailableOnline = (item != null && item.isRemote() && !cacheService.isCached(fromUri));

      if (downloadItem != null)
      {
        downloadItem.setVisible(isFileAvailableOnline && canDownload(fromUri));
      }

      if (cancelDownloadItem != null)
      {
        // Cancel is shown here for queued as well as running downloads.
        cancelDownloadItem.setVisible(isFileAvailableOnline && isQueuedOrDownloading(fromUri));
      }

      if (deleteItem != null)
      {
        deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(getCurrentFileUri()));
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

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Saved under "Track" and read back in onCreate.
    outState.putInt("Track", trackIndex);
  }

  /**
   * Sends the intent as a started-service command. If not yet bound, it also binds with the same
   * intent, and onServiceConnected then refreshes the UI. If already bound, the UI is refreshed at
   * once.
   */
  private void startPlaybackService(Intent intent)
  {
    startService(intent);

    if (!serviceBound)
    {
      bindRequested = true;
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    else
    {
      refreshPlaybackUi();
    }
  }

  /**
   * Loads the playlist and track, reads the play mode, binds both services, registers the three
   * receivers and refreshes the playback UI. Each step is guarded so a second onStart without
   * onStop does not bind or register twice.
   */
  @Override
  public void onStart() {
    super.onStart();

    if (playlist == null)
    {
      playlist = Podcast28114_PlaylistManager.getCurrentPlaylist();
    }

    if (playlist != null)
    {
      // A trackIndex already set, through onCreate or an earlier start, wins over the intent's
      // TRACK_INDEX.
      if (trackIndex != -1)
      {
        loadTrack(trackIndex);
      }
      else
      {
        Intent intent = getIntent();
        if (intent != null)
        {
          int launchTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (launchTrackIndex != -1)
          {
            loadTrack(launchTrackIndex);
          }
        }
      }
    }

    playMode = PodcastPreferences.getDefaultPlayMode(this);

    if (!serviceBound && !bindRequested)
    {
      bindRequested = true;

      // The audio service is bound but not started here. It is started only when
      // startPlaybackService sends a playback intent.
      Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.START", null, getApplicationContext(), AudioService.class);
      intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound && !cacheBindRequested)
    {
      cacheBindRequested = true;

      // The cache service is started and also bound with BIND_IMPORTANT. If it is still bound,
      // only the cache files are selected and merged again.
      Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if (cacheBound && cacheService != null)
    {
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.loadAndMerge("Podcast28114_cache.dat");
    }

    if (audioReceiver == null)
    {
      IntentFilter audioFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
      {
        // The receivers are registered with the LocalBroadcastManager, so they get only broadcasts
        // sent inside this app's process. broadcastManager is set in onCreate, which runs before
        // onStart.
        broadcastManager.registerReceiver(audioReceiver, audioFilter);
      }
    }

    if (downloadReceiver == null)
    {
      IntentFilter downloadsFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.DOWNLOADED");
      downloadsFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.PROGRESS");
      downloadsFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.CANCELLED");
      downloadsFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.ERROR");
      downloadsFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloadReceiver = new FileDownloaderReceiver();
      if (downloadReceiver != null)
      {
        broadcastManager.registerReceiver(downloadReceiver, downloadsFilter);
      }
    }

    if (cacheReceiver == null)
    {
      IntentFilter cacheFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED");
      cacheFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADING");
      cacheFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED");
      cacheFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null)
      {
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
      }
    }

    refreshPlaybackUi();
  }

  /**
   * Saves the cache through the static helper while cacheService is still set, then unbinds both
   * services and unregisters the receivers. Clearing the flags and receiver fields lets onStart
   * bind and register again.
   */
  @Override
  public void onStop() {
    super.onStop();

    // Save the cache state
    AudioCacheService.startSaveCache(this, cacheService);

    stopBlinking();

    // A bind that was requested but never connected is undone as well, because bindService
    // registered the connection.
    if (serviceBound || bindRequested)
    {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
      audioService = null;
    }

    if (cacheBound || cacheBindRequested)
    {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      cacheService = null;
    }

    if (audioReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (downloadReceiver != null)
    {
      broadcastManager.unregisterReceiver(downloadReceiver);
      downloadReceiver = null;
    }

    if (cacheReceiver != null)
    {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    // Clear references to activity views while stopped
    statusText = null;
    // getSeekBar and setStatusState find these views again on the next use.
    seekBar = null;
  }

  /**
   * -1 means no colour was supplied. The music controls and the episode header are then left
   * unchanged, but the text colour is still applied.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor)
  {
    if (toolbarColor != -1)
    {
      this.toolbarColor = toolbarColor;

      LinearLayout controlsBar = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsBar != null)
      {
        controlsBar.setBackgroundColor(this.toolbarColor);
      }

      LinearLayout titleBar = (LinearLayout)findViewById(R.id.episode_header);
      if (titleBar != null)
      {
        titleBar.setBackgroundColor(this.toolbarColor);
      }
    }

    applyTextColor(toolbarTextColor);
  }

  /**
   * For -1 the theme's toolbar text colour is used when the toolbar_theme attribute resolves;
   * otherwise the earlier textColor is kept. The play and pause icons are tinted with SRC_IN, so
   * only their shapes take the colour, and the time, status, track and date texts get the same
   * colour.
   */
  private void applyTextColor(int toolbarTextColor)
  {
    if (toolbarTextColor == -1)
    {
      int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (themeResId != 0)
      {
        int defaultToolbarColor = ThemeUtils.getTextColor(this, themeResId);
        textColor = defaultToolbarColor;
      }
    }
    else
    {
      textColor = toolbarTextColor;
    }

    ImageView iv = (ImageView)findViewById(R.id.play);
    if (iv != null)
    {
      iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    iv = (ImageView)findViewById(R.id.pause);
    if (iv != null)
    {
      iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    TextView ttv = (TextView)findViewById(R.id.time_current);
    if (ttv != null)
    {
      ttv.setTextColor(textColor);
    }

    ttv = (TextView)findViewById(R.id.status_text);
    if (ttv != null)
    {
      ttv.setTextColor(textColor);
    }

    ttv = (TextView)findViewById(R.id.time_total);
    if (ttv != null)
    {
      ttv.setTextColor(textColor);
    }

    ttv = (TextView)findViewById(R.id.track_text);
    if (ttv != null)
    {
      ttv.setTextColor(textColor);
    }

    ttv = (TextView)findViewById(R.id.date_text);
    if (ttv != null)
    {
      ttv.setTextColor(textColor);
    }
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_episode_main);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast28114_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast Episode";
  }

  @Override
  protected boolean isDetailActivity()
  {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Asks the shared ParentChecker whether the parent screen can be reached under the "material"
   * key.
   */
  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Sets up the broadcast manager, the toolbar title and the control stub, attaches the play and
   * pause handlers and context menus, restores the saved track, loads the ad banner and sets the
   * volume stream and text colour.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Initialize localized broadcast manager
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast28114_activity_title);

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      // The controls layout is inflated into the stub. An inflated id of -1 (View.NO_ID) lets the
      // inflated root keep its own id.
      stub.setLayoutResource(R.layout.episode_controls);
      stub.setInflatedId(-1);
      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
    }

    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(playListener);
      // Registering play, pause and the container lets a long press open the menu built in
      // onCreateContextMenu.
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

    if (episodeId == -1)
    {
      episodeId = ResourceLookup.getId(this, "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28114");
    }

    if (savedInstanceState != null)
    {
      // The restored index is loaded here only if a playlist already exists. Otherwise onStart
      // loads it, because trackIndex is no longer -1.
      trackIndex = savedInstanceState.getInt("Track");
      if (playlist != null)
      {
        if (trackIndex != -1)
        {
          loadTrack(trackIndex);
        }
      }
    }

    if (playlist != null && trackIndex == -1)
    {
      Intent intent = getIntent();
      if (intent != null)
      {
        int launchTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast28114_PlaylistManager.getCurrentPlaylist();
        loadTrack(launchTrackIndex);
      }
    }

    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, adLayout);

    // Hardware volume keys change the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    applyTextColor(-1);
  }

  /**
   * Shows the track at newTrackIndex, but only if the playlist has an item there; otherwise
   * trackIndex and the views stay unchanged. After filling the texts it restores the cache status
   * and saved progress, sets the duration, and updates the menus and playback controls.
   */
  private void loadTrack(int newTrackIndex)
  {
    if (playlist != null)
    {
      AudioItem item = playlist.getItem(newTrackIndex);
      if (item != null)
      {
        trackIndex = newTrackIndex;

        String title = item.title;
        String description = item.description;
        String dateText = "";

        if (item.date != null && item.date.length() > 0)
        {
          Date pubDate = DateParser.parse(item.date);
          Date now = new Date();
          if (pubDate != null)
          {
            // The publish date is shown relative to now with minute resolution, in abbreviated
            // form. A date that DateParser cannot parse is shown as given.
            dateText = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          }
          else
          {
            dateText = item.date;
          }
        }

        TextView tv = (TextView)findViewById(R.id.title_text);
        if (tv != null)
        {
          tv.setText(title);
        }

        tv = (TextView)findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null)
        {
          // Shown as one-based; for example trackIndex 0 in a playlist of 12 gives the string for
          // 1 of 12.
          String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
          if (tv != null)
          {
            tv.setText(trackText);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (tv != null)
          {
            tv.setVisibility(View.GONE);
          }
        }

        tv = (TextView)findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0)
        {
          if (tv != null)
          {
            tv.setText(dateText);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (tv != null)
          {
            tv.setVisibility(View.GONE);
          }
        }

        tv = (TextView)findViewById(R.id.description_text);
        if (tv != null)
        {
          if (description != null)
          {
            tv.setText(description);
          }
          else
          {
            tv.setText(getString(R.string.no_description));
          }
        }

        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
        String currentArtist = "";

        // currentArtist starts empty, so the artist heading, line and text are hidden.
        if (currentArtist.length() > 0)
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(currentArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null)
          {
            artistText.setVisibility(View.GONE);
          }
        }

        refreshStatus(item.uri);

        // The download progress bar stays visible only while this track is downloading.
        if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
          hideDownloadProgress();

        restoreProgress(item.uri);

        // The duration is in seconds and the seek bar uses milliseconds, so 95 s gives a maximum
        // of 95000 and a total time formatted from 95 seconds.
        int trackDuration = item.duration;
        if (trackDuration > 0)
        {
          setTotalTimeText(TimeFormatter.formatSeconds(trackDuration));

          SeekBar seekBar = getSeekBar();
          if (seekBar != null)
          {
            seekBar.setMax(trackDuration * 1000);
          }
        }

        updateGotoTrackItem();
        updateMenuItems();
        // Runs last, so its playback status, such as buffering or paused, replaces the cache
        // status that refreshStatus set above.
        syncPlaybackState();

        getActivityTitleForAnalytics();
        String trackInfoText = "Podcast (" + ResourceLookup.getName(this, episodeId) + ")";
      }
    }
  }
}
