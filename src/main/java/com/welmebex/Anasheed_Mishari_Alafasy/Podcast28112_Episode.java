/*
 * Runs an Android screen that shows one episode of a playlist, with play and pause buttons, a seek
 * bar, status text and download, cancel and delete menus. In onStart it binds to an audio playback
 * service and a cache service and registers three local broadcast receivers; onStop undoes all of
 * this. The shown track is held in m_playlist and m_trackIndex. Most helpers compare these with
 * the service's playlist and currentTrackIndex to decide whether this screen's track is the one
 * loaded in the player. Playback is started by sending intents to the audio service, while
 * downloads, deletes and saved positions go through the bound cache service, or through
 * started-service intents when it is not bound.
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

public class Podcast28112_Episode extends AndromoActivity
{
    /**
     * Static, so one checker serves every instance of this screen; its only use here is
     * isParentReachable, which passes this activity and the string "material".
     */
    private static AndromoActivity.ParentChecker m_parentChecker = new AndromoActivity.ParentChecker();

    // constants
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * These IDs are both the item IDs that addMenuItem adds and the cases of
     * onContextItemSelected, so each must stay distinct; they run consecutively from 11 to 19.
     */
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * While false, onPrepareOptionsMenu hides the download, cancel and delete items and
     * onCreateContextMenu omits both download entries. Because updateDownloadMenu does not read
     * it, any item that method shows is hidden again by the prepare pass that its own invalidation
     * triggers.
     */
    private static boolean s_downloadEnabled = false;

    // receivers
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Dispatches on the action string. Each branch acts only when the broadcast concerns the
         * track on screen; otherwise the display is reset or left alone.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // handle extras
            String action = intent.getAction();
            // State changes carry the state name, the player type and the item the service is on,
            // and all three feed the test below.
            if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATE");
                int playerType = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 0);
                // The test below treats the broadcast as being about this screen only when the
                // player type is 2, a playlist is held, the playlist's current index is the shown
                // index, and the service's item is that same item. Any other case zeroes the
                // position, shows the play button and stops the blink.
                AudioItem currentItem = intent.getParcelableExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.CURRENT_ITEM");

                // control buttons state
                if ( (playerType == 2) &&
                        (m_playlist != null) &&
                        (currentItem != null) &&
                        (m_playlist.getCurrentIndex() == m_trackIndex) &&
                        (currentItem.isSameAs(m_playlist.getCurrentItem())) )
                {
                    // valueOf needs stateName to be the exact name of a PlaybackState constant. A
                    // missing extra throws a NullPointerException and an unknown name throws an
                    // IllegalArgumentException, both inside this receiver.
                    updatePlaybackStatus(AudioService.PlaybackState.valueOf(stateName));

                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
                    {
                        // In this branch isCurrentTrack is already true, so updateGotoMenu hides
                        // the goto-current-track item if it was showing.
                        updateGotoMenu();
                    }
                }
                else
                {
                    // another track or external media; reset display
                    resetProgress();
                    // Passing false shows play, hides pause and sets the buttons container to call
                    // the play listener when tapped.
                    updateControlButtons(false);
                    stopStatusBlink();
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED".equals(action))
            {
                // update position as reported from device
                String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILE");

                // isCurrentFile compares the name with the shown track's URI and rejects null or
                // empty names, so position reports for other files change nothing here.
                if (isCurrentFile(filename))
                {
                    // A missing extra gives 0. The value goes straight to the bar and to
                    // formatMillis, in the same unit as the bar's max, which is duration × 1000.
                    int seekPosition = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_POSITION", 0);

                    // getSeekBar looks the bar up lazily and returns null when the layout has no
                    // seekbar view; the cache write below still happens in that case.
                    if (getSeekBar() != null)
                    {
                        m_seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }

                    // remember position for this file
                    if (m_cacheService != null)
                    {
                        // Storing the reported position means restoreCacheProgress returns this
                        // track to the same point the next time it is shown.
                        m_cacheService.setProgress(filename, seekPosition);
                    }
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // not shown on this screen
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED".equals(action))
            {
                // Defaults to -1 when the extra is absent; -1 differs from any shown index except
                // the one held before a track is first shown.
                int newIndex = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", -1);

                // keep in sync with notification/etc.
                if (newIndex != m_trackIndex)
                {
                    // showTrack switches only if the playlist has an item at newIndex; if not,
                    // m_trackIndex and the views stay as they were.
                    showTrack(newIndex);
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR".equals(action))
            {
                // show error state
                if (m_audioService != null)
                {
                    // Shown only while bound to the audio service. The broadcast carries no file
                    // name, so it is not checked against the shown track.
                    setStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }
    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop, and onStart tests for null to avoid registering the same kind
     * twice.
     */
    private AudioServiceReceiver m_audioServiceReceiver;
    private FileDownloaderReceiver m_fileDownloaderReceiver;
    private AudioCacheServiceReceiver m_cacheServiceReceiver;

    /**
     * Set just before bindService and cleared in onStop. Together with m_audioServiceConnected it
     * keeps onStart and startAudioService from binding twice, and tells onStop that an unbind is
     * owed even if the connection never arrived.
     */
    private boolean m_audioBindRequested;
    /**
     * Plays the same role for the cache service: set before its bindService in onStart, cleared in
     * onStop, and makes onStop unbind even if onServiceConnected never ran.
     */
    private boolean m_cacheBindRequested;

    // blinks the current time text while paused
    private BlinkTimer m_statusBlinker;
    /**
     * Read and then flipped by the blinker runnable, so successive runs alternate between visible
     * and invisible; stopStatusBlink forces the text visible again.
     */
    private boolean m_statusBlinkVisible;

    // local broadcasts
    private LocalBroadcastManager m_localBroadcastManager;
    /**
     * Found lazily by hideDownloadProgress and setDownloadProgress and kept afterwards.
     */
    private ProgressBar m_downloadProgressBar;

    /**
     * -1 until onCreate looks it up by resource name. It is package-private, and in this class
     * showTrack reads it only to build an analytics string.
     */
    int m_podcastId = -1;
    /**
     * Index of the shown track in m_playlist, or -1 before any track is shown. It is set by
     * showTrack after that method finds an item, restored in onCreate, and saved under "Track" by
     * onSaveInstanceState.
     */
    private int m_trackIndex = -1;
    /**
     * May be replaced by the audio service's own Playlist object when isSamePlaylist matches,
     * after which the current index read here is the one the service keeps.
     */
    private Playlist m_playlist;

    // share button
    private boolean m_shareEnabled = false;

    // cache
    private PlayerType m_playMode = PlayerType.STREAM;
    /**
     * Taken from the binder in the connection callback and set to null on disconnect or in onStop,
     * so every use is guarded by a null check.
     */
    private AudioCacheService m_cacheService;
    private boolean m_cacheBound;

    // core services components
    private boolean m_audioServiceConnected;
    private AudioService m_audioService;
    /**
     * Created with the constructing thread's looper; used to post the delayed status restore after
     * a delete broadcast.
     */
    private final Handler handler = new Handler();

    // seekbar updates
    private SeekBar m_seekBar;
    /**
     * Posted with a 1000 ms delay by updateSeekBar and re-posted by itself while the service is
     * playing, which gives a once-per-second position update.
     */
    private Runnable m_progressUpdater;

    // options menu
    private MenuItem m_gotoCurrentTrackItem;
    /**
     * These three, and the goto item above them, are captured in onCreateOptionsMenu and stay null
     * until the menu is first created, which every updater checks.
     */
    private MenuItem m_downloadItem;
    private MenuItem m_cancelDownloadItem;
    private MenuItem m_deleteItem;

    // UI elements
    private ImageButton m_playButton;
    private ImageButton m_pauseButton;
    /**
     * The container's click listener is swapped between play and pause by updateControlButtons, so
     * a tap on it follows the current playback state.
     */
    private View m_buttonsView;
    private TextView m_currentTimeText;
    private TextView m_totalTimeText;
    private TextView m_statusText;

    // click listeners
    private PlayClickListener m_playClickListener;
    private PauseClickListener m_pauseClickListener;

    // service connections
    private ServiceConnection m_audioConnection;
    private ServiceConnection m_cacheConnection;

    // colors
    private int m_toolbarColor;
    /**
     * The default tint, kept when neither the palette nor the toolbar theme supplies a colour;
     * applyToolbarColor overwrites it otherwise.
     */
    private int m_tintColor = -536870913;

    /**
     * Builds the listeners, service connections and both runnables at construction, so they exist
     * before any lifecycle callback uses them; none of this touches views.
     */
    public Podcast28112_Episode()
    {
        super();

        // handle control button click events
        m_playClickListener = new PlayClickListener();
        m_pauseClickListener = new PauseClickListener();

        // audio service binding and status events
        m_audioConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // this is called when our service is connected at Android level
                m_audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
                if (m_audioService == null)
                {
                    // service may be disconnecting, skip this step
                    return;
                }
                // From here on, startAudioService refreshes the seek bar instead of binding again,
                // and onStart skips its own bind.
                m_audioServiceConnected = true;

                // update play button state
                updateSeekBar();

                if (m_playlist != null)
                {
                    // set current playing state
                    Playlist p = m_audioService.getPlaylist();
                    // Three outcomes follow. If the service already holds the same playlist, its
                    // object replaces ours. If it holds a different playlist and is idle, ours is
                    // handed over with player type 2. If its different playlist is preparing,
                    // playing or paused, it is left running.
                    if ( (p != null) && (p.size() != 0))
                    {
                        if (m_playlist.isSamePlaylist(p))
                        {
                            // update our object from service object
                            m_playlist = p;
                        }
                        else if (p.playbackState != AudioService.PlaybackState.Preparing &&
                                p.playbackState != AudioService.PlaybackState.Playing &&
                                p.playbackState != AudioService.PlaybackState.Paused)
                        {
                            // service is idle on another playlist; hand it ours
                            m_audioService.setPlaylist(m_playlist);
                            // Player type 2 is the value that the STATE_CHANGED receiver and the
                            // adoption test further down require before they treat the service's
                            // playlist as this screen's.
                            m_audioService.playerType = 2;
                        }
                    }
                    else
                    {
                        // audio service has nothing set, and we have a playlist
                        m_audioService.setPlaylist(m_playlist);
                        m_audioService.playerType = 2;
                    }

                    // sync up with new state
                    supportInvalidateOptionsMenu();

                    // blink the time when this track is paused
                    if ( (m_audioService != null) &&
                         (m_playlist.getCurrentIndex() == m_trackIndex) &&
                         (m_audioService.state == AudioService.PlaybackState.Paused))
                    {
                        // The paused blink starts only if the service's current item is also the
                        // item at the shown index; matching indexes alone are not enough.
                        AudioItem currentItem = m_playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            if (currentItem.isSameAs(m_audioService.getCurrentItem()))
                            {
                                startStatusBlink();
                            }
                        }
                    }
                }
                else
                {
                    // use service object in case app just started
                    Playlist p = m_audioService.getPlaylist();
                    // With no playlist of our own, the service's playlist is adopted only if its
                    // player type is 2 and it was set by this activity class. The class is matched
                    // by its full name, or by its name containing activitySimpleName.
                    if ( (p != null) && (p.size() > 0) &&
                            (m_audioService.getPlayerType() == 2) )
                    {
                        // If the full names differ, contains needs activitySimpleName to be
                        // non-null, since String.contains(null) throws a NullPointerException.
                        String currentClassName = Podcast28112_Episode.this.getClass().getName();
                        if ( ( currentClassName.equals(p.activityClassName) ) ||
                             ( currentClassName.contains(p.activitySimpleName) ))
                        {
                            // same playlist; take it
                            m_playlist = p;
                            // Shows the service's current track, which sets m_trackIndex and
                            // refreshes every view from that item.
                            showTrack(m_playlist.getCurrentIndex());
                        }
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // Android calls this only when the service goes away unexpectedly, not on
                // unbindService, so onStop clears these same fields itself.
                m_audioServiceConnected = false;
                m_audioService = null;
            }
        };
        m_cacheConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // this is called when our service is connected at Android level
                m_cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
                // Unlike the audio connection, this one marks itself bound even if get() yields
                // null; the guarded block below then does nothing.
                m_cacheBound = true;
                if (m_cacheService != null)
                {
                    // The shared cache file is made current first and the per-podcast file is then
                    // merged in; onStart repeats the same pair in the same order when it is
                    // already bound.
                    m_cacheService.setCurrentFile("audio_cache.dat");
                    m_cacheService.loadAndMerge("Podcast28112_cache.dat");

                    // refresh download menu and status
                    if (m_playlist != null)
                    {
                        // Uses the item at the shown index; when there is none, only the download
                        // menu is refreshed below.
                        AudioItem currentItem = m_playlist.getItem(m_trackIndex);
                        if (currentItem != null)
                        {
                            // set status and menu contents
                            updateStatus(currentItem.uri);

                            // don't restore saved progress while this track is the one in the player
                            boolean restoreSavedProgress = true;
                            if (m_audioService != null)
                            {
                                // Restoring is skipped only when the service holds this same
                                // playlist at this same index, because the progress updater is
                                // already showing the live position. For example, with the service
                                // on track 3 while track 5 is viewed, track 5's saved point is
                                // restored.
                                restoreSavedProgress = (!m_playlist.isSamePlaylist(m_audioService.getPlaylist()) ||
                                                        (m_audioService.currentTrackIndex != m_trackIndex));
                            }
                            if (restoreSavedProgress)
                            {
                                // check for cached progress
                                restoreCacheProgress(currentItem.uri);
                            }
                        }
                        // Runs even when no item was found, so the download items are hidden or
                        // shown to match the now-bound cache service.
                        updateDownloadMenu();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                m_cacheBound = false;
                m_cacheService = null;
            }
        };

        // blinks the current time text
        m_statusBlinker = new BlinkTimer(new Runnable() {
            @Override
            public void run()
            {
                if (m_currentTimeText != null)
                {
                    m_currentTimeText.setVisibility((m_statusBlinkVisible) ? View.VISIBLE : View.INVISIBLE);
                    m_statusBlinkVisible = !m_statusBlinkVisible;
                }
            }
        });

        // position update each second
        m_progressUpdater = new Runnable() {
            @Override
            public void run()
            {
                // Runs only while the service is playing or paused. Once it is stopped this
                // neither updates nor re-posts, which ends the one-second loop.
                if ((m_seekBar != null) && (m_audioService != null) && ((m_audioService.isPlaying() || m_audioService.isPaused())))
                {
                    // run in sync with audio
                    boolean playingSamePlaylist = ((m_playlist != null) && m_playlist.isSamePlaylist(m_audioService.getPlaylist()));
                    boolean samePlaylistItem = (playingSamePlaylist && (m_audioService.currentTrackIndex == m_trackIndex));

                    // samePlaylistItem already implies playingSamePlaylist. The positions of other
                    // tracks are not shown, but the loop still continues while the service plays.
                    if (playingSamePlaylist && samePlaylistItem)
                    {
                        int pos = m_audioService.getPosition();
                        // A zero or negative position is shown as 0:00 rather than being
                        // formatted.
                        if (pos > 0)
                        {
                            m_seekBar.setProgress(pos);
                            setCurrentTime(TimeFormatter.formatMillis(pos));
                        }
                        else
                        {
                            m_seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (m_audioService.isPlaying())
                    {
                        // Re-posting only while playing means a paused track gets one last update
                        // and the loop then ends; updateSeekBar starts it again.
                        m_seekBar.postDelayed(m_progressUpdater, 1000);
                    }
                }
            }
        };
    }

    /**
     * Handles progress, cancel and error broadcasts from the file downloader. Each branch first
     * checks the FROM_URI extra against the shown track's URI and drops reports for other
     * episodes.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // process result via local broadcast intent
            String action = intent.getAction();
            if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // show updated status
                String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if ( (filename != null) && (filename.length() > 0) &&
                     (filename.equals(getCurrentFileUrl())) )
                {
                    // Both default to 0 when absent. A total of 0 or less means the size is
                    // unknown, so only the byte count is shown and the download bar is left as it
                    // was.
                    long progress = intent.getLongExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TOTAL_BYTES", 0);
                    if (total > 0)
                    {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // ProgressBar takes int values, so both long byte counts go through
                        // TimeFormatter.toProgressUnits. Both must use the same conversion to keep
                        // the ratio correct.
                        setDownloadProgress(TimeFormatter.toProgressUnits(progress), TimeFormatter.toProgressUnits(total));
                    }
                    else
                    {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateDownloadMenu();
                }
            }
            if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // clear status indicator
                String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if ( (filename != null) && (filename.length() > 0) &&
                     (filename.equals(getCurrentFileUrl())) )
                {
                    // The CANCELLED label replaces the progress text, and the bar is hidden so
                    // that a partial fill does not stay on screen.
                    setStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenu();
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.ERROR".equals(action))
            {
                // show error and clear status indicator
                String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if ( (filename != null) && (filename.length() > 0) &&
                     (filename.equals(getCurrentFileUrl())) )
                {
                    // A non-empty message is formatted into the error_message string; a missing or
                    // empty one falls back to the ERROR label.
                    String errorMessage = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        setStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenu();
                }
            }
        }
    }

    /**
     * Reacts to cache-service events. Every branch except LOADED matches its file extra against
     * the shown URI before touching the display.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // process result via local broadcast intent
            String action = intent.getAction();
            if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED".equals(action))
            {
                // just refresh the download menu
                String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");
                if (filename != null)
                {
                    // Only the two cache files that this screen loads, in the cache connection and
                    // in onStart, trigger a refresh.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast28112_cache.dat"))
                    {
                        updateDownloadMenu();
                    }
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                // show updated status
                String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if ( (filename != null) && (filename.length() > 0) &&
                        (filename.equals(getCurrentFileUrl())) )
                {
                    updateDownloadMenu();
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // record status and refresh menu contents
                String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                // The order is: hide the bar, refresh the menus, show DOWNLOADED, then write that
                // state to the cache, with the live position if this exact track is in the player.
                if ((filename != null) && (filename.length() > 0) &&
                     (filename.equals(getCurrentFileUrl())))
                {
                    hideDownloadProgress();
                    updateDownloadMenu();
                    setStatus(CacheItem.CacheState.DOWNLOADED);

                    // set 'downloaded' tag on progress
                    updateWithCurrentPosition(filename, CacheItem.CacheState.DOWNLOADED);
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED".equals(action))
            {
                // clear status indicator and refresh menu contents
                final String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if ( (filename != null) && (filename.length() > 0) &&
                     (filename.equals(getCurrentFileUrl())) )
                {
                    // The deleted message is temporary; the runnable posted below replaces it
                    // after 4500 ms.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    // after a delay, replace status with correct indicator
                    if (handler != null)
                    {
                        // The runnable picks the label in this order: playing, then paused, then
                        // the cache service's recorded status. If neither service is bound, only
                        // the menu is refreshed. It calls getCurrentFileUrl when it runs, so it
                        // reflects whichever track is shown 4.5 s later.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run()
                            {
                                if (m_audioService != null)
                                {
                                    if (m_audioService.isPlaying())
                                    {
                                        setStatus(CacheItem.CacheState.PLAYING);
                                    }
                                    else if (m_audioService.isPaused())
                                    {
                                        setStatus(CacheItem.CacheState.PAUSED);
                                    }
                                    else if (m_cacheService != null)
                                    {
                                        setStatus(m_cacheService.getStatus(getCurrentFileUrl()));
                                    }
                                }
                                else if (m_cacheService != null)
                                {
                                    setStatus(m_cacheService.getStatus(getCurrentFileUrl()));
                                }
                                updateDownloadMenu();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast28112_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // clear status indicator
                String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if ( (filename != null) && (filename.length() > 0) &&
                     (filename.equals(getCurrentFileUrl())) )
                {
                    setStatus(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenu();
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR".equals(action))
            {
                // show error and clear status indicator
                String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if ( (filename != null) && (filename.length() > 0) &&
                     (filename.equals(getCurrentFileUrl())) )
                {
                    String errorMessage = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        setStatus(CacheItem.CacheState.ERROR);
                    }
                    updateDownloadMenu();
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // update status indicator
                String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILE");
                if ( (filename != null) && (filename.length() > 0) &&
                     (filename.equals(getCurrentFileUrl())) )
                {
                    String stateName = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATUS");
                    if (stateName != null)
                    {
                        // valueOf throws an IllegalArgumentException if the cache service sends a
                        // name that is not a CacheState constant.
                        CacheItem.CacheState newState = CacheItem.CacheState.valueOf(stateName);
                        setStatus(newState);
                        updateDownloadMenu();
                    }
                }
            }
        }
    }

    /**
     * Looks the bar up on first use. onStop nulls the field, so the next call after a restart
     * looks it up again.
     */
    private SeekBar getSeekBar()
    {
        if (m_seekBar == null)
        {
            m_seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return m_seekBar;
    }

    /**
     * Returns false while the cache service is unbound, which also keeps the cancel item hidden in
     * updateDownloadMenu.
     */
    private boolean isDownloading(String filename)
    {
        if (m_cacheService != null)
        {
            CacheItem.CacheState state = m_cacheService.getStatus(filename);
            return (state == CacheItem.CacheState.DOWNLOADING);
        }
        return false;
    }

    /**
     * Also false while unbound, so download offers stay hidden until the connection arrives. Any
     * state other than the four listed, such as NONE, CANCELLED or ERROR, allows a download.
     */
    private boolean canDownload(String filename)
    {
        if (m_cacheService != null)
        {
            CacheItem.CacheState state = m_cacheService.getStatus(filename);

            // return true if not cached
            return ((state != CacheItem.CacheState.QUEUED) &&
                    (state != CacheItem.CacheState.DOWNLOADING) &&
                    (state != CacheItem.CacheState.DOWNLOADED) &&
                    (state != CacheItem.CacheState.PLAYING));
        }
        return false;
    }

    /**
     * Used by onPrepareOptionsMenu and the context menu, whereas updateDownloadMenu uses
     * isDownloading. A QUEUED file therefore gets its cancel item only from the prepare pass.
     */
    private boolean isQueuedOrDownloading(String filename)
    {
        if (m_cacheService != null)
        {
            CacheItem.CacheState state = m_cacheService.getStatus(filename);

            return ((state == CacheItem.CacheState.QUEUED) ||
                    (state == CacheItem.CacheState.DOWNLOADING));
        }
        return false;
    }

    private boolean isCurrentFile(String filename)
    {
        if ( (filename != null) && (filename.length() > 0))
        {
            return filename.equals(getCurrentFileUrl());
        }

        // fail for null/empty
        return false;
    }

    /**
     * Checks only the playlist, not the track. Stop and rewind use it, so they act on whichever
     * track of this playlist the service holds.
     */
    private boolean isPlaylistActive()
    {
        // return true if the service is playing this playlist
        return ( (m_audioService != null) &&
                 (m_playlist != null) &&
                 (m_playlist.isSamePlaylist(m_audioService.getPlaylist())) );
    }

    /**
     * Compares the playlist's own current index, not the service's currentTrackIndex, which is
     * what isCurrentTrackPlaying checks instead.
     */
    private boolean isCurrentTrack()
    {
        return (m_playlist != null) && (m_playlist.getCurrentIndex() == m_trackIndex);
    }

    /**
     * Stricter than isPlaylistActive because it also matches the service's track index. It checks
     * no playback state, so it is also true while the track is paused or stopped.
     */
    private boolean isCurrentTrackPlaying()
    {
        // check if player is using this track of this playlist
        return ( (m_audioService != null) &&
                 (m_playlist != null) &&
                 (m_playlist.isSamePlaylist(m_audioService.getPlaylist())) &&
                 (m_audioService.currentTrackIndex == m_trackIndex) );
    }

    /**
     * Returns the empty string when there is no playlist or no item. isCurrentFile and the
     * receivers' length checks reject an empty name, so nothing then matches.
     */
    private String getCurrentFileUrl()
    {
        if (m_playlist != null)
        {
            AudioItem currentItem = m_playlist.getItem(m_trackIndex);
            if (currentItem != null)
            {
                return currentItem.uri;
            }
        }
        return "";
    }

    /**
     * Returns 0 when the bar is missing, so a play request then starts from the beginning.
     */
    private int getSeekProgress()
    {
        // get progress from UI control
        if (getSeekBar() != null)
        {
            return m_seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Returns NONE when unbound, which the callers treat the same as an uncached file.
     */
    private CacheItem.CacheState getCacheState(String filename)
    {
        if (m_cacheService != null)
        {
            return m_cacheService.getStatus(filename);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * The central refresh. It switches the index, fills the title, track, date, description and
     * artist views, then updates the status, download bar, saved position, length, menus and
     * service state, in that order. It returns early without changing m_trackIndex when the
     * playlist has no item at trackIndex, and does nothing when there is no playlist.
     */
    private void showTrack(int trackIndex)
    {
        if (m_playlist != null)
        {
            // display main screen view for episode playback
            AudioItem currentItem = m_playlist.getItem(trackIndex);
            if (currentItem == null)
            {
                // nothing to do
                return;
            }

            // Set before any of the refreshes below, because each of those helpers reads the item
            // through m_trackIndex.
            m_trackIndex = trackIndex;
            String title = currentItem.title;
            String description = currentItem.description;
            String date;
            // A date that DateParser cannot parse is shown as its raw text. A parsed one becomes
            // an abbreviated relative span at no finer than minute resolution; for example, a date
            // two hours earlier shows as roughly two hours ago.
            if ((currentItem.date != null) && (currentItem.date.length() > 0))
            {
                date = "";
                Date d = DateParser.parse(currentItem.date);
                Date now = new Date();
                if (d != null)
                {
                    date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                }
                else
                {
                    date = currentItem.date;
                }
            }
            else
            {
                date = "";
            }

            // may not be present on every page
            TextView t;
            t = (TextView)findViewById(R.id.title_text);
            if (t != null)
            {
                t.setText(title);
            }

            t = (TextView)findViewById(R.id.track_text);
            if ((m_trackIndex != -1) && (m_playlist != null))
            {
                int trackCount = m_playlist.size();

                // x_of_y gets a 1-based position, so index 0 of a 12-track playlist shows as 1 of
                // 12.
                String trackText = getString(R.string.x_of_y, m_trackIndex + 1, trackCount);

                if (t != null)
                {
                    t.setText(trackText);
                    t.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (t != null)
                {
                    t.setVisibility(View.GONE);
                }
            }

            // may not be present on every page
            t = (TextView)findViewById(R.id.date_text);
            if ((date != null) && (date.length() > 0))
            {
                if (t != null)
                {
                    t.setText(date);
                    t.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (t != null)
                {
                    t.setVisibility(View.GONE);
                }
            }

            // may not be present on every page
            t = (TextView)findViewById(R.id.description_text);
            if (t != null)
            {
                // A null description shows the no_description text, while an empty one is shown as
                // empty.
                t.setText((description != null) ? description : getString(R.string.no_description));
            }

            // artist text is empty, so the artist section stays hidden
            {
                TextView tH = (TextView) findViewById(R.id.artist_heading);
                View vL = findViewById(R.id.artist_line);
                TextView tA = (TextView) findViewById(R.id.artist_text);
                String artistAndAlbum = "";
                if (artistAndAlbum.length() > 0)
                {
                    // visible
                    if (tH != null) tH.setVisibility(View.VISIBLE);
                    if (vL != null) vL.setVisibility(View.VISIBLE);
                    if (tA != null)
                    {
                        tA.setText(artistAndAlbum);
                        tA.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // invisible
                    if (tH != null) tH.setVisibility(View.GONE);
                    if (vL != null) vL.setVisibility(View.GONE);
                    if (tA != null)
                    {
                        tA.setVisibility(View.GONE);
                    }
                }
            }

            // check status
            updateStatus(currentItem.uri);

            // hide progress bar only if not actively downloading
            CacheItem.CacheState state = getCacheState(currentItem.uri);
            // A bar for a download that is still running stays visible; otherwise it would vanish
            // until the next progress broadcast.
            if (state != CacheItem.CacheState.DOWNLOADING)
            {
                hideDownloadProgress();
            }

            // check for cached progress
            restoreCacheProgress(currentItem.uri);

            // get length
            if (currentItem.duration > 0)
            {
                // Only a positive duration sets the total time and the bar's max; otherwise the
                // previous values stay until updateSeekBar reads a prepared duration. For example,
                // 300 s gives a max of 300000, and int overflow starts above 2147483 seconds.
                setTotalTime(TimeFormatter.formatSeconds(currentItem.duration));
                if (getSeekBar() != null)
                {
                    // setMax is in milliseconds while duration is in seconds
                    m_seekBar.setMax(currentItem.duration * 1000);
                }
            }

            // goto current track menu
            updateGotoMenu();

            // refresh download menu
            updateDownloadMenu();

            // update status and playback buttons state
            syncWithService();

            // analytics setup
            String activityTitle = getActivityTitleForAnalytics();
            String objIdForAnalytics = "Podcast (" + ResourceLookup.getName(this, m_podcastId) + ")";
        }
    }

    /**
     * Changes the item and invalidates the menu only when its visibility actually flips, so
     * repeated calls from broadcasts do not rebuild the menu.
     */
    private void updateGotoMenu()
    {
        if (m_gotoCurrentTrackItem != null)
        {
            // check for visibility change
            boolean currentlyVisible = m_gotoCurrentTrackItem.isVisible();
            boolean newVisibility = ( (m_audioService != null) &&
                                      (m_trackIndex != -1) &&
                                      (isPlaylistActive()) &&
                                      (!isCurrentTrack()) );
            if (currentlyVisible != newVisibility)
            {
                m_gotoCurrentTrackItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the three download-related items from the cache service and invalidates the menu
     * at most once, and only if any item changed. With no cache service or playlist, all three are
     * hidden.
     */
    private void updateDownloadMenu()
    {
        // download state
        boolean menuInvalidateNeeded = false;

        // check cache state
        if ((m_cacheService != null) && (m_playlist != null))
        {
            // set button state
            String currentFilename = getCurrentFileUrl();
            AudioItem currentItem = m_playlist.getItem(m_trackIndex);
            // available means a remote file that is not yet cached. For a remote episode that is
            // already cached, available is false, so download and cancel hide and only delete can
            // show.
            boolean available = ((currentItem != null) && currentItem.isRemote() && (m_cacheService.isCached(currentFilename) == false));

            // download submenu
            if (m_downloadItem != null)
            {
                boolean currentDownloadVisibility = m_downloadItem.isVisible();
                boolean newDownloadVisibility = (available && canDownload(currentFilename));
                if (currentDownloadVisibility != newDownloadVisibility)
                {
                    m_downloadItem.setVisible(newDownloadVisibility);
                    menuInvalidateNeeded = true;
                }
            }

            // cancel download submenu
            if (m_cancelDownloadItem != null)
            {
                boolean currentCancelDownloadVisibility = m_cancelDownloadItem.isVisible();
                // Cancel follows isDownloading here, so a file that is only queued does not show
                // it on this path.
                boolean newCancelDownloadVisibility = (available && isDownloading(currentFilename));
                if (currentCancelDownloadVisibility != newCancelDownloadVisibility)
                {
                    m_cancelDownloadItem.setVisible(newCancelDownloadVisibility);
                    menuInvalidateNeeded = true;
                }
            }

            // delete submenu
            if (m_deleteItem != null)
            {
                boolean currentDeleteVisibility = m_deleteItem.isVisible();
                boolean newDeleteVisibility = ((currentItem != null) && currentItem.isRemote() && m_cacheService.isCached(getCurrentFileUrl()));
                if (currentDeleteVisibility != newDeleteVisibility)
                {
                    m_deleteItem.setVisible(newDeleteVisibility);
                    menuInvalidateNeeded = true;
                }
            }
        }
        else
        {
            // remove entire menu when not relevant
            if (m_downloadItem != null)
            {
                if (m_downloadItem.isVisible())
                {
                    m_downloadItem.setVisible(false);
                    menuInvalidateNeeded = true;
                }
            }
            if (m_cancelDownloadItem != null)
            {
                if (m_cancelDownloadItem.isVisible())
                {
                    m_cancelDownloadItem.setVisible(false);
                    menuInvalidateNeeded = true;
                }
            }
            if (m_deleteItem != null)
            {
                if (m_deleteItem.isVisible())
                {
                    m_deleteItem.setVisible(false);
                    menuInvalidateNeeded = true;
                }
            }
        }

        if (menuInvalidateNeeded)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * STOPPED and READY clear the text, and every other state shows the label from getLabel. The
     * status view is found lazily, and onStop drops the reference.
     */
    private void setStatus(CacheItem.CacheState newState)
    {
        // status text
        if (m_statusText == null)
        {
            m_statusText = (TextView)findViewById(R.id.status_text);
        }
        if (m_statusText != null)
        {
            if ((newState != CacheItem.CacheState.STOPPED) && (newState != CacheItem.CacheState.READY))
            {
                m_statusText.setText(newState.getLabel(this));
            }
            else
            {
                m_statusText.setText("");
            }
        }
    }

    /**
     * Free text for progress, buffering, deleted and error messages; it stays until the next
     * setStatus or setStatusMessage call.
     */
    private void setStatusMessage(String message)
    {
        // status message
        if (m_statusText == null)
        {
            m_statusText = (TextView)findViewById(R.id.status_text);
        }
        if (m_statusText != null)
        {
            m_statusText.setText(message);
        }
    }

    /**
     * Does nothing while unbound, so the status text then keeps its last value.
     */
    private void updateStatus(String filename)
    {
        if (m_cacheService != null)
        {
            setStatus(m_cacheService.getStatus(filename));
        }
    }

    private void hideDownloadProgress()
    {
        if (m_downloadProgressBar == null)
        {
            m_downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (m_downloadProgressBar != null)
        {
            m_downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Max is set before progress, so the new progress is not clamped against an older, smaller
     * max. The bar hides once progress reaches max: 50 of 100 shows, 100 of 100 hides.
     */
    private void setDownloadProgress(int progress, int max)
    {
        if (m_downloadProgressBar == null)
        {
            m_downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (m_downloadProgressBar != null)
        {
            m_downloadProgressBar.setMax(max);
            m_downloadProgressBar.setProgress(progress);
            m_downloadProgressBar.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * With no audio service on this track, the position is -1 and only the state is written, so the
     * saved position is kept.
     */
    private void updateWithCurrentPosition(String filename, CacheItem.CacheState state)
    {
        if ((filename != null) && (m_cacheService != null) && (m_playlist != null))
        {
            int position;
            // Only the service's position for this exact track is usable; the position of any
            // other track would overwrite this file's saved point with an unrelated value.
            if (isCurrentTrackPlaying())
            {
                position = m_audioService.getPosition();
            }
            else
            {
                position = -1;
            }
            if (position != -1)
            {
                m_cacheService.setProgressWithStatus(filename, position, state);
                return;
            }
            m_cacheService.setStatus(filename, state);
        }
    }

    /**
     * Maps a PlaybackState to the buttons, blink, seek bar and status label; a state other than
     * the four handled only updates the buttons. The STATE_CHANGED receiver calls it only after
     * confirming that the broadcast is about this track.
     */
    private void updatePlaybackStatus(AudioService.PlaybackState state)
    {
        updateControlButtons(state == AudioService.PlaybackState.Playing);

        // update status and progress bar
        if (state == AudioService.PlaybackState.Playing)
        {
            updateSeekBar();
            stopStatusBlink();

            // check if a download is in progress
            CacheItem.CacheState stateToShow = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
            // resolveCacheState lets a recorded cache status, such as DOWNLOADING, take the place
            // of PLAYING; only NONE falls back to it.
            setStatus(stateToShow);
        }
        else if (state == AudioService.PlaybackState.Paused)
        {
            // show paused state
            startStatusBlink();
            // The label and blink stay until a later state, or stopStatusBlink from a reset,
            // replaces them.
            setStatus(CacheItem.CacheState.PAUSED);
        }
        else if (state == AudioService.PlaybackState.Stopped)
        {
            // clear position
            resetProgress();
            stopStatusBlink();

            CacheItem.CacheState stateToShow = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
            setStatus(stateToShow);
        }
        else if (state == AudioService.PlaybackState.Preparing)
        {
            stopStatusBlink();

            // show buffering message
            if (m_playlist != null)
            {
                AudioItem currentItem = m_playlist.getItem(m_trackIndex);
                // Buffering text appears only for remote, uncached items; local or cached items
                // keep their previous status while preparing.
                if ((currentItem != null) &&
                    currentItem.isRemote() &&
                    ((m_cacheService == null) || (m_cacheService.isCached(currentItem.uri) == false)))
                {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    private CacheItem.CacheState resolveCacheState(String filename, CacheItem.CacheState defaultState)
    {
        CacheItem.CacheState state;
        if (m_cacheService != null)
        {
            state = m_cacheService.getStatus(filename);
        }
        else
        {
            state = CacheItem.CacheState.NONE;
        }

        // For example, with the cache service unbound the state is NONE, so the default comes
        // back; a recorded DOWNLOADED is returned whatever the default is.
        if (state == CacheItem.CacheState.NONE)
        {
            // fall back to the given state
            state = defaultState;
        }

        return state;
    }

    /**
     * Leaves the total time and the saved cache progress alone; syncWithService restores saved
     * progress right after calling this.
     */
    private void resetProgress()
    {
        if (m_seekBar == null)
        {
            m_seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (m_seekBar != null)
        {
            m_seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setTotalTime(String timeText)
    {
        if (m_totalTimeText == null)
        {
            m_totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (m_totalTimeText != null)
        {
            m_totalTimeText.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText)
    {
        if (m_currentTimeText == null)
        {
            m_currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (m_currentTimeText != null)
        {
            m_currentTimeText.setText(timeText);
        }
    }

    private void startStatusBlink()
    {
        if (m_statusBlinker != null)
        {
            m_statusBlinker.start();
        }
    }

    /**
     * Forces the time text visible after stopping, since the last blink may have left it
     * invisible.
     */
    private void stopStatusBlink()
    {
        if ((m_statusBlinker != null) && (m_currentTimeText != null))
        {
            m_statusBlinker.stop();
            m_currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the bar up again on every call, then either mirrors the live player (prepared and on
     * this track) or shows the saved cache position. Each call also reinstalls the drag listener
     * and resets the buttons. Does nothing while the audio service is unbound.
     */
    private void updateSeekBar()
    {
        // update seek bar according to service playback state
        m_seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (m_seekBar != null)
        {
            if (m_audioService != null)
            {
                boolean playingSamePlaylist = ((m_playlist != null) && m_playlist.isSamePlaylist(m_audioService.getPlaylist()));
                boolean samePlaylistItem = (playingSamePlaylist && (m_audioService.currentTrackIndex == m_trackIndex));

                if (m_audioService.isPrepared() && samePlaylistItem)
                {
                    // Max comes from the player's own duration, replacing the item's declared
                    // duration that showTrack set.
                    m_seekBar.setMax(m_audioService.getDuration());

                    // update current time
                    int pos = m_audioService.getPosition();
                    if (pos > 0)
                    {
                        m_seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    }
                    else
                    {
                        m_seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = m_audioService.getDuration();
                    if (duration > 0)
                    {
                        setTotalTime(TimeFormatter.formatMillis(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // start position updates while playing
                    if (m_audioService.isPlaying())
                    {
                        // Starts the one-second loop, which m_progressUpdater keeps going while
                        // the service plays.
                        m_seekBar.postDelayed(m_progressUpdater, 1000);
                    }
                }
                else
                {
                    // not playing; check for cached progress
                    AudioItem currentItem = null;

                    if (m_playlist != null)
                    {
                        currentItem = m_playlist.getItem(m_trackIndex);
                    }

                    if ((m_cacheService != null) &&
                            (currentItem != null)) {
                        // The saved value is handled like the other positions here: it is set on
                        // the bar and formatted with formatMillis.
                        int secondsPos = m_cacheService.getProgress(currentItem.uri);
                        if (secondsPos > 0)
                        {
                            m_seekBar.setProgress(secondsPos);
                            setCurrentTime(TimeFormatter.formatMillis(secondsPos));
                        } else {
                            m_seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    else
                    {
                        // With no cache service or item, the bar is zeroed but the time text keeps
                        // its old value.
                        m_seekBar.setProgress(0);
                    }
                }

                // hook listener for future change
                m_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags act. Programmatic setProgress calls from the updater and
                    // receivers report fromUser as false and are ignored, so the player is not
                    // sent back to where it already is.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // update if user is dragging
                        if (fromUser && m_audioService != null)
                        {
                            boolean playingSamePlaylist = ((m_playlist != null) && m_playlist.isSamePlaylist(m_audioService.getPlaylist()));
                            boolean samePlaylistItem = (playingSamePlaylist && (m_audioService.currentTrackIndex == m_trackIndex));

                            // Seeks the player only if it holds this track. For other tracks the
                            // drag only moves the bar, and playTrack later starts from the bar's
                            // progress.
                            if (samePlaylistItem)
                            {
                                // just call seek on player
                                m_audioService.seekTo(progress);
                            }

                            // update current text regardless of whether we're playing it
                            setCurrentTime(TimeFormatter.formatMillis(progress));

                            // record position for this track
                            if (m_cacheService != null)
                            {
                                // Saved on every drag step, so leaving in mid-drag keeps the last
                                // point reached.
                                m_cacheService.setProgress(getCurrentFileUrl(), progress);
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

                // show pause and hide play when we're playing
                updateControlButtons(m_audioService.isPlaying() && playingSamePlaylist && samePlaylistItem);
            }
        }
    }

    /**
     * Only positive saved positions are applied; 0 or less leaves the bar and the time untouched,
     * which is why syncWithService calls resetProgress first.
     */
    private void restoreCacheProgress(String filename)
    {
        if (m_cacheService != null)
        {
            // saved position for this file
            int progress = m_cacheService.getProgress(filename);
            if (progress > 0)
            {
                // restore previous position
                if (getSeekBar() != null)
                {
                    m_seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }

    /**
     * Captures the four items that change later; their visibility is then set by
     * onPrepareOptionsMenu and the update helpers. Share is removed from the menu while
     * m_shareEnabled is false, as it is when initialized.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // hook onto menu resources
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        m_gotoCurrentTrackItem = (MenuItem)menu.findItem(R.id.goto_current_track);
        m_downloadItem = (MenuItem)menu.findItem(R.id.download);
        m_cancelDownloadItem = (MenuItem)menu.findItem(R.id.cancel_download);
        m_deleteItem = (MenuItem)menu.findItem(R.id.delete);

        // handle activated/deactivated menu items
        if (m_shareEnabled)
        {
            MenuItem shareItem = (MenuItem)menu.findItem(R.id.share);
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
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Most cases act and return true directly. Only share and preferences fall through to the
     * shared startActivity at the end, and each sets intent before breaking.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
            case R.id.download:
                // When bound, the download goes through the cache service directly; otherwise an
                // AudioCacheService DOWNLOAD intent is started with AUTOPLAY set to false.
                if (m_cacheService != null)
                {
                    // hook into cache service directly
                    m_cacheService.downloadFile(getCurrentFileUrl(), false);
                    return true;
                }
                else
                {
                    intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD",
                            null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                }

            case R.id.cancel_download:
                // There is no intent fallback when unbound; the cancel item is hidden then anyway,
                // since updateDownloadMenu and onPrepareOptionsMenu hide it without a cache
                // service.
                if (m_cacheService != null)
                {
                    // use cache service to signal termination of active download
                    m_cacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;

            case R.id.delete:
                if (m_cacheService != null)
                {
                    // hook into cache service directly
                    m_cacheService.deleteFile(getCurrentFileUrl());
                    return true;
                }
                else
                {
                    intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE",
                            null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                    return true;
                }

            // Sent whenever the service holds this playlist, even if it is on another of its
            // tracks.
            case R.id.stop:
                // stop current item
                if (isPlaylistActive())
                {
                    intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.STOP",
                                        null, this.getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Seeks the service to 0 and clears the saved progress of the playlist's current item,
            // which need not be the shown one; the shown bar is zeroed only when it is that track.
            case R.id.rewind:
                // rewind to 0 on current item
                if (isPlaylistActive())
                {
                    m_audioService.seekTo(0);

                    // reset saved progress of the playing item
                    if ((m_cacheService != null) && (m_playlist != null))
                    {
                        AudioItem currentItem = m_playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            m_cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if ((getSeekBar() != null) && isCurrentTrackPlaying())
                    {
                        // reset position on seek bar directly if viewing this file
                        m_seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            // Uses the playlist's current index; -1 means there is no current track, so a toast is
            // shown instead.
            case R.id.goto_current_track:
                if (m_playlist != null)
                {
                    int trackIndex = m_playlist.getCurrentIndex();
                    if (trackIndex != -1)
                    {
                        showTrack(trackIndex);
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

            // Builds the title, then a bracket with whichever of artist, album and parseable date
            // are present, then the URI. For example, artist A, album B and date D give "T (A, B,
            // D) " followed by the URI.
            case R.id.share:
            {
                // launch share
                String shareText = "";
                // With no playlist the text is just the screen title; with a playlist but no item
                // at the shown index it stays empty.
                String categoryTitle = getTitle().toString();

                if (m_playlist != null)
                {
                    // use current item
                    AudioItem currentItem = m_playlist.getItem(m_trackIndex);
                    if (currentItem != null)
                    {
                        String trackTitle = currentItem.title;

                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String date = currentItem.date;
                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasDate = (date != null) && (date.length() > 0);
                        if (hasArtist || hasAlbum || hasDate)
                        {
                            trackTitle += " (";

                            if (hasArtist)
                            {
                                trackTitle += artist;
                                if (hasAlbum)
                                {
                                    trackTitle += ", " + album;
                                }
                                if (hasDate)
                                {
                                    Date parsed = DateParser.parse(date);
                                    if (parsed != null)
                                    {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasAlbum)
                            {
                                trackTitle += album;
                                if (hasDate)
                                {
                                    Date parsed = DateParser.parse(date);
                                    if (parsed != null)
                                    {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate)
                            {
                                Date parsed = DateParser.parse(date);
                                if (parsed != null)
                                {
                                    trackTitle += DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            trackTitle += ")";
                        }

                        // attach track
                        shareText += trackTitle + " ";

                        // URL to track
                        shareText += currentItem.uri;
                    }
                }
                else
                {
                    shareText = categoryTitle;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built text is wrapped in the listening_to string before the send chooser
                // receives it.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                break;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    /**
     * Runs each time the menu is prepared, including after every invalidation, so its results take
     * the place of whatever the incremental helpers set. The goto item shows only when the service
     * holds this playlist and its current index is set and differs from the shown one.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // update menu options
        if (m_gotoCurrentTrackItem != null)
        {
            if ((m_playlist != null) && (m_audioService != null))
            {
                boolean samePlaylist = m_playlist.isSamePlaylist(m_audioService.getPlaylist());
                int currentTrackIndexInPlaylist = m_playlist.getCurrentIndex();
                m_gotoCurrentTrackItem.setVisible((samePlaylist &&
                                                   (currentTrackIndexInPlaylist != -1) &&
                                                   (currentTrackIndexInPlaylist != m_trackIndex) ));
            }
            else
            {
                m_gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Unlike updateDownloadMenu, this pass also requires s_downloadEnabled; without it all
        // three download items are hidden.
        if ((s_downloadEnabled) && (m_cacheService != null) && (m_playlist != null))
        {
            // check cache state
            String currentFilename = getCurrentFileUrl();
            AudioItem currentItem = m_playlist.getItem(m_trackIndex);
            boolean available = ((currentItem != null) && currentItem.isRemote() && (m_cacheService.isCached(currentFilename) == false));

            // download submenu
            if (m_downloadItem != null)
            {
                m_downloadItem.setVisible(available && canDownload(currentFilename));
            }
            if (m_cancelDownloadItem != null)
            {
                m_cancelDownloadItem.setVisible(available && isQueuedOrDownloading(currentFilename));
            }
            if (m_deleteItem != null)
            {
                m_deleteItem.setVisible((currentItem != null) && currentItem.isRemote() && m_cacheService.isCached(getCurrentFileUrl()));
            }
        }
        else
        {
            // remove download action
            if (m_downloadItem != null)
            {
                m_downloadItem.setVisible(false);
            }
            if (m_cancelDownloadItem != null)
            {
                m_cancelDownloadItem.setVisible(false);
            }
            if (m_deleteItem != null)
            {
                m_deleteItem.setVisible(false);
            }
        }

        // return default prepared menu
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Plays with m_playMode, the preferred mode read in onStart.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // start playing
            playTrack(m_playMode);

            // analytics title
            String activityTitle = getActivityTitleForAnalytics();
        }
    }

    /**
     * pausePlayback itself checks that the service holds this track, so a tap while another track
     * plays does nothing.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // pause playing
            pausePlayback();
        }
    }

    /**
     * Starts the service with the play intent, then binds with that same intent only if not yet
     * connected. When already connected, the existing binding is reused and the seek bar is
     * refreshed.
     */
    private void startAudioService(Intent intent)
    {
        // start service up
        startService(intent);

        // bind to service if we need to
        if (!m_audioServiceConnected)
        {
            // The flag is set before bindService so that onStart does not issue a second bind
            // while this one is still pending. onStop clears it and unbinds.
            m_audioBindRequested = true;
            bindService(intent, m_audioConnection, BIND_AUTO_CREATE);
        }
        else
        {
            // we're already bound, so just handle updates ourselves
            updateSeekBar();
        }
    }

    /**
     * Takes one of three paths. An asset or local file plays directly. A remote file plays from
     * the cache if cached, streams if kind is STREAM, and otherwise is downloaded when canDownload
     * allows. Each play path sends a PLAY intent with the shown index, player type 2 and the bar's
     * position, and first stores that position as saved progress.
     */
    private void playTrack(PlayerType kind)
    {
        // check playlist for requested item
        if (m_playlist == null || !m_playlist.isValidIndex(m_trackIndex))
        {
            // out of range, nothing to do
            return;
        }

        // hand the playlist to the service
        if (m_audioService != null)
        {
            // Only possible while bound; when unbound, only the PLAY intent below carries the
            // track index to the service.
            m_audioService.setPlaylist(m_playlist);
            m_audioService.playerType = 2;
            m_audioService.setActive(true);
        }

        // get current audio item
        AudioItem ai = m_playlist.getItem(m_trackIndex);
        if (ai == null)
        {
            return;
        }

        // Assets and local files never need the cache service, so this path works while it is
        // unbound and only skips the progress write.
        if ( (ai.isAsset()) || (ai.isLocalFile()) )
        {
            // hand off suitable player
            Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY",
                    null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", m_trackIndex);
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);

            // get seek progress from UI control
            int seekTo = getSeekProgress();

            // add seek amount to intent
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekTo);

            // set seek position so we always start from the same point on switch
            if (m_cacheService != null)
            {
                m_cacheService.setProgress(ai.uri, seekTo);
            }

            // show status
            setStatus(CacheItem.CacheState.PLAYING);

            // start and bind the audio service
            startAudioService(intent);
        }
        else if (!ai.isLocalFile() && ai.isRemote())
        {
            // Remote items need the cache service to choose between cache, stream and download;
            // when it is unbound a toast is shown and nothing plays.
            if (m_cacheService != null)
            {
                // check status
                if (m_cacheService.isCached(ai.uri))
                {
                    // use cache preferentially
                    Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY",
                            null, this.getApplicationContext(), AudioService.class);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", m_trackIndex);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);

                    // get seek progress from UI control
                    int seekTo = getSeekProgress();

                    // add seek amount to intent
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekTo);

                    // set seek position so we always start from the same point on switch
                    m_cacheService.setProgress(ai.uri, seekTo);

                    // show status
                    CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                    // When the service's current item is already this file, the label follows its
                    // streaming flag: STREAMING while it streams, otherwise PLAYING.
                    if ((m_audioService != null) &&
                            (isCurrentFile((m_audioService.getCurrentItem().uri)) == true))
                    {
                        // switch to buffering state
                        state = m_audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                    }
                    setStatus(state);

                    // start and bind the audio service
                    startAudioService(intent);
                    return;
                }
                // STREAM comes either from the preferred mode or from the context menu's stream
                // entry, which passes it explicitly.
                if (kind == PlayerType.STREAM)
                {
                    // stream off local player
                    Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY",
                            null, this.getApplicationContext(), AudioService.class);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", m_trackIndex);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);

                    // get seek progress from UI control
                    int seekTo = getSeekProgress();

                    // add seek amount to intent
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekTo);

                    // set seek position so we always start from the same point on switch
                    m_cacheService.setProgress(ai.uri, seekTo);

                    // show status
                    CacheItem.CacheState state = CacheItem.CacheState.STREAMING;
                    if ((m_audioService != null) &&
                            (isCurrentFile((m_audioService.getCurrentItem().uri)) == true))
                    {
                        // While the service is not yet prepared on this file, the label stays
                        // STREAMING.
                        state = m_audioService.isPrepared() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
                    }
                    setStatus(state);

                    // start and bind the audio service
                    startAudioService(intent);
                    return;
                }
                // Reached only when kind is not STREAM and the file is uncached. If canDownload is
                // false (queued, downloading, downloaded or playing), nothing happens.
                if (canDownload(ai.uri))
                {
                    // must cache it before playing it
                    final String localFileName = ai.uri;
                    if ( (localFileName != null) &&
                         (localFileName.length() > 0) )
                    {
                        // check for available external media
                        if (StorageUtils.isExternalStorageWritable())
                        {
                            // hook into cache service directly
                            m_cacheService.setProgress(ai.uri, getSeekProgress());
                            // The bar's position was stored just before, so it is on record for
                            // this URI. This call passes true, whereas the menu download entries
                            // pass false.
                            boolean result = m_cacheService.downloadFile(localFileName, true);
                            if (!result)
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                            return;
                        }
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                    // exit
                    return;
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Acts only when the service holds this exact track. The cache entry is marked PAUSED before
     * the PAUSE intent is sent, and the display changes later, when the STATE_CHANGED broadcast
     * arrives.
     */
    private void pausePlayback()
    {
        // pause playing
        if ( (m_audioService != null) && (m_playlist != null) &&
             (m_playlist.isSamePlaylist(m_audioService.getPlaylist())) &&
             (m_audioService.currentTrackIndex == m_trackIndex) )
        {
            // mark the cache entry paused
            if (m_cacheService != null)
            {
                m_cacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
            }

            // request pause
            Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PAUSE",
                    null, this.getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Exactly one of play and pause is made visible. For example, true hides play, shows pause and
     * makes the container pause when tapped.
     */
    private void updateControlButtons(boolean isPlaying)
    {
        // show play or pause
        if (m_playButton == null)
        {
            m_playButton = (ImageButton)findViewById(R.id.play);
        }
        if (m_pauseButton == null)
        {
            m_pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (m_buttonsView == null)
        {
            m_buttonsView = (View)findViewById(R.id.buttons);
        }
        if (m_buttonsView != null)
        {
            // swap click action
            m_buttonsView.setOnClickListener( (isPlaying) ? m_pauseClickListener : m_playClickListener );
        }
        if (m_playButton != null)
        {
            m_playButton.setVisibility( (isPlaying) ? View.GONE : View.VISIBLE );
        }
        if (m_pauseButton != null)
        {
            m_pauseButton.setVisibility( (isPlaying) ? View.VISIBLE : View.GONE );
        }
    }

    /**
     * A vibrant value of -1 leaves the backgrounds as they are. vibrantDark is passed on in every
     * case, and applyToolbarColor treats -1 as a request to use the theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int vibrantDark)
    {
        // respond to palette
        if (vibrant != -1)
        {
            m_toolbarColor = vibrant;

            // change control layout color
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(m_toolbarColor);
            }

            LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (headerLayout != null)
            {
                headerLayout.setBackgroundColor(m_toolbarColor);
            }
        }

        // tint buttons and texts
        applyToolbarColor(vibrantDark);
    }

    /**
     * A theme that resolves to 0 keeps the current tint. The tint goes to the play and pause icons
     * with SRC_IN, which keeps their shape and replaces their colour, and to five text views.
     */
    private void applyToolbarColor(int vibrant)
    {
        if (vibrant == -1)
        {
            // use the toolbar theme's color if there is one
            int defaultTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (defaultTheme != 0)
            {
                m_tintColor = ThemeUtils.getTextColor(this, defaultTheme);
            }
        }
        else
        {
            m_tintColor = vibrant;
        }

        // apply changes
        ImageView t = (ImageView) findViewById(R.id.play);
        if (t != null)
        {
            t.setColorFilter(m_tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView ti = (ImageView) findViewById(R.id.pause);
        if (ti != null)
        {
            ti.setColorFilter(m_tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tt = (TextView) findViewById(R.id.time_current);
        if (tt != null)
        {
            tt.setTextColor(m_tintColor);
        }
        tt = (TextView) findViewById(R.id.status_text);
        if (tt != null)
        {
            tt.setTextColor(m_tintColor);
        }
        tt = (TextView) findViewById(R.id.time_total);
        if (tt != null)
        {
            tt.setTextColor(m_tintColor);
        }
        tt = (TextView) findViewById(R.id.track_text);
        if (tt != null)
        {
            tt.setTextColor(m_tintColor);
        }
        tt = (TextView) findViewById(R.id.date_text);
        if (tt != null)
        {
            tt.setTextColor(m_tintColor);
        }
    }

    /**
     * Sets up the layout-dependent pieces: inflates the controls into the stub, wires the buttons
     * and context menus, resolves the podcast id and may pick a track. Services and receivers wait
     * for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // get broadcast manager
        m_localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // set title by resource
        setToolbarTitle(R.string.Podcast28112_activity_title);

        // fix up control after parent layout setup
        {
            // update view stub
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            if (stub != null)
            {
                // setInflatedId(-1) lets the inflated view keep its own layout id instead of
                // taking the stub's.
                stub.setLayoutResource(R.layout.episode_controls);
                stub.setInflatedId(-1);
                View inflated = stub.inflate();
                if (inflated == null)
                {
                    stub.setVisibility(View.GONE);
                }
            }
        }

        // control buttons
        if (m_playButton == null)
        {
            m_playButton = (ImageButton)findViewById(R.id.play);
        }
        if (m_playButton != null)
        {
            m_playButton.setOnClickListener(m_playClickListener);
            // A long press on play, pause or the container opens the playback menu built in
            // onCreateContextMenu.
            registerForContextMenu(m_playButton);
        }
        if (m_pauseButton == null)
        {
            m_pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (m_pauseButton != null)
        {
            m_pauseButton.setOnClickListener(m_pauseClickListener);
            registerForContextMenu(m_pauseButton);
        }
        if (m_buttonsView == null)
        {
            m_buttonsView = (View)findViewById(R.id.buttons);
        }
        if (m_buttonsView != null)
        {
            registerForContextMenu(m_buttonsView);
        }

        // store away our ID
        if (m_podcastId == -1)
        {
            m_podcastId = ResourceLookup.getId(this, "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28112");
        }

        // Restores the index saved by onSaveInstanceState. showTrack runs only if a playlist is
        // already held; otherwise onStart shows the track after fetching the playlist.
        if (savedInstanceState != null)
        {
            // restore state
            m_trackIndex = savedInstanceState.getInt("Track");
            if ( (m_playlist != null) && (m_trackIndex != -1) )
            {
                showTrack(m_trackIndex);
            }
        }

        // use intent for setup
        if ( (m_playlist != null) && (m_trackIndex == -1) )
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                // The intent's index is read first, and the playlist is then reloaded from the
                // manager before the track is shown.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                // refresh from static state
                m_playlist = Podcast28112_PlaylistManager.getCurrentPlaylist();

                // always show track
                showTrack(trackIndex);
            }
        }

        // ads setup
        {
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
            // onDelayedAdLoad loads the banner into the same layout again.
            AdLoader.loadBanner(this, linearLayout);
        }

        // media control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // color logic
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // attach to layout
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, linearLayout);
    }

    /**
     * The order is: show a track, read the play mode, bind both services, register the three
     * receivers, then sync the seek bar. onStop undoes each step, so the two methods must stay in
     * step.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // try to unwrap and display track ASAP
        if ( (m_playlist == null) )
        {
            // The manager's current playlist is the source when none is held yet, for example on a
            // fresh start.
            m_playlist = Podcast28112_PlaylistManager.getCurrentPlaylist();
        }

        // get track from saved index, or use intent if needed
        if (m_playlist != null)
        {
            // A restored or previously shown index takes precedence over the intent's TRACK_INDEX.
            if (m_trackIndex != -1)
            {
                showTrack(m_trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                    {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // get default play mode (used for button play)
        m_playMode = PodcastPreferences.getDefaultPlayMode(this);

        // bind to audio service
        if ( (!m_audioServiceConnected) && (!m_audioBindRequested) )
        {
            m_audioBindRequested = true;

            // This START intent is only bound, with BIND_AUTO_CREATE, and not started;
            // startAudioService starts the service once playback is requested.
            Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.START",
                    null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
            bindService(intent, m_audioConnection, BIND_AUTO_CREATE);
        }

        // do the same for cache service
        if ((!m_cacheBound) && (!m_cacheBindRequested))
        {
            m_cacheBindRequested = true;

            Intent startCacheIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.START",
                    null, this.getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound; BIND_IMPORTANT raises its priority
            // while this binding lasts.
            startService(startCacheIntent);
            bindService(startCacheIntent, m_cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if ((m_cacheBound) && (m_cacheService != null))
        {
            // set the current file
            m_cacheService.setCurrentFile("audio_cache.dat");

            // check for composite cache files
            m_cacheService.loadAndMerge("Podcast28112_cache.dat");
        }

        if (m_audioServiceReceiver == null)
        {
            // register audio service receiver
            IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            m_audioServiceReceiver = new AudioServiceReceiver();

            if (m_audioServiceReceiver != null)
            {
                m_localBroadcastManager.registerReceiver(m_audioServiceReceiver, filter);
            }
        }

        if (m_fileDownloaderReceiver == null)
        {
            // register download receiver
            IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            m_fileDownloaderReceiver = new FileDownloaderReceiver();

            if (m_fileDownloaderReceiver != null)
            {
                m_localBroadcastManager.registerReceiver(m_fileDownloaderReceiver, filter);
            }
        }

        if (m_cacheServiceReceiver == null)
        {
            // register cache service receiver
            IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            m_cacheServiceReceiver = new AudioCacheServiceReceiver();

            if (m_cacheServiceReceiver != null)
            {
                m_localBroadcastManager.registerReceiver(m_cacheServiceReceiver, filter);
            }
        }

        // initialize seek bar from player state
        updateSeekBar();
    }

    /**
     * Mirrors updatePlaybackStatus but starts from the service's current state instead of a
     * broadcast; showTrack uses it so that a track switch shows the right buttons at once. If
     * another track is loaded, it only shows play and stops the blink.
     */
    private void syncWithService()
    {
        // sync up all elements from current service state
        if (m_audioService != null)
        {
            if (!isCurrentTrackPlaying())
            {
                updateControlButtons(false);
                stopStatusBlink();
                return;
            }

            // show pause and hide play when we're playing
            updateControlButtons(m_audioService.isPlaying());

            AudioService.PlaybackState state = m_audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing)
            {
                updateSeekBar();
                stopStatusBlink();
                setStatus(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
            }
            else if (state == AudioService.PlaybackState.Paused)
            {
                startStatusBlink();
                setStatus(CacheItem.CacheState.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped)
            {
                resetProgress();
                // Saved progress is applied after the reset, so a stopped track shows its last
                // saved point, or 0:00 when there is none.
                restoreCacheProgress(getCurrentFileUrl());
                stopStatusBlink();
                setStatus(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
            }
            else if (state == AudioService.PlaybackState.Preparing)
            {
                stopStatusBlink();

                // show buffering message
                if (m_playlist != null)
                {
                    AudioItem currentItem = m_playlist.getItem(m_trackIndex);
                    if ((currentItem != null) &&
                        currentItem.isRemote() &&
                        ((m_cacheService == null) || (m_cacheService.isCached(currentItem.uri) == false)))
                    {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // save track index
        savedInstanceState.putInt("Track", m_trackIndex);
    }
    
    /**
     * Saves the cache through startSaveCache while m_cacheService still holds the bound object,
     * stops the blink, unbinds both services, unregisters the three receivers and drops view
     * references; onStart redoes each of these.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // save any relevant data to cache service
        AudioCacheService.startSaveCache(this, m_cacheService);

        stopStatusBlink();

        // Also unbinds when only a bind was requested, which drops a pending connection.
        // onServiceDisconnected is not called for an unbind, so the fields are cleared here.
        if (m_audioServiceConnected || m_audioBindRequested)
        {
            // detach from service
            unbindService(m_audioConnection);
            m_audioServiceConnected = false;
            m_audioBindRequested = false;
            m_audioService = null;
        }
        // Same pattern for the cache service; clearing m_cacheBindRequested lets the next onStart
        // bind again.
        if (m_cacheBound || m_cacheBindRequested)
        {
            // detach from service
            unbindService(m_cacheConnection);
            m_cacheBound = false;
            m_cacheBindRequested = false;
            m_cacheService = null;
        }
        if (m_audioServiceReceiver != null)
        {
            // unregister listener
            m_localBroadcastManager.unregisterReceiver(m_audioServiceReceiver);
            m_audioServiceReceiver = null;
        }
        if (m_fileDownloaderReceiver != null)
        {
            // unregister listener
            m_localBroadcastManager.unregisterReceiver(m_fileDownloaderReceiver);
            m_fileDownloaderReceiver = null;
        }
        if (m_cacheServiceReceiver != null)
        {
            // unregister listener
            m_localBroadcastManager.unregisterReceiver(m_cacheServiceReceiver);
            m_cacheServiceReceiver = null;
        }

        // drop cached view references
        m_statusText = null;
        // Both are found again lazily, and onStart's updateSeekBar looks the bar up again.
        m_seekBar = null;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Builds the entries afresh each time from the cache and playback state, and addMenuItem skips
     * any ID already present. With no cache service or playlist, only the header is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
        {
            return;
        }

        // add playback options
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // context menu for podcast playback
        if ((m_cacheService != null) && (m_playlist != null))
        {
            AudioItem currentItem = m_playlist.getItem(m_trackIndex);
            // Uncached remote items get the download, cancel, stream, pause and stop entries;
            // cached or local items get play, pause and stop.
            if ( (currentItem != null) && currentItem.isRemote() && !m_cacheService.isCached(getCurrentFileUrl()))
            {
                // not cached: offer download and streaming
                if (s_downloadEnabled && canDownload(getCurrentFileUrl()))
                {
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFileUrl()))
                {
                    addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheState state = getCacheState(getCurrentFileUrl());
                // Stream is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                if ((state != CacheItem.CacheState.STREAMING) &&
                    (state != CacheItem.CacheState.DOWNLOADING) &&
                    (state != CacheItem.CacheState.DOWNLOADED) &&
                    (state != CacheItem.CacheState.PLAYING) &&
                    (state != CacheItem.CacheState.PAUSED))
                {
                    addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
                }

                if (isCurrentTrackPlaying() && m_audioService.isPlaying())
                {
                    addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (m_audioService.isPlaying() || m_audioService.isPaused()))
                {
                    addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            else if (m_audioService == null)
            {
                // Here the audio service is unbound, so isCurrentTrackPlaying is false, play is
                // added, and the second operand is never evaluated.
                if (!isCurrentTrackPlaying() || (!m_audioService.isPlaying()))
                {
                    addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                }
            }
            else
            {
                if (!isCurrentTrackPlaying() || (!m_audioService.isPlaying()))
                {
                    addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && m_audioService.isPlaying())
                {
                    addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (m_audioService.isPlaying() || m_audioService.isPaused()))
                {
                    addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears whenever the bar shows a position, but acting on it needs the service
            // to hold this playlist.
            if ((m_seekBar != null) && (m_seekBar.getProgress() > 0))
            {
                addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
            }

            // Delete is offered for any cached file, whichever branch above was taken.
            if (m_cacheService.isCached(getCurrentFileUrl()))
            {
                addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Mirrors the options-menu handlers. Every handled case returns true, and unknown IDs go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case CONTEXT_MENU_DOWNLOAD:
            if (m_cacheService != null)
            {
                // use cache service directly
                m_cacheService.downloadFile(getCurrentFileUrl(), false);
            }
            else
            {
                Intent intent;
                intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD",
                        null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentFileUrl());
                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;

        case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
            if (m_playlist != null)
            {
                AudioItem currentItem = m_playlist.getItem(m_trackIndex);
                if (currentItem != null)
                {
                    // build pending intent for completion
                    int requestCode = RequestCodes.next();
                    // The request code from RequestCodes.next() goes into createPlayPendingIntent;
                    // pending intents with different request codes stay distinct.
                    PendingIntent pendingIntent = Podcast28112.createPlayPendingIntent(this, m_playlist, m_trackIndex, currentItem.title, requestCode);

                    // Both paths hand over the pending intent with an autoplay value of true,
                    // unlike the plain download entry.
                    if (m_cacheService != null)
                    {
                        // hand-off intent to cache service
                        m_cacheService.startDownload(getCurrentFileUrl(), false, true, pendingIntent);
                    }
                    else
                    {
                        Intent intent;
                        intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentFileUrl());
                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", true);
                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent);
                    }

                    // intercept for analytics
                    getActivityTitleForAnalytics();
                }
            }
            return true;

        case CONTEXT_MENU_DELETE:
            // need to delete file on context menu select
            if (m_cacheService != null)
            {
                m_cacheService.deleteFile(getCurrentFileUrl());
            }
            else
            {
                Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE",
                        null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentFileUrl());
                startService(intent);
            }
            return true;
        case CONTEXT_MENU_CANCEL_DOWNLOAD:
            // Unlike download and delete, there is no intent fallback when the cache service is
            // unbound.
            if (m_cacheService != null)
            {
                m_cacheService.cancelDownload(getCurrentFileUrl());
            }
            return true;
        case CONTEXT_MENU_PLAY:
            playTrack(m_playMode);

            // intercept for analytics
            getActivityTitleForAnalytics();

            return true;
        case CONTEXT_MENU_PAUSE:
            // Checked again here because the service state may have changed since the menu was
            // built.
            if (isCurrentTrackPlaying())
            {
                // pause playing
                pausePlayback();
            }
            return true;
        case CONTEXT_MENU_REWIND:
            if (isPlaylistActive())
            {
                m_audioService.seekTo(0);

                // reset saved progress of the playing item
                if ((m_cacheService != null) && (m_playlist != null))
                {
                    AudioItem currentItem = m_playlist.getCurrentItem();
                    if (currentItem != null)
                    {
                        m_cacheService.setProgress(currentItem.uri, 0);
                    }
                }

                if ((getSeekBar() != null) && isCurrentTrackPlaying())
                {
                    // reset position on seek bar directly if viewing this file
                    m_seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            return true;
        case CONTEXT_MENU_STOP:
            if (isPlaylistActive())
            {
                Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.STOP",
                        null, this.getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;
        case CONTEXT_MENU_STREAM:
            // Forces streaming whatever the preferred play mode is.
            playTrack(PlayerType.STREAM);

            // intercept for analytics
            getActivityTitleForAnalytics();

            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Skips any ID already present. Group and order are Menu.NONE, so entries appear in the order
     * they are added.
     */
    private static void addMenuItem(ContextMenu menu, int menuItem, int stringId)
    {
        // only add if not already present
        if (menu.findItem(menuItem) == null)
        {
            menu.add(Menu.NONE, menuItem, Menu.NONE, stringId);
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // handle color locally
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        // set up main layout
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * The intent is stored so that later getIntent calls in onStart see the new TRACK_INDEX; a
     * missing index keeps the current track shown.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            // The manager's playlist replaces the held one only when it is non-null.
            setIntent(intent);
            Playlist p = Podcast28112_PlaylistManager.getCurrentPlaylist();
            if (p != null)
            {
                m_playlist = p;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * finish is called before the superclass handles the back press.
     */
    @Override
    public void onBackPressed()
    {
        finish();

        // pass on
        super.onBackPressed();
    }

    /**
     * The parent class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28112_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return m_parentChecker.isReachable(this, "material");
    }
}
