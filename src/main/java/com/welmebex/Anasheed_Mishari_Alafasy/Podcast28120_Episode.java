/*
 * Shows one podcast episode, picked by trackIndex from a shared Playlist, and lets the user play,
 * pause, stream, download, delete or share it. The activity binds to AudioService for playback and
 * AudioCacheService for cached files and saved positions, and it listens for their local
 * broadcasts and those of the file downloader. The item's uri, from getCurrentFile, is the key for
 * every cache lookup and the filter that every per-file broadcast must pass. onStart picks the
 * playlist, binds both services and registers the three receivers, and onStop saves the cache,
 * unbinds and unregisters, so every UI update first checks whether a service reference is still
 * null. The connection callbacks run the status, seek bar and menu updates again once a service
 * arrives, because anything that needed the service before then did nothing.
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
 * The activity's state is the pair playlist and trackIndex. The playlist comes from
 * Podcast28120_PlaylistManager or is adopted from the audio service, and trackIndex picks the item
 * that is shown. Views are looked up on first use and kept in fields, and onStop clears statusText
 * and seekBar so they are found again after a restart.
 */
@SuppressWarnings("NullableProblems")
public class Podcast28120_Episode extends AndromoActivity
{
    /**
     * Android colors are ARGB ints, so the default is white with alpha 0xDF. applyTextColor
     * replaces it with the toolbar swatch color or the theme's toolbar text color, and then uses
     * it to tint the play and pause icons and the time, status, track and date labels.
     */
    private int textColor = 0xDFFFFFFF;
    
    /**
     * This is a static flag that no code here assigns. It gates the download, cancel and delete
     * entries in onPrepareOptionsMenu and the download entries of the context menu. While it is
     * false, onPrepareOptionsMenu hides those three options whatever updateMenu decided.
     */
    private static boolean downloadEnabled = false;
    
    /**
     * One checker is shared by every instance. isParentReachable asks it about this activity with
     * the "material" key, which decides whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    /**
     * Set in onCreate. The three receivers are registered on it in onStart and removed in onStop,
     * so they only get broadcasts sent in this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    private TextView statusText;
    private TextView timeCurrentText;
    private SeekBar seekBar;
    private TextView timeTotalText;
    /**
     * The menu item references are filled in onCreateOptionsMenu and stay null until the options
     * menu has been built. updateGotoMenu, updateMenu and onPrepareOptionsMenu all skip items that
     * are still null.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Found lazily by hideDownloadProgress or by the downloader receiver. It is shown only while
     * download progress is below the total.
     */
    private ProgressBar downloadProgress;
    
    /**
     * -1 until onCreate resolves it by name. showTrack only uses it to build a label string.
     */
    int listId = -1;
    
    /**
     * A trackIndex of -1 means no episode is shown yet. showTrack sets it only after
     * playlist.getItem returns a non-null item, so an invalid index leaves the previous track in
     * place.
     */
    private Playlist playlist = null;
    private int trackIndex = -1;
    
    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;
    
    /**
     * Reports whether the cache service currently lists this uri as DOWNLOADING. It returns false
     * while the cache service is unbound, so menu logic treats "not yet connected" as "not
     * downloading".
     */
    private boolean isDownloading(String filename)
    {
        if (audioCacheService == null)
            return false;
        
        CacheItem.CacheState state = audioCacheService.getStatus(filename);
        return (state == CacheItem.CacheState.DOWNLOADING);
    }
    
    /**
     * Any state except QUEUED, DOWNLOADING, DOWNLOADED or PLAYING counts as downloadable. For
     * example, a CANCELLED or ERROR entry can be started again. It returns false while the cache
     * service is unbound, which hides download offers until the connection arrives.
     */
    private boolean isDownloadable(String filename)
    {
        if (audioCacheService == null)
            return false;
        
        CacheItem.CacheState state = audioCacheService.getStatus(filename);
        return ((state != CacheItem.CacheState.QUEUED) &&
                (state != CacheItem.CacheState.DOWNLOADING) &&
                (state != CacheItem.CacheState.DOWNLOADED) &&
                (state != CacheItem.CacheState.PLAYING));
    }
    
    /**
     * Unlike isDownloading, this also accepts QUEUED. The cancel entries in onPrepareOptionsMenu
     * and the context menu use it, so a download that is waiting in the queue can be cancelled
     * too.
     */
    private boolean isQueuedOrDownloading(String filename)
    {
        if (audioCacheService == null)
            return false;
        
        CacheItem.CacheState state = audioCacheService.getStatus(filename);
        return ((state == CacheItem.CacheState.QUEUED) ||
                (state == CacheItem.CacheState.DOWNLOADING));
    }
    
    /**
     * STREAM plays remote files without downloading them first. onStart overwrites this with the
     * user's default play mode from PodcastPreferences, and the play button and the context "Play"
     * entry pass this field into play().
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * Created on the main thread along with the activity, so posted runnables run there. It is
     * used to restore the status text 4500 ms after a DELETED broadcast.
     */
    private final Handler handler = new Handler();
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast28120_activity_title);
    }
    
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }
    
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
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    private int toolbarColor;
    
    /**
     * A bgColor of -1 means the swatch gave no background color. In that case the controls bar and
     * the episode header keep their layout colors, and only the text color is applied. A textColor
     * of -1 is passed on, and applyTextColor then falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        // Keep the color in toolbarColor so it survives past this callback, then paint both
        // containers with it when they exist in the inflated layout.
        if (bgColor != -1)
        {
            toolbarColor = bgColor;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
            ll = (LinearLayout)findViewById(R.id.episode_header);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
        }
        
        applyTextColor(textColor);
    }
    
    @SuppressWarnings("ConstantConditions")
    private void applyTextColor(int textColor)
    {
        if (textColor == -1)
        {
            // Fall back to the toolbar theme's text color, if the theme defines one
            int attribute = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attribute != 0)
                this.textColor = ThemeUtils.getTextColor(this, attribute);
        }
        else
        {
            this.textColor = textColor;
        }
        
        // SRC_IN keeps each icon's shape and replaces its pixels with the text color, so the play
        // and pause glyphs match the labels on the tinted bar.
        ImageView imageButton = (ImageView)findViewById(R.id.play);
        if (imageButton != null)
            imageButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        imageButton = (ImageView)findViewById(R.id.pause);
        if (imageButton != null)
            imageButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.textColor);
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(this.textColor);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(this.textColor);
        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(this.textColor);
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(this.textColor);
    }
    
    /**
     * Click handler for the play button and, while playback is not active, for the whole buttons
     * container. It plays with the user's default player type in the playerType field.
     */
    class PlayClickListener
        implements View.OnClickListener
    {
        @Override
        public final void onClick(@SuppressWarnings("UnusedParameters") View view)
        {
            play(playerType);
            getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Click handler for the pause button and, during playback, for the buttons container. pause()
     * only acts when the service is on this playlist and track.
     */
    class PauseClickListener
        implements View.OnClickListener
    {
        @Override
        public final void onClick(@SuppressWarnings("UnusedParameters") View view)
        {
            pause();
        }
    }
    
    /**
     * One instance of each listener is kept, so setPlayButtonVisible can switch the container
     * between them without creating objects.
     */
    private Podcast28120_Episode.PlayClickListener playClickListener =
            new Podcast28120_Episode.PlayClickListener();
    private Podcast28120_Episode.PauseClickListener pauseClickListener =
            new Podcast28120_Episode.PauseClickListener();
    
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    // Shows the pause button while playing, otherwise the play button.
    @SuppressWarnings("ConstantConditions")
    private void setPlayButtonVisible(boolean playing)
    {
        // The three views may be looked up here for the first time, because broadcasts can arrive
        // before onCreate's lookups have found views in a stub that failed to inflate.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        
        
        // The container's click listener is swapped along with the buttons, so a tap anywhere on
        // it pauses during playback and plays otherwise.
        if (buttonsView != null)
            buttonsView.setOnClickListener((playing ? pauseClickListener : playClickListener));
        
        if (playButton != null)
            playButton.setVisibility((playing ? View.GONE : View.VISIBLE));
        
        if (pauseButton != null)
            pauseButton.setVisibility((!playing ? View.GONE : View.VISIBLE));
    }
    
    /**
     * The parameter hides the playerType field, so the branch taken depends on the caller:
     * PlayClickListener and context item 15 pass the user default, and context item 14 forces
     * STREAM. Nothing happens without a playlist or with an index the playlist rejects.
     */
    private void play(PlayerType playerType)
    {
        if ((playlist == null) || (!playlist.isValidIndex(trackIndex)))
            return;

        // The service gets this playlist and is marked active before the item checks, so it is
        // already pointed here even if the item is then skipped.
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        // Only local files, assets, and remote items that are not live streams go on. For example,
        // a remote live stream, or an item that is neither local, asset nor remote, returns here
        // without starting anything.
        if (!(item.isLocalFile() || item.isAsset()) &&
            (item.isLiveStream() || !item.isRemote())) { /* ignore all other file types */
            return;
        }

        String fromUri;
        Intent intent;

        // Local files and assets play directly. The PLAY intent carries the track index, player
        // type 2 and the seek bar position in milliseconds, so playback resumes where the bar
        // stands.
        if (item.isLocalFile() || item.isAsset())
        {
            intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null,
                                       getApplicationContext(), AudioService.class);
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekTo);
            // The start position is saved in the cache entry before the service starts, so the
            // stored progress agrees with where playback begins.
            if (audioCacheService != null)
                audioCacheService.setProgress(item.uri, seekTo);
            setStatus(CacheItem.CacheState.PLAYING);
            startAudioIntent(intent);
        }
        else
        {
            if (audioCacheService != null)
            {
                // A remote file already in the cache plays through the same PLAY intent. There is
                // no download step here.
                if (audioCacheService.isCached(item.uri))
                {
                    intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null,
                                               getApplicationContext(), AudioService.class);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekTo);
                    audioCacheService.setProgress(item.uri, seekTo);
                    // The label is STREAMING only if the service is already on this same uri and
                    // reports streaming. Otherwise it is PLAYING. The ternary binds after the
                    // whole && chain, so all three conditions must hold.
                    CacheItem.CacheState state = ((audioService != null) &&
                                                         isCurrentFile(audioService.getCurrentItem().uri) &&
                                                         audioService.isStreaming() ?
                                                                 CacheItem.CacheState.STREAMING :
                                                                 CacheItem.CacheState.PLAYING);
                    setStatus(state);
                    startAudioIntent(intent);
                }
                else
                {
                    // Uncached remote file with a non-STREAM player type: download instead of
                    // playing. This needs a downloadable cache state, a non-empty uri and writable
                    // external storage, and each failure below shows its own toast.
                    if (playerType != PlayerType.STREAM)
                    {
                        if (isDownloadable(item.uri))
                        {
                            fromUri = item.uri;
                            if ((fromUri != null) && (fromUri.length() > 0))
                            {
                                if (StorageUtils.isExternalStorageWritable())
                                {
                                    // The current seek position is stored against the uri before
                                    // the download starts, so the cache entry holds it while the
                                    // download runs.
                                    audioCacheService.setProgress(item.uri, getSeekPosition());

                                    // downloadFile returns false when it could not start. The user
                                    // then gets a toast, and the status text is left as it was.
                                    if (!audioCacheService.downloadFile(fromUri, true))
                                    {
                                        Toast.makeText(this,
                                                              R.string.error_unable_to_start_download,
                                                              Toast.LENGTH_LONG).show();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(this,
                                                          R.string.error_external_storage_not_available,
                                                          Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    else
                    {
                        // Uncached remote file in STREAM mode: play straight from the network with
                        // the same PLAY intent extras as the other branches.
                        intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null,
                                                       getApplicationContext(), AudioService.class);
                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(item.uri, seekTo);
                        // This is the reverse of the cached case. The default label is STREAMING,
                        // and it turns to PLAYING only when the service is already on this uri and
                        // playing from the cache.
                        CacheItem.CacheState state = ((audioService != null) &&
                                                             isCurrentFile(audioService.getCurrentItem().uri) &&
                                                             audioService.isPlayingFromCache() ?
                                                                     CacheItem.CacheState.PLAYING :
                                                                     CacheItem.CacheState.STREAMING);
                        setStatus(state);
                        startAudioIntent(intent);
                    }
                }
            }
            else
            {
                // Remote playback needs the cache service to decide between cached, download and
                // stream. Before it has connected, the user only sees this toast.
                Toast.makeText(this, R.string.error_unable_to_access_cache,
                                      Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Returns the seek bar's progress in milliseconds, or 0 when the layout has no seek bar.
     * getSeekBar assigns the field, which is why the next line reads seekBar directly.
     */
    private int getSeekPosition()
    {
        int seekTo = 0;
        if (getSeekBar() != null)
            seekTo = seekBar.getProgress();
        
        return seekTo;
    }
    
    /**
     * startService keeps playback running after this activity unbinds. Binding is requested only
     * once: audioBindRequested marks the attempt so onStart does not bind again and onStop still
     * unbinds. If the service is already connected, onServiceConnected will not fire again, so the
     * seek bar is refreshed here instead.
     */
    private void startAudioIntent(Intent intent)
    {
        startService(intent);

        if (!audioServiceConnected)
        {
            audioBindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        else
        {
            setupSeekBar();
        }
    }
    
    /**
     * Only a stored position above 0 is applied. A fresh episode, or a missing cache entry, leaves
     * the bar and time label as they are, and a null cache service changes nothing.
     */
    private void restoreProgress(String fromUri)
    {
        if (audioCacheService != null)
        {
            int progress = audioCacheService.getProgress(fromUri);
            if (progress > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }
    
    /**
     * Shows free-form text, such as buffering, byte progress or an error message, in the status
     * label instead of a cache state label.
     */
    private void setStatusText(String text)
    {
        if (statusText == null)
            //noinspection ConstantConditions
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(text);
    }
    
    /**
     * STOPPED and READY show an empty label. Every other state shows its own localized label from
     * CacheItem.CacheState.getLabel.
     */
    private void setStatus(CacheItem.CacheState state)
    {
        if (statusText == null)
            //noinspection ConstantConditions
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null)
        {
            if ((state == CacheItem.CacheState.STOPPED) ||
                (state == CacheItem.CacheState.READY))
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
     * Hides the bar but keeps its max and progress. The next PROGRESS broadcast sets them again
     * and shows it.
     */
    @SuppressWarnings("ConstantConditions")
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }
    
    /**
     * Does nothing until the cache service is bound. audioCacheConnection calls this again once it
     * connects.
     */
    private void updateStatus(String filename)
    {
        if (audioCacheService != null)
            setStatus(audioCacheService.getStatus(filename));
    }
    
    /**
     * Fills every view for the item at this index and then syncs status, progress, menus and play
     * state with the services. Called on start, from new intents, from track changes the service
     * broadcasts, from the "go to current track" option, and when the service's playlist is
     * adopted. A null playlist or a null item leaves the screen unchanged.
     */
    private void showTrack(int track)
    {
        if (playlist == null)
            return;
        
        AudioItem item = playlist.getItem(track);
        
        if (item == null)
            return;
        
        trackIndex = track;
        
        String title = item.title;
        String description = item.description;
        String date = "";
        // If DateParser cannot parse the date, the raw date string is shown. Otherwise it becomes
        // a relative phrase at minute resolution with abbreviated units and month, for example an
        // abbreviated "hours ago" phrase for a date two hours before now.
        if ((item.date != null) && (item.date.length() > 0))
        {
            date = item.date;

            Date dateUTC = DateParser.parse(date);
            Date now = new Date();

            if (dateUTC != null)
            {
                date = DateUtils.getRelativeTimeSpanString(dateUTC.getTime(),
                                                                  now.getTime(),
                                                                  DateUtils.MINUTE_IN_MILLIS,
                                                                  DateUtils.FORMAT_ABBREV_RELATIVE |
                                                                          DateUtils.FORMAT_ABBREV_MONTH)
                                 .toString();
            }
        }
        
        TextView textView;
        
        textView = (TextView)findViewById(R.id.title_text);
        if (textView != null)
            textView.setText(title);
        
        textView = (TextView)findViewById(R.id.track_text);
        String trackText;
        // trackIndex is 0-based, so index 2 in a 10-item playlist passes 3 and 10 to the x_of_y
        // string. trackIndex cannot be -1 here, since it was just set from a valid item, so the
        // label is always shown when the view exists.
        if ((trackIndex != -1) && (playlist != null))
            trackText = this.getString(R.string.x_of_y,
                                              trackIndex + 1, playlist.size());
        else
            trackText = null;
        
        if (trackText != null)
        {
            if (textView != null)
            {
                textView.setText(trackText);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (textView != null)
                textView.setVisibility(View.GONE);
        }
        
        textView = (TextView)findViewById(R.id.date_text);
        if ((date != null) && (date.length() > 0))
        {
            if (textView != null)
            {
                textView.setText(date);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (textView != null)
                textView.setVisibility(View.GONE);
        }
        
        textView = (TextView)findViewById(R.id.description_text);
        if (textView != null)
        {
            // A null description shows the no_description string. An empty one is shown as it is.
            textView.setText((description == null ? getString(R.string.no_description) : description));
        }

        TextView artistHeading;
        View artistLine;
        TextView artistText;

        artistHeading = (TextView)findViewById(R.id.artist_heading);
        artistLine = findViewById(R.id.artist_line);
        artistText = (TextView)findViewById(R.id.artist_text);

        String artist = "";

        // The artist string is set to empty just above, so this test is false and the heading,
        // divider and text for the artist are hidden.
        if (artist.length() > 0)
        {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistText != null)
            {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }

        // A leftover progress bar is hidden unless this uri is still downloading, so moving to
        // another track does not show the previous track's download.
        updateStatus(item.uri);
        if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
            hideDownloadProgress();

        restoreProgress(item.uri);
        // item.duration is in seconds and the seek bar works in milliseconds. For example, 1800 s
        // gives a total label from formatSeconds(1800) and a seek bar max of 1,800,000. A duration
        // of 0 leaves the max for setupSeekBar to set from the player.
        if (item.duration > 0)
        {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));

            if (getSeekBar() != null)
            {
                seekBar.setMax(item.duration * 1000);
            }
        }
        
        // The menus and the play or pause button are recomputed for the new track, because the
        // shown track may or may not be the one the service is playing.
        updateGotoMenu();
        updateMenu();
        syncPlaybackState();
        
        getActivityTitleForAnalytics();
        
        @SuppressWarnings("unused")
        String text = "Podcast (" +
                ResourceLookup.getName(this, listId) + ")";
    }
    
    /**
     * Brings the buttons, blink and status in line with the service's current state. It does
     * nothing until the service is bound, and onServiceConnected reaches it through setupSeekBar
     * and showTrack.
     */
    private void syncPlaybackState()
    {
        if (audioService == null)
            return;
        
        // When the service is on another playlist or track, this screen shows the play button, and
        // the blinking time marks that this episode is not playing.
        if (!isPlayingCurrent())
        {
            setPlayButtonVisible(false);
            startBlink();
            return;
        }
        
        setPlayButtonVisible(audioService.isPlaying());
        AudioService.PlaybackState state = audioService.getPlaybackState();
        // While playing, the seek bar is refreshed and the progress updater scheduled. A cache
        // state such as DOWNLOADED takes priority over the plain PLAYING label.
        if (state == AudioService.PlaybackState.Playing)
        {
            CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
            setupSeekBar();
            startBlink();
            cacheState = getCacheStateOr(getCurrentFile(), cacheState);
            setStatus(cacheState);
        }
        else
        {
            if (state == AudioService.PlaybackState.Paused)
            {
                stopBlink();
                setStatus(CacheItem.CacheState.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped)
            {
                // After a stop, the bar is set to 0 and then moved back to the saved position, if
                // there is one, so a stopped episode still shows where it will resume.
                resetProgress();
                restoreProgress(getCurrentFile());
                startBlink();
                CacheItem.CacheState cacheState = CacheItem.CacheState.STOPPED;
                cacheState = getCacheStateOr(getCurrentFile(), cacheState);
                setStatus(cacheState);
            }
            else if (state == AudioService.PlaybackState.Preparing)
            {
                // Preparing sets no cache state. Only a remote file that is not in the cache, or
                // any remote file while the cache service is unbound, gets the buffering text.
                startBlink();
                //noinspection ConstantConditions
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        if (item.isRemote() && ((audioCacheService == null) ||
                                                 audioCacheService.isCached(item.uri) == false))
                        {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Prefers the cache's own state whenever it is known. For example, with DOWNLOADED in the
     * cache and a default of PLAYING, the result is DOWNLOADED. With NONE, or with no cache
     * service, the default PLAYING is kept.
     */
    private CacheItem.CacheState getCacheStateOr(String fromUri,
                                                        CacheItem.CacheState defaultState)
    {
        CacheItem.CacheState cacheState = (audioCacheService != null ?
                                                 audioCacheService.getStatus(fromUri) :
                                                 CacheItem.CacheState.NONE);
        if (cacheState != CacheItem.CacheState.NONE)
        {
            defaultState = cacheState;
        }
        
        return defaultState;
    }
    
    /**
     * Unlike getSeekBar, this looks the view up directly, with the same effect. The time label
     * goes back to 0:00 even when the layout has no seek bar.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }
    
    private void stopBlink()
    {
        if (blinkTask != null)
            blinkTask.stop();
    }
    
    /**
     * Needs timeCurrentText to have been found already, through setCurrentTime. Before any time
     * has been shown, this does nothing. The label is made visible at once so blinking starts from
     * a visible state.
     */
    private void startBlink()
    {
        if ((blinkTask != null) &&
                (timeCurrentText != null))
        {
            blinkTask.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Toggled on every tick of blinkTask, so the current-time label alternates between visible and
     * invisible and keeps its space in the layout.
     */
    private boolean titleBlinkVisible;
    
    /**
     * The runnable does nothing until timeCurrentText has been looked up. INVISIBLE, unlike GONE,
     * keeps the layout from shifting on each blink.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentText != null)
            {
                timeCurrentText.setVisibility(titleBlinkVisible ? View.VISIBLE :
                                                      View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    
    /**
     * Runs every 1000 ms, posted on the seek bar, while the service plays. When it is only paused,
     * the bar is updated once and not scheduled again, so the loop ends on pause or stop. The bar
     * and time change only if the service is on this playlist and on the shown track.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if ((seekBar != null) && (audioService != null) &&
                    (audioService.isPlaying() ||
                             audioService.isPaused()))
            {
                boolean isPlaylist = ((playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean isPlaying = (isPlaylist &&
                        (audioService.currentTrackIndex == trackIndex));
                if (isPlaying)
                {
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
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    @SuppressWarnings("ConstantConditions")
    private void setupSeekBar()
    {
        // The seek bar is always looked up again here, unlike getSeekBar, so this also picks the
        // view up after onStop cleared the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ((seekBar != null) &&
                (audioService != null))
        {
            boolean isPlaylist = ((playlist != null) &&
                    (playlist.isSamePlaylist(audioService.getPlaylist())));
            boolean isPlaying = (isPlaylist &&
                    (audioService.currentTrackIndex == trackIndex));
            // A prepared player on this track supplies the max and position in milliseconds. For
            // example, a 240000 ms duration sets the max to 240000 and the total label to
            // formatMillis(240000).
            if (audioService.isPrepared() && isPlaying)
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
                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ?
                                     TimeFormatter.formatMillis(duration) :
                                     "0:00");
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                // When the player is not on this track, the saved cache position for the item is
                // shown, or 0 if there is none. The max stays whatever showTrack set from the item
                // duration.
                AudioItem item = (playlist != null ?
                                          playlist.getItem(trackIndex) :
                                          null);
                if ((audioCacheService != null) && (item != null))
                {
                    int seekPosition = audioCacheService.getProgress(
                            item.uri);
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
                else
                {
                    seekBar.setProgress(0);
                }
            }
            
            // A new listener is set on every call. Only changes made by the user act: the service
            // seeks only if it is on this track, but the time label and the cache progress always
            // follow the thumb, so the next play() starts from there.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                                      int progress,
                                                      boolean fromUser)
                        {
                            if (fromUser)
                            {
                                if (audioService != null)
                                {
                                    boolean isPlaylist = ((playlist != null) &&
                                            playlist.isSamePlaylist(audioService.getPlaylist()));
                                    boolean isPlaying = (isPlaylist &&
                                            (audioService.currentTrackIndex == trackIndex));
                                    if (isPlaying)
                                        audioService.seekTo(progress);

                                    setCurrentTime(TimeFormatter.formatMillis(progress));
                                    
                                    if (audioCacheService != null)
                                        audioCacheService.setProgress(getCurrentFile(),
                                                                              progress);
                                }
                            }
                        }
                        
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar)
                        { }
                        
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        { }
                    });
            
            // isPlaying here is the local "service is on this playlist and track" flag. It hides
            // the method of the same name, so pause shows only when that flag and actual playback
            // both hold.
            boolean showPause = (audioService.isPlaying() && isPlaying);
            setPlayButtonVisible(showPause);
        }
    }
    
    private void setCurrentTime(String time)
    {
        if (timeCurrentText == null)
            //noinspection ConstantConditions
            timeCurrentText = (TextView)findViewById(R.id.time_current);
        if (timeCurrentText != null)
            timeCurrentText.setText(time);
    }
    
    private void setTotalTime(String time)
    {
        if (timeTotalText == null)
            //noinspection ConstantConditions
            timeTotalText = (TextView) findViewById(R.id.time_total);
        if (timeTotalText != null)
            timeTotalText.setText(time);
    }
    
    /**
     * This compares with the playlist's own current index, not the service's currentTrackIndex,
     * which is why updateGotoMenu checks isPlaylistActive separately.
     */
    private boolean isCurrentTrack()
    {
        return ((playlist != null) &&
                (playlist.getCurrentIndex() == trackIndex));
    }
    
    private boolean isPlaylistActive()
    {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
    /**
     * True only if the service is bound, holds the same playlist as this activity and is on the
     * shown track. Most play, pause, rewind and stop decisions rely on this.
     */
    private boolean isPlayingCurrent()
    {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (audioService.currentTrackIndex == trackIndex));
    }
    
    /**
     * The "go to current track" item shows when this playlist is active in the bound service and
     * its current index differs from the shown track. The menu is invalidated only when visibility
     * actually changes, so repeated calls during playback cost nothing.
     */
    private void updateGotoMenu()
    {
        if (gotoTrackItem != null)
        {
            boolean existingVisible = gotoTrackItem.isVisible();
            boolean setVisible = ((audioService != null) &&
                                          (trackIndex != -1) &&
                                          isPlaylistActive() &&
                                          (isCurrentTrack() == false));
            
            if (existingVisible != setVisible)
            {
                gotoTrackItem.setVisible(setVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }
    
    /**
     * Computes the download, cancel and delete items from the cache state of the shown uri, and
     * clears all three while the cache service or the playlist is missing. Invalidation then runs
     * onPrepareOptionsMenu, which sets the same items again and also checks downloadEnabled.
     */
    private void updateMenu()
    {
        boolean invalidate = false;
        if ((audioCacheService != null) && (playlist != null))
        {
            String fromUri = getCurrentFile();
            
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = ((item != null) && item.isRemote() &&
                                           audioCacheService.isCached(fromUri) == false);
            
            if (downloadItem != null)
            {
                // A remote item not in the cache can be downloaded if its state allows it. For
                // example, a CANCELLED entry shows "download", and a QUEUED one shows neither
                // download nor cancel here.
                boolean setVisible = (canDownload && isDownloadable(fromUri));
                if (downloadItem.isVisible() != setVisible)
                {
                    downloadItem.setVisible(setVisible);
                    invalidate = true;
                }
            }
            
            if (cancelDownloadItem != null)
            {
                // This checks only DOWNLOADING, whereas onPrepareOptionsMenu uses
                // isQueuedOrDownloading, so after invalidation a queued item can still get a
                // cancel entry.
                boolean setVisible = (canDownload && isDownloading(fromUri));
                if (cancelDownloadItem.isVisible() != setVisible)
                {
                    cancelDownloadItem.setVisible(setVisible);
                    invalidate = true;
                }
            }
            
            if (deleteItem != null)
            {
                boolean setVisible = ((item != null) && item.isRemote() && audioCacheService.isCached(getCurrentFile()));
                if (deleteItem.isVisible() != setVisible)
                {
                    deleteItem.setVisible(setVisible);
                    invalidate = true;
                }
            }
        }
        else
        {
            if ((downloadItem != null) && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            
            if ((deleteItem != null) && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        
        if (invalidate)
            supportInvalidateOptionsMenu();
    }
    
    /**
     * Unlike getCacheStateOr, this returns NONE with no default while the cache service is
     * unbound. showTrack uses it to decide whether to keep the download bar.
     */
    private CacheItem.CacheState getCacheState(String fromUri)
    {
        return (audioCacheService != null ?
                        audioCacheService.getStatus(fromUri) :
                        CacheItem.CacheState.NONE);
    }
    
    /**
     * Bound from onStart, or from startAudioIntent after play(). The playlist handling below
     * settles which playlist both sides use, so that later isSamePlaylist checks line up.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder)
        {
            // The service comes out of the binder's reference. If that yields null, the connection
            // is not marked and the method returns, leaving the flags as they were.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            if (audioService == null)
                return;
            
            audioServiceConnected = true;
            
            setupSeekBar();
            
            // Playlist reconciliation: an empty service receives this activity's playlist. A
            // service already on the same playlist hands over its own instance, so current index
            // and playback state are shared. A different playlist is replaced only if nothing is
            // preparing, playing or paused.
            if (playlist != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(audioServicePlaylist))
                {
                    playlist = audioServicePlaylist;
                }
                else
                {
                    AudioService.PlaybackState playerState = audioServicePlaylist.playbackState;
                    boolean isPlayerBusy = ((playerState == AudioService.PlaybackState.Preparing) ||
                                                     (playerState == AudioService.PlaybackState.Playing) ||
                                                     (playerState == AudioService.PlaybackState.Paused));
                    
                    // This keeps another screen's playback going: this playlist is pushed to the
                    // service only when the service's own playlist is idle, for example stopped.
                    if (!isPlayerBusy)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                
                supportInvalidateOptionsMenu();
                
                // The blink stops only when the playlist's current index is the shown track, the
                // service is paused, and its current item matches. A paused episode then shows a
                // steady position.
                if ((audioService != null) &&
                        (playlist.getCurrentIndex() == trackIndex))
                {
                    if (audioService.state == AudioService.PlaybackState.Paused)
                    {
                        AudioItem item = playlist.getCurrentItem();
                        if ((item != null) &&
                                item.isSameAs(audioService.getCurrentItem()))
                        {
                            stopBlink();
                        }
                    }
                }
            }
            else
            {
                // Reached when the activity started without a playlist. It adopts the service's
                // playlist and shows its current track, but only for player type 2 and only if the
                // playlist was recorded for this activity class, matched by full name or by simple
                // name.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist != null) &&
                        (audioServicePlaylist.size() > 0) &&
                        (audioService.getPlayerType() == 2))
                {
                    String className1 = Podcast28120_Episode.this.getClass().getName();
                    if (className1.equals(audioServicePlaylist.activityClassName) ||
                            className1.contains(audioServicePlaylist.activitySimpleName))
                    {
                        playlist = audioServicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }
        
        // Called when the service process goes away unexpectedly. The reference is dropped so
        // every later check treats the service as unbound. onStop handles the normal unbind.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            audioServiceConnected = false;
            audioService = null;
        }
    };
    
    /**
     * The cache service is started and bound in onStart. On connection it loads the general cache
     * file and merges this podcast's cache file, then updates the status, stored position and menu
     * for the shown item.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            audioCacheBound = true;
            if (audioCacheService != null)
            {
                // The shared cache file is made current before the podcast-specific file is merged
                // into it. onStart repeats these two calls when the service is already bound.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast28120_cache.dat");
                
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        updateStatus(item.uri);
                        
                        // When the service is already playing this track, its position broadcasts
                        // keep the bar current. The stored position is restored only otherwise, so
                        // an older saved value cannot overwrite live progress.
                        boolean completedUpdateProgress = false;
                        if ((audioService != null) &&
                                (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                (audioService.currentTrackIndex == trackIndex))
                            completedUpdateProgress = true;
                        
                        if (!completedUpdateProgress)
                            restoreProgress(item.uri);
                    }
                    
                    updateMenu();
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * finish() runs before the base handler, so the activity closes even if the base class would
     * handle back in some other way.
     */
    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }
    
    /**
     * Only the track index is saved. The playlist itself is fetched again from
     * Podcast28120_PlaylistManager or from the service after a restart.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", trackIndex);
    }
    
    /**
     * Builds the controls and wires the click and context menus. It shows a track only if the
     * playlist is already set, so on a fresh start onStart, which fetches the playlist, does the
     * first showTrack.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast28120_activity_title);
        
        // The controls layout is inflated into the stub. With setInflatedId(View.NO_ID), the
        // inflated view gets no new id, and the stub is hidden if inflation gave nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }
        
        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // Each of the three views opens the same context menu on long press.
            // onCreateContextMenu builds it from the current cache and playback state.
            registerForContextMenu(playButton);
        }
        
        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        
        buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);
        
        if (listId == -1)
            listId = ResourceLookup.getId(this, "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28120");
        
        // Bundle.getInt returns 0 when the key is missing, so a saved state without "Track"
        // restores the first item rather than -1.
        if (savedInstanceState != null)
        {
            int newTrackIndex = savedInstanceState.getInt("Track");
            trackIndex = newTrackIndex;
            if ((playlist != null) &&
                    (trackIndex != -1))
            {
                showTrack(trackIndex);
            }
        }
        
        if ((playlist != null) &&
                (trackIndex == -1))
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                
                playlist = Podcast28120_PlaylistManager.getCurrentPlaylist();
                
                showTrack(newTrackIndex);
            }
        }
        
        LinearLayout layout =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        // A banner is loaded into contentAdLayout here and again from onDelayedAdLoad.
        AdLoader.loadBanner(this, layout);
        
        // The hardware volume keys control the music stream while this screen is in front, even
        // before anything plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 selects the theme's toolbar text color. onToolbarSwatchReady later replaces it with
        // the swatch color when one is given.
        applyTextColor(-1);
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        
        LinearLayout layout =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }
    
    /**
     * Reuses this activity for a new episode. The intent is stored so onStart reads it, the
     * playlist is replaced only when the manager has one, and an intent without TRACK_INDEX keeps
     * the current track.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);
            
            Playlist newPlaylist = Podcast28120_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
                playlist = newPlaylist;
            
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1)
                showTrack(newTrackIndex);
        }
    }
    
    private FileDownloaderReceiver downloaderReceiver;
    
    /**
     * Handles download progress, cancel and error broadcasts from the file downloader. Each is
     * applied only when its FROM_URI equals the shown item's uri, so downloads of other episodes
     * do not touch this screen.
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
                if ((fromUri != null) &&
                        (fromUri.length() > 0) &&
                        (fromUri.equals(getCurrentFile())))
                {
                    long progressBytes =
                            intent.getLongExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PROGRESS_BYTES", 0);
                    
                    long totalBytes = intent.getLongExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TOTAL_BYTES", 0);
                    // A total of 0 or less means the size is unknown. Then only the downloaded
                    // byte count is shown, and the progress bar is left as it is.
                    if (totalBytes > 0)
                    {
                        setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                                  context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts go through toProgressUnits before being used as max and
                        // progress, because ProgressBar takes int values, which byte counts above
                        // the int range would not fit.
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int total = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null)
                            //noinspection ConstantConditions
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            // The bar hides once progress reaches the total. For example, 5 of 5
                            // units gives GONE, and 3 of 5 gives VISIBLE.
                            downloadProgress.setVisibility((progress < total ?
                                                                    View.VISIBLE :
                                                                    View.GONE));
                        }
                        
                    }
                    else
                    {
                        setStatusText(TimeFormatter.formatProgress(context, progressBytes,
                                                             context.getString(R.string.downloading_x_bytesize)));
                    }
                    
                    updateMenu();
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if ((fromUri != null) &&
                        (fromUri.length() > 0) &&
                        (fromUri.equals(getCurrentFile())))
                {
                    setStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenu();
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if ((fromUri != null) &&
                        (fromUri.length() > 0) &&
                        (fromUri.equals(getCurrentFile())))
                {
                    String errorMessage = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) &&
                            (errorMessage.length() > 0))
                    {
                        // A non-empty message from the downloader is shown inside the
                        // error_message string. Without one, the generic ERROR label is used.
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        setStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenu();
                }
            }
        }
    }
    
    private AudioCacheServiceReceiver audioCacheReceiver;
    
    /**
     * Turns cache service broadcasts into status, menu and stored-position updates for the shown
     * uri. LOADED is checked by cache file name instead, because it refers to a whole cache file
     * rather than one episode.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName =
                        intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");
                // Only the two cache files loaded in audioCacheConnection and onStart refresh the
                // menu, since cached or not decides which items appear.
                if ((fileName != null) &&
                        (fileName.equals("audio_cache.dat") ||
                                 fileName.equals("Podcast28120_cache.dat")))
                {
                    updateMenu();
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if ((fromUri != null) &&
                        (fromUri.length() > 0) &&
                        fromUri.equals(getCurrentFile()))
                {
                    updateMenu();
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                             "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(
                                     action))
            {
                // A finished download and a file that was already cached are treated the same: the
                // bar is hidden, the menu refreshed and the status set to DOWNLOADED.
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        fromUri.equals(getCurrentFile()))
                {
                    hideDownloadProgress();
                    updateMenu();
                    setStatus(CacheItem.CacheState.DOWNLOADED);
                    AudioCacheService audioCacheService = Podcast28120_Episode.this.audioCacheService;
                    if ((audioCacheService != null) && (playlist != null))
                    {
                        // -1 marks that the audio service is not on this track, and then only the
                        // status is stored. Otherwise the player's position is saved together with
                        // the DOWNLOADED status.
                        int seekPosition = -1;
                        if (isPlayingCurrent())
                            seekPosition = audioService.getPosition();
                        
                        if (seekPosition != -1)
                            audioCacheService.setProgressWithStatus(fromUri, seekPosition,
                                                                           CacheItem.CacheState.DOWNLOADED);
                        else
                            audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED".equals(action))
            {
                // The deleted text shows for 4500 ms. Then the label returns to PLAYING or PAUSED
                // if the service reports either, or otherwise to the cache's state for the file.
                // handler is a final field set at construction, so the delayed path always runs.
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        fromUri.equals(getCurrentFile()))
                {
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                        setStatus(CacheItem.CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatus(CacheItem.CacheState.PAUSED);
                                    else if (audioCacheService != null)
                                        setStatus(audioCacheService.getStatus(
                                                getCurrentFile()));
                                }
                                else if (audioCacheService != null)
                                {
                                    setStatus(audioCacheService.getStatus(
                                            getCurrentFile()));
                                }
                                
                                updateMenu();
                            }
                        }, 4500);
                        
                        Toast.makeText(Podcast28120_Episode.this,
                                              context.getString(R.string.downloaded_file_deleted),
                                              Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        fromUri.equals(getCurrentFile()))
                {
                    setStatus(CacheItem.CacheState.CANCELLED);
                    updateMenu();
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        fromUri.equals(getCurrentFile()))
                {
                    String errorMessage = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        setStatus(CacheItem.CacheState.ERROR);
                    }
                    
                    updateMenu();
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String file = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILE");
                if ((file != null) && (file.length() > 0) &&
                        file.equals(getCurrentFile()))
                {
                    String newStatus = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATUS");
                    if (newStatus != null)
                    {
                        // The STATUS extra must be the exact name of a CacheState constant.
                        // Enum.valueOf throws IllegalArgumentException for any other string.
                        setStatus(Enum.valueOf(CacheItem.CacheState.class,
                                                      newStatus));
                        updateMenu();
                    }
                }
            }
        }
    }
    
    private AudioServiceReceiver audioReceiver;
    
    /**
     * Follows playback broadcasts from the audio service. State changes apply only when they
     * concern this playlist's current item on the shown track. Otherwise the screen falls back to
     * showing play, with the progress at 0.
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
                String state = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATE");
                int playerType = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE",
                                                           0);
                AudioItem currentItem = intent.getParcelableExtra(
                        "com.welmebex.Anasheed_Mishari_Alafasy.extra.CURRENT_ITEM");
                
                // Five conditions together: player type 2, a playlist, an item in the intent, the
                // playlist's current index on the shown track, and that item matching the
                // playlist's current item. If any fails, the else branch below runs.
                if ((playerType == 2) &&
                        (playlist != null) &&
                        (currentItem != null) &&
                        (playlist.getCurrentIndex() == trackIndex) &&
                        currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    // PlaybackState.valueOf needs a state name that matches a constant. The pause
                    // button shows only for Playing.
                    setPlayButtonVisible((AudioService.PlaybackState.valueOf(state) ==
                            AudioService.PlaybackState.Playing));
                    
                    CacheItem.CacheState cacheState = null;
                    if (AudioService.PlaybackState.valueOf(state) ==
                            AudioService.PlaybackState.Playing)
                    {
                        setupSeekBar();
                        startBlink();
                        cacheState = CacheItem.CacheState.PLAYING;
                        cacheState = getCacheStateOr(getCurrentFile(), cacheState);
                    }
                    else if (AudioService.PlaybackState.valueOf(state) ==
                                     AudioService.PlaybackState.Paused)
                    {
                        stopBlink();
                        cacheState = CacheItem.CacheState.PAUSED;
                    }
                    else if (AudioService.PlaybackState.valueOf(state) ==
                                     AudioService.PlaybackState.Stopped)
                    {
                        resetProgress();
                        startBlink();
                        cacheState = CacheItem.CacheState.STOPPED;
                        cacheState = getCacheStateOr(getCurrentFile(), cacheState);
                    }
                    else if (AudioService.PlaybackState.valueOf(state) ==
                                     AudioService.PlaybackState.Preparing)
                    {
                        startBlink();
                        //noinspection ConstantConditions
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null)
                            {
                                if (item.isRemote() && ((audioCacheService == null) ||
                                        audioCacheService.isCached(item.uri) == false))
                                {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    
                    if (cacheState != null)
                        setStatus(cacheState);
                    
                    // The goto menu is refreshed only when playback starts, because that is when
                    // the playing track can first differ from the shown one.
                    if (AudioService.PlaybackState.valueOf(state) ==
                            AudioService.PlaybackState.Playing)
                    {
                        updateGotoMenu();
                    }
                }
                else
                {
                    // A state change for another item, playlist or player type puts the screen
                    // back to idle: progress 0, play button shown and the time blinking.
                    resetProgress();
                    setPlayButtonVisible(false);
                    startBlink();
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are accepted by matching the file against the shown uri. The
                // new position moves the seek bar and is also stored in the cache, so a later
                // play() or restoreProgress resumes from it.
                String file =
                        (intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILE"));
                boolean isCurrentFile = isCurrentFile(file);
                if (isCurrentFile)
                {
                    int seekPosition = (intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_POSITION",
                                                                  0));
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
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
                // The service moved to another track. The screen follows unless it already shows
                // that index. A missing extra gives -1, which showTrack rejects because getItem
                // finds no item.
                int newTrackIndex = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex)
                {
                    showTrack(newTrackIndex);
                }
            }
            else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR".equals(action))
            {
                // Only a bound service can have raised the error for this screen's playback, so
                // the ERROR label is skipped while it is unbound.
                if (audioService != null)
                    setStatus(CacheItem.CacheState.ERROR);
            }
        }
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        
        if (playlist == null)
        {
            playlist = Podcast28120_PlaylistManager.getCurrentPlaylist();
        }
        
        if (playlist != null)
        {
            int newTrackIndex;
            // A track chosen earlier, from saved state, onNewIntent or a previous start, is kept.
            // Only when none is set does the launching intent's TRACK_INDEX decide.
            if (trackIndex != -1)
            {
                newTrackIndex = trackIndex;
                showTrack(newTrackIndex);
            }
            else
            {
                Intent intent = getIntent();
                
                if (intent != null)
                {
                    newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1)
                        showTrack(newTrackIndex);
                }
            }
        }
        
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        
        // The audio service is only bound here, not started, so merely opening the screen does not
        // keep playback alive. play() starts it explicitly. The two flags prevent a second bind
        // before the first callback arrives.
        if (!audioServiceConnected &&
                !audioBindRequested)
        {
            audioBindRequested = true;
            Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.START", null,
                                              getApplicationContext(), AudioService.class);
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
            
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        
        // The cache service is both started and bound, and BIND_IMPORTANT raises the bound
        // service's priority. When it is already bound, the cache files are reloaded instead,
        // since onServiceConnected will not fire again.
        if (!audioCacheBound &&
                !audioCacheBindRequested)
        {
            audioCacheBindRequested = true;
            Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.START", null,
                                              getApplicationContext(), AudioCacheService.class);
            
            startService(intent);
            bindService(intent, audioCacheConnection,
                               BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (audioCacheBound)
        {
            if (audioCacheService != null)
            {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast28120_cache.dat");
            }
        }
        
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and sets the field to null, so a stop and start cycle registers it exactly once.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR");
            
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            
            audioReceiver = new AudioServiceReceiver();
            
            if (audioReceiver != null)
                broadcastManager.registerReceiver(
                        audioReceiver, filter);
        }
        
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.ERROR");
            
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            
            downloaderReceiver = new FileDownloaderReceiver();
            
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(
                        downloaderReceiver, filter);
        }
        
        if (audioCacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR");
            
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            
            audioCacheReceiver = new AudioCacheServiceReceiver();
            
            if (audioCacheReceiver != null)
                broadcastManager.registerReceiver(
                        audioCacheReceiver, filter);
        }
        
        // The seek bar is set up against whatever is connected now. The audio connection callback
        // repeats this once the service is bound.
        setupSeekBar();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoTrackItem != null)
        {
            if ((playlist != null) && (audioService != null))
            {
                boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentPlayingTrackIndex = playlist.getCurrentIndex();
                
                gotoTrackItem.setVisible((isPlayingCurrent) &&
                                                 (currentPlayingTrackIndex != -1) &&
                                                 (currentPlayingTrackIndex != trackIndex));
            }
            else
            {
                gotoTrackItem.setVisible(false);
            }
        }
        
        // The download, cancel and delete options need downloadEnabled, a bound cache service and
        // a playlist. Otherwise all three are hidden.
        if (downloadEnabled && (audioCacheService != null) &&
                (playlist != null))
        {
            String fromUri = getCurrentFile();
            
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = ((item != null) && item.isRemote() &&
                                           audioCacheService.isCached(fromUri) == false);
            
            if (downloadItem != null)
                downloadItem.setVisible((canDownload && isDownloadable(fromUri)));
            
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible((canDownload && isQueuedOrDownloading(
                        fromUri)));
            
            if (deleteItem != null)
                deleteItem.setVisible(((item != null) && item.isRemote() && audioCacheService.isCached(
                        getCurrentFile())));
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
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
            // Rewind seeks the service to 0 and stores 0 for the playlist's current item, which
            // can differ from the shown track. The seek bar is reset only when the shown track is
            // the one playing.
            case R.id.rewind:
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null))
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCacheService.setProgress(
                                    audioItem.uri, 0);
                    }
                    
                    if ((getSeekBar() != null) && isPlayingCurrent())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // If the playlist has a current index, it is shown. Otherwise a toast explains whether
            // there is no current track or no playlist at all.
            case R.id.goto_current_track:
                int resourceId;
                if (playlist != null)
                {
                    int currentPlayingTrackIndex = playlist.getCurrentIndex();
                    if (currentPlayingTrackIndex != -1)
                    {
                        showTrack(currentPlayingTrackIndex);
                        return true;
                    }
                    else
                    {
                        resourceId = R.string.no_current_track;
                    }
                }
                else
                {
                    resourceId = R.string.error_no_playlist;
                }
                
                Toast.makeText(this, resourceId,
                                      Toast.LENGTH_LONG).show();
                return true;
            // With the cache service bound, the download starts directly. Otherwise a DOWNLOAD
            // intent starts the service with AUTOPLAY false for the shown uri.
            case R.id.download:
                if (audioCacheService != null)
                {
                    audioCacheService.downloadFile(
                            getCurrentFile(), false);
                }
                else
                {
                    intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null,
                                               getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI",
                                           getCurrentFile());
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
                    
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null)
                {
                    audioCacheService.deleteFile(getCurrentFile());
                }
                else
                {
                    intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE", null,
                                               getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI",
                                           getCurrentFile());
                    
                    startService(intent);
                }
                return true;
            // Stop goes to the service only when this playlist is the one it holds, so another
            // screen's playback is not stopped.
            case R.id.stop:
                if (isPlaylistActive())
                {
                    intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.STOP", null,
                                               getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // The text sent is the item title, details in parentheses when present, then the uri,
            // inside the listening_to string. For example, title "Ep 7", artist "Host" and album
            // "Show" with a parsable date give "Ep 7 (Host, Show, date) uri". Without a playlist
            // the activity title is used, and a missing item leaves an empty title.
            case R.id.share:
                String title = "";
                title = getTitle().toString();
                
                if (playlist != null)
                {
                    title = "";
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        title = audioItem.title;
                        
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.date;
                        
                        boolean hasArtist = ((artist != null) && (artist.length() > 0));
                        boolean hasAlbum = ((album != null) && (album.length() > 0));
                        boolean hasPubDate = ((pubDate != null) && (pubDate.length() > 0));
                        
                        // A date is added only if DateParser can read it. It is preceded by ", "
                        // when an artist or album came first, and is shown alone inside the
                        // parentheses otherwise.
                        if (hasArtist || hasAlbum || hasPubDate)
                        {
                            title = title + " (";
                            if (hasArtist)
                            {
                                title = title + artist;
                                if (hasAlbum)
                                    title = title + ", " + album;
                                
                                if (hasPubDate)
                                {
                                    Date pubDate2 = DateParser.parse(pubDate);
                                    if (pubDate2 != null)
                                    {
                                        String formattedDate = DateUtils.formatDateTime(this,
                                                                                               pubDate2.getTime(), (DateUtils.FORMAT_ABBREV_ALL |
                                                                                                                            DateUtils.FORMAT_SHOW_DATE));
                                        title = title + ", " + formattedDate;
                                    }
                                }
                            }
                            else if (hasAlbum)
                            {
                                title = title + album;
                                if (hasPubDate)
                                {
                                    Date pubDate2 = DateParser.parse(pubDate);
                                    if (pubDate2 != null)
                                    {
                                        String formattedDate = DateUtils.formatDateTime(this,
                                                                                               pubDate2.getTime(), (DateUtils.FORMAT_ABBREV_ALL |
                                                                                                                            DateUtils.FORMAT_SHOW_DATE));
                                        title = title + ", " + formattedDate;
                                    }
                                }
                            }
                            else if (hasPubDate)
                            {
                                Date pubDate2 = DateParser.parse(pubDate);
                                if (pubDate2 != null)
                                {
                                    String formattedDate = DateUtils.formatDateTime(this,
                                                                                           pubDate2.getTime(), (DateUtils.FORMAT_ABBREV_ALL |
                                                                                                                        DateUtils.FORMAT_SHOW_DATE));
                                    title = title + formattedDate;
                                }
                            }
                            
                            title = title + ")";
                        }
                        
                        title = title + " ";
                        title = title + audioItem.uri;
                    }
                }
                
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                
                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                                getString(R.string.listening_to, title));
                
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        
        // ACTION_SEND is started directly, with no chooser, and the preferences screen opens as a
        // normal activity.
        startActivity(intent);
        
        return true;
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        
        AudioCacheService.startSaveCache(this, audioCacheService);
        
        if (audioServiceConnected || audioBindRequested)
        {
            unbindService(audioConnection);
            
            audioServiceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }
        
        if (audioCacheBound || audioCacheBindRequested)
        {
            unbindService(audioCacheConnection);
            
            audioCacheBound = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }
        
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
        
        if (audioCacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        
        // The cached views are dropped so the next start looks them up again, for example through
        // getSeekBar or setupSeekBar.
        statusText = null;
        seekBar = null;
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        
        downloadItem = menu.findItem(R.id.download);
        
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        
        deleteItem = menu.findItem(R.id.delete);
        
        // With shareEnabled true, the share item is pinned to the action bar with the share icon.
        // Otherwise it is removed, so getItemId never reports it.
        if (shareEnabled)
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
            menu.removeItem(R.id.share);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        if (menu == null)
            return;
        
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        
        if (audioCacheService != null)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if ((item != null) && item.isRemote())
                {
                    if (audioCacheService.isCached(getCurrentFile()) == false)
                    {
                        // Allow download only if not downloaded and if it does not already exist
                        if ((downloadEnabled) &&
                                isDownloadable(getCurrentFile()))
                        {
                            addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                            addMenuItem(menu, 12, R.string.audio_context_menu_download);
                        }
                        if (isQueuedOrDownloading(getCurrentFile()))
                        {
                            addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                        }
                        
                        CacheItem.CacheState cacheState = getCacheState(getCurrentFile());
                        // Streaming is offered only when the uri is in none of the five busy
                        // states. For example, NONE, CANCELLED or ERROR add "stream", while a
                        // PAUSED or DOWNLOADING entry does not.
                        boolean isStreamable = ((cacheState != CacheItem.CacheState.STREAMING) &&
                                                        (cacheState != CacheItem.CacheState.DOWNLOADING) &&
                                                        (cacheState != CacheItem.CacheState.DOWNLOADED) &&
                                                        (cacheState != CacheItem.CacheState.PLAYING) &&
                                                        (cacheState != CacheItem.CacheState.PAUSED));
                        
                        if (isStreamable)
                            addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                        
                        if (isPlayingCurrent() && audioService.isPlaying())
                        {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        
                        if (isPlayingCurrent() &&
                                (audioService.isPlaying() ||
                                         audioService.isPaused()))
                        {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                    else
                    {
                        // isPlayingCurrent is false while the service is null, so the || stops
                        // before audioService.isPlaying() is reached, and "play" is always added
                        // in this branch.
                        if (audioService == null)
                        {
                            if (!isPlayingCurrent() || !audioService.isPlaying())
                                addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        else
                        {
                            if (!isPlayingCurrent() || !audioService.isPlaying())
                                addMenuItem(menu, 15, R.string.audio_context_menu_play);
                            if (isPlayingCurrent() && audioService.isPlaying())
                            {
                                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                            }
                            
                            if (isPlayingCurrent() &&
                                    (audioService.isPlaying() ||
                                             audioService.isPaused()))
                            {
                                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                            }
                        }
                    }
                }
                else
                {
                    if (audioService == null)
                    {
                        if (!isPlayingCurrent() || !audioService.isPlaying())
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    else
                    {
                        if (!isPlayingCurrent() || !audioService.isPlaying())
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        
                        if (isPlayingCurrent() && audioService.isPlaying())
                        {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        
                        if (isPlayingCurrent() && (audioService.isPlaying() ||
                                                           audioService.isPaused()))
                        {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                }
                
                // Rewind is offered only when the seek bar is past 0. Delete is offered only for
                // files the cache holds.
                if ((seekBar != null) &&
                        (seekBar.getProgress() > 0))
                {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                if (audioCacheService.isCached(getCurrentFile()))
                {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }
    
    /**
     * The menu is checked for the id first, so calling this twice with the same id, as the
     * branches above can, still leaves one entry.
     */
    private static void addMenuItem(ContextMenu menu,
                                    int itemI,
                                    int titleI)
    {
        MenuItem item = menu.findItem(itemI);
        if (item == null)
            menu.add(0, itemI, 0, titleI);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
            case 14: // Stream
                play(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                break;
            case 15: // Play
                play(playerType);
                getActivityTitleForAnalytics();
                break;
            // A fresh request code gives each play PendingIntent its own identity, so a later
            // download-and-play does not reuse an earlier one. The fallback DOWNLOAD intent marks
            // AUTOPLAY true and carries that PendingIntent.
            case 11: // Download and Play
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null)
                    {
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast28120.createPlayPendingIntent(this, playlist,
                                                                                                  trackIndex,
                                                                                                  item2.title,
                                                                                                  requestCode);
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(getCurrentFile(), false,
                                                                   true, pendingIntent);
                        }
                        else
                        {
                            intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null,
                                                       getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI",
                                                   getCurrentFile());
                            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", true);
                            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY_INTENT",
                                                   pendingIntent);
                            
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (audioCacheService != null)
                {
                    audioCacheService.downloadFile(
                            getCurrentFile(), false);
                }
                else
                {
                    intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null,
                                               getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI",
                                           getCurrentFile());
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
                    
                    startService(intent);
                }
                break;
            case 13:
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                break;
            case 16: // Pause
                
                // Pause is sent only while the service plays this playlist's shown track.
                // Otherwise the selection is consumed and does nothing.
                if (isPlayingCurrent())
                {
                    pause();
                }
                return true;
            case 17:
                if (isPlaylistActive())
                {
                    intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.STOP", null,
                                               getApplicationContext(), AudioService.class);
                    
                    startService(intent);
                    return true;
                }
                break;
            case 18:
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null))
                    {
                        AudioItem item2 = playlist.getCurrentItem();
                        if (item2 != null)
                            audioCacheService.setProgress(
                                    item2.uri, 0);
                    }
                    
                    if ((getSeekBar() != null) &&
                            isPlayingCurrent())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (audioCacheService != null)
                {
                    audioCacheService.deleteFile(getCurrentFile());
                }
                else
                {
                    intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE", null,
                                               getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI",
                                           getCurrentFile());
                    
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        
        return true;
    }
    
    /**
     * The bind flags are separate from the service references. A requested bind counts for
     * unbinding in onStop even before the connection arrives, and onStop resets all four together.
     */
    private boolean audioServiceConnected = false;
    private boolean audioBindRequested = false;
    
    private boolean audioCacheBindRequested = false;
    private boolean audioCacheBound = false;
    
    /**
     * Null until the connection callbacks run, and again after onStop or a disconnect. Nearly
     * every method checks these before using them.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    
    /**
     * The shown item's uri is the key for cache lookups and broadcast filtering. Without a
     * playlist or item it returns an empty string, which the receivers' length checks never match.
     */
    private String getCurrentFile()
    {
        String fromUri = "";
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                fromUri = item.uri;
        }
        
        return fromUri;
    }
    
    /**
     * Looks the view up only while the field is null, so after onStop clears it the first call
     * finds it again.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            //noinspection ConstantConditions
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        
        return seekBar;
    }
    
    /**
     * Null and empty names never match, so broadcasts without a FILE extra are ignored.
     */
    private boolean isCurrentFile(String file)
    {
        return ((file != null) && (file.length() > 0) && file.equals(getCurrentFile()));
    }
    
    /**
     * The cache entry is marked PAUSED before the PAUSE intent goes out, so the label is right
     * even before the service broadcasts its state change. Nothing happens unless the service
     * holds this playlist and is on the shown track.
     */
    private void pause()
    {
        if ((audioService != null) &&
                (playlist != null))
        {
            boolean isPlayerForThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                                        (audioService.currentTrackIndex == trackIndex));
            if (isPlayerForThisPlaylist)
            {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
                }
                Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PAUSE", null,
                                                  getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }
}
