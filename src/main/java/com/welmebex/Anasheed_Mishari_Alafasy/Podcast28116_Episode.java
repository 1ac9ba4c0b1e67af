/*
 * Shows one episode of a podcast playlist, with play and pause buttons, a seek bar, time labels, a
 * status line and menus to download, cancel, delete, share or rewind it. onStart loads the
 * playlist from Podcast28116_PlaylistManager and the track chosen by the saved index or the
 * TRACK_INDEX extra. It then binds AudioService for playback and AudioCacheService for downloads
 * and stored positions, and registers three local broadcast receivers; onStop saves the cache and
 * undoes all of this. trackIndex names the shown item, and the playlist field may be swapped for
 * the service's own instance so both see the same current index. Service callbacks and broadcasts
 * feed loadTrack, updateSeekBar, refreshPlaybackState and updateMenuItems, which redraw the screen
 * from the service and cache state.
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

public class Podcast28116_Episode extends AndromoActivity {
/**
 * Item ids for the long-press menu; onCreateContextMenu adds them through addMenuItemIfAbsent and
 * onContextItemSelected switches on them, so each must stay distinct from the others.
 */
private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
private static final int CONTEXT_MENU_DOWNLOAD = 12;
private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
private static final int CONTEXT_MENU_STREAM = 14;
private static final int CONTEXT_MENU_PLAY = 15;
private static final int CONTEXT_MENU_PAUSE = 16;
private static final int CONTEXT_MENU_STOP = 17;
private static final int CONTEXT_MENU_REWIND = 18;
private static final int CONTEXT_MENU_DELETE = 19;

/**
 * Stays -1 until onCreate looks it up; in the shown code it only feeds a name lookup at the end of
 * loadTrack.
 */
int resourceId = -1;
/**
 * Can be replaced by the playlist instance held by AudioService when isSamePlaylist matches, so
 * getCurrentIndex then reflects what the service is doing.
 */
private Playlist playlist;
/**
 * -1 means no episode is shown; only loadTrack sets it, and only for an index whose item exists.
 * It is the one value put into the saved instance state.
 */
private int trackIndex = -1;
private boolean shareEnabled = false;
/**
 * Static and shared by all instances; it gates the download entries in the long-press menu and the
 * download, cancel and delete options in onPrepareOptionsMenu.
 */
private static boolean downloadEnabled;
private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
/**
 * Mode used by the play button and the Play menu entry; onStart rereads it from PodcastPreferences
 * each time.
 */
private PlayerType playbackMode = PlayerType.STREAM;
private SeekBar seekBar;
private TextView statusView;
private TextView timeCurrentView;
private TextView timeTotalView;
private ImageButton playButton;
private ImageButton pauseButton;
private View buttonsView;
private FileDownloaderReceiver fileDownloaderReceiver;
private AudioServiceReceiver audioServiceReceiver;
/**
 * bindRequested is set before bindService returns, so a second onStart before the connection
 * arrives does not bind again; onStop unbinds when either this or serviceConnected is set.
 */
private boolean bindRequested;
private boolean cacheBound;
/**
 * Same role as bindRequested, for the cache service connection.
 */
private boolean cacheBindRequested;
private AudioService audioService;
private AudioCacheService audioCacheService;
/**
 * Posts the delayed status refresh after a delete broadcast; it runs on the thread that created
 * the activity.
 */
private final Handler handler = new Handler();
private int tintColor = 0xDFFFFFFF;
private int toolbarColor;
/**
 * Toggled by the blinker on each tick to make the current-time label flash.
 */
private boolean labelVisible;
private LocalBroadcastManager broadcastManager;
private PlayClickListener playClickListener = new PlayClickListener();
private PauseClickListener pauseClickListener = new PauseClickListener();
private MenuItem gotoTrackItem;
private MenuItem downloadItem;
private MenuItem cancelDownloadItem;
private MenuItem deleteItem;
private ProgressBar downloadProgress;
/**
 * Becomes true only when onServiceConnected gets a non-null service from the binder's reference.
 */
private boolean serviceConnected;
private AudioCacheServiceReceiver audioCacheReceiver;

private ServiceConnection audioServiceConnection = new ServiceConnection() {

@Override
public void onServiceConnected(ComponentName className,
IBinder service) {
// The binder carries a reference to the service; if get() returns null the connection is ignored
// and serviceConnected stays false.
ServiceBinder binder = (ServiceBinder) service;

audioService = (AudioService) binder.serviceReference.get();
if (audioService == null) {

return;
}

serviceConnected = true;

// Position and duration can now be read from the service, so the bar is redrawn before the
// playlists are reconciled.
updateSeekBar();

// With a playlist of our own there are three cases: an empty service receives ours, a matching
// playlist is replaced by the service's instance so current index and state are shared, and a
// different playlist is pushed only while the service is not Preparing, Playing or Paused, so
// active playback elsewhere is not cut off.
if (playlist != null) {
Playlist svcPlaylist = audioService.getPlaylist();
if (svcPlaylist == null || svcPlaylist.size() == 0) {
// Autoload our playlist into the empty service
audioService.setPlaylist(playlist);
// The value 2 is the same player type sent as the PLAYER_TYPE extra and tested by
// AudioServiceReceiver and by the adoption check below.
audioService.playerType = 2;
}
else {
if (playlist.isSamePlaylist(svcPlaylist)) {
playlist = svcPlaylist;
}
else if (svcPlaylist.playbackState != PlaybackState.Preparing &&
svcPlaylist.playbackState != PlaybackState.Playing &&
svcPlaylist.playbackState != PlaybackState.Paused) {
// Load our playlist into the service
audioService.setPlaylist(playlist);
audioService.playerType = 2;
}
}

// Forces onPrepareOptionsMenu to run again, so the go-to-track item is recomputed now that the
// service is known.
supportInvalidateOptionsMenu();

// When the service sits paused on the shown track, stopTicker starts the blinker so the time label
// flashes as in the Paused broadcast case.
if (audioService != null) {
// If the service is paused on our track, show the paused state.
if (playlist.getCurrentIndex() == trackIndex &&
audioService.state == PlaybackState.Paused) {
AudioItem item = playlist.getCurrentItem();
if (item != null && item.isSameAs(audioService.getCurrentItem())) {
stopTicker();
}
}
}
}
else {
// Adopt the service's playlist if it belongs to this activity.

Playlist svcPlaylist = audioService.getPlaylist();
// With no playlist yet, the service's playlist is adopted only if it is non-empty, was loaded with
// player type 2, and names this class, either by the full class name or by a name containing the
// stored simple name.
if (svcPlaylist != null &&
svcPlaylist.size() > 0 &&
audioService.getPlayerType() == 2) {
String currClassName = Podcast28116_Episode.this.getClass().getName();
if (currClassName.equals(svcPlaylist.activityClassName) ||
currClassName.contains(svcPlaylist.activitySimpleName)) {
playlist = svcPlaylist;
// Shows whatever track the service is on, since no own index was chosen.
loadTrack(playlist.getCurrentIndex());
}
}

}

}

@Override
public void onServiceDisconnected(ComponentName arg0) {
// bindRequested is left set, so onStart does not bind again and onStop still calls unbindService
// for this connection.
serviceConnected = false;
audioService = null;
}

};

private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

@Override
public void onServiceConnected(ComponentName className,
IBinder service) {
ServiceBinder serviceBinder = (ServiceBinder) service;
audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
// Marked bound even when the reference yields null; the null check below then skips all cache
// work.
cacheBound = true;
if (audioCacheService != null) {
// Selects the shared cache file and merges this podcast's own file into it; onStart repeats these
// two calls when the service is already bound.
audioCacheService.setCurrentFile("audio_cache.dat");
audioCacheService.loadAndMerge("Podcast28116_cache.dat");
if (playlist != null) {
AudioItem item = playlist.getItem(trackIndex);
if (item != null) {
updateCacheStatus(item.uri);
// When the service is on this same track its live position wins, so the stored position is
// restored only for a track the service is not playing.
boolean forCurrentItem = audioService != null &&
playlist.isSamePlaylist(audioService.getPlaylist()) &&
(audioService.currentTrackIndex == trackIndex);
if (!forCurrentItem) {
restoreSavedProgress(item.uri);
}
}
// Download, cancel and delete visibility depend on cache state, which was unknown until now.
updateMenuItems();
}
}
}

@Override
public void onServiceDisconnected(ComponentName arg0) {
cacheBound = false;
audioCacheService = null;
}

};

/**
 * Runs on each blink tick; stopTicker starts it while paused and startTicker stops it and leaves
 * the label visible.
 */
private BlinkTimer blinker = new BlinkTimer(new Runnable() {
@Override
public void run() {
if (timeCurrentView != null) {
timeCurrentView.setVisibility(
labelVisible ?
View.VISIBLE :
View.INVISIBLE);
// Flipped after use, so successive ticks alternate between shown and hidden.
labelVisible = !labelVisible;
}
}

});

/**
 * Polls the service once per second while it plays: it moves the bar only when the service is on
 * this playlist and track, but re-posts itself whenever the service is playing, even another
 * track.
 */
private Runnable progressUpdater = new Runnable() {
@Override
public void run() {

if (seekBar != null &&
audioService != null &&
(audioService.isPlaying() ||
audioService.isPaused())) {

boolean forCurrentItem = false;

if (playlist != null &&
playlist.isSamePlaylist(audioService.getPlaylist()) &&
audioService.currentTrackIndex == trackIndex) {
forCurrentItem = true;
}

if (forCurrentItem) {
int pos = audioService.getPosition();
// A zero or negative position shows the start, 0:00.
if (pos > 0) {
seekBar.setProgress(pos);
setCurrentTimeText(TimeFormatter.formatMillis(pos));
}
else {
seekBar.setProgress(0);
setCurrentTimeText("0:00");
}
}

if (audioService.isPlaying()) {
// When playback is paused or stopped the chain ends; updateSeekBar posts it again when playing
// resumes.
seekBar.postDelayed(this, 1000L);
}
}
}

};

@Override
public void onSaveInstanceState(Bundle outState) {
super.onSaveInstanceState(outState);

// Only the index is saved; the playlist itself is fetched again from the playlist manager in
// onStart.
outState.putInt("Track", trackIndex);
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
// The saved index is read in onCreate from the same Bundle, not here.
super.onRestoreInstanceState(savedInstanceState);
}

@Override
protected boolean getHandleCustomWindowColor() {
return false;
}

@Override
protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
// A background of -1 means no swatch color, so the player controls and header keep their colors
// and only the text tint is updated.
if (backgroundColor != -1) {

toolbarColor = backgroundColor;

LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
if (playerControls != null) {
playerControls.setBackgroundColor(toolbarColor);
}

LinearLayout infoHeader = (LinearLayout) findViewById(R.id.episode_header);
if (infoHeader != null) {
infoHeader.setBackgroundColor(toolbarColor);
}
}

// Passing -1 here makes applyColorTint fall back to the toolbar theme's text color.
applyColorTint(textColor);
}

@Override
protected void setContentView() {
setContentView(R.layout.audio_episode_main);
}

@Override
protected String getActivityTypeForAnalytics() {
return "Podcast Episode";
}

@Override
protected String getActivityTitleForAnalytics() {
return getString(R.string.Podcast28116_activity_title);
}

@Override
public void onDelayedAdLoad() {

super.onDelayedAdLoad();

// The banner goes into the same container as in onCreate.
AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
}

@Override
protected boolean isParentReachable() {
return parentChecker.isReachable(this, "material");
}

@Override
protected boolean isDetailActivity() {
return true;
}

@Override
protected boolean isToolbarEnabled() {
return true;
}

@Override
public void onCreate(Bundle savedInstanceState) {

super.onCreate(savedInstanceState);

broadcastManager = LocalBroadcastManager.getInstance(this);

setToolbarTitle(R.string.Podcast28116_activity_title);

// Replace default audio controls with ours
ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
// The music_controls stub is swapped for episode_controls; with NO_ID the inflated root keeps the
// id from that layout, which onToolbarSwatchReady later looks up as music_controls.
if (stub != null) {
stub.setLayoutResource(R.layout.episode_controls);
stub.setInflatedId(View.NO_ID);
View embeddedLayout = stub.inflate();
if (embeddedLayout == null) {
stub.setVisibility(View.GONE);
}
}

// Buttons are registered for the long-press menu built in onCreateContextMenu; buttonsView gets
// its click listener later from setPlayPauseVisibility.
if (playButton == null) {
playButton = (ImageButton) findViewById(R.id.play);
}
if (playButton != null) {
playButton.setOnClickListener(playClickListener);
registerForContextMenu(playButton);
}

if (pauseButton == null) {
pauseButton = (ImageButton) findViewById(R.id.pause);
}
if (pauseButton != null) {
pauseButton.setOnClickListener(pauseClickListener);
registerForContextMenu(pauseButton);
}

if (buttonsView == null) {
buttonsView = findViewById(R.id.buttons);
}
if (buttonsView != null) {
registerForContextMenu(buttonsView);
}

// The lookup runs once per instance; the name string is resolved to an id through ResourceLookup.
if (this.resourceId == -1) {
this.resourceId = ResourceLookup.getId(this, "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28116");
}

if (savedInstanceState != null) {
// The restored index is kept so onStart can load that track instead of the intent's TRACK_INDEX.
trackIndex = savedInstanceState.getInt("Track");
if (playlist != null &&
trackIndex != -1) {
loadTrack(trackIndex);
}
}

if (playlist != null &&
trackIndex == -1) {
Intent intent = getIntent();
if (intent != null) {
int track = intent.getIntExtra("TRACK_INDEX", -1);
playlist = Podcast28116_PlaylistManager.getCurrentPlaylist();
loadTrack(track);
}
}

AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

// Hardware volume keys adjust the music stream while this screen is in front.
setVolumeControlStream(AudioManager.STREAM_MUSIC);

// -1 asks applyColorTint to read the text color from the toolbar theme.
applyColorTint(-1);

}

/**
 * Tints both button icons with SRC_IN, so each keeps its shape and takes the tint color, and
 * colors five text labels; views missing from the layout are skipped.
 */
private void applyColorTint(int newTextColor) {

// -1 means: take the text color from the toolbar theme
if (newTextColor == -1) {
int toolbarTextId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
// A theme attribute that does not resolve gives 0, and tintColor then keeps its previous value.
if (toolbarTextId != 0) {
tintColor = ThemeUtils.getTextColor(this, toolbarTextId);
}
}
else {
tintColor = newTextColor;
}

ImageView playView = (ImageView) findViewById(R.id.play);
if (playView != null) {
playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
}

ImageView pauseView = (ImageView) findViewById(R.id.pause);
if (pauseView != null) {
pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
}

TextView currView = (TextView) findViewById(R.id.time_current);
if (currView != null) {
currView.setTextColor(tintColor);
}

// This local shadows the statusView field, so the field is not filled here.
TextView statusView = (TextView) findViewById(R.id.status_text);
if (statusView != null) {
statusView.setTextColor(tintColor);
}

TextView totalView = (TextView) findViewById(R.id.time_total);
if (totalView != null) {
totalView.setTextColor(tintColor);
}

TextView trackView = (TextView) findViewById(R.id.track_text);
if (trackView != null) {
trackView.setTextColor(tintColor);
}

TextView descriptionView = (TextView) findViewById(R.id.date_text);
if (descriptionView != null) {
descriptionView.setTextColor(tintColor);
}
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
// The inflated items are kept in fields so updateMenuItems, updateGotoMenuItem and
// onPrepareOptionsMenu can change their visibility later.
MenuInflater menuInflater = getMenuInflater();
menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

gotoTrackItem = menu.findItem(R.id.goto_current_track);
downloadItem = menu.findItem(R.id.download);
cancelDownloadItem = menu.findItem(R.id.cancel_download);
deleteItem = menu.findItem(R.id.delete);

// Share is shown as a toolbar icon when enabled and removed from the menu otherwise.
if (shareEnabled) {
MenuItem shareItems = menu.findItem(R.id.share);
if (shareItems != null) {
shareItems.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
if (shareItems != null) {
shareItems.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
shareItems.setIcon(R.drawable.ic_share_black_24dp);
}
}
}
else {
menu.removeItem(R.id.share);
}
// Three-argument overload from AndromoActivity, given the same inflater and menu.
return super.onCreateOptionsMenu(menuInflater, menu, true);
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {

switch (item.getItemId()) {
case R.id.delete:

// With a bound cache service the call is direct; otherwise an action intent with the URL in
// FROM_URI is sent, so the request works before the binding completes.
if (audioCacheService != null) {
audioCacheService.deleteFile(getCurrentFileUrl());
}
else {
Intent cacheIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE",
null,
getApplicationContext(),
AudioCacheService.class);
cacheIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentFileUrl());
startService(cacheIntent);
}

return true;

case R.id.download:

// A false AUTOPLAY means the file is only downloaded, not played when done.
if (audioCacheService != null) {
audioCacheService.downloadFile(getCurrentFileUrl(), false);
}
else {
Intent cacheIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD",
null,
getApplicationContext(),
AudioCacheService.class);
cacheIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentFileUrl());
cacheIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
startService(cacheIntent);
}

return true;

case R.id.goto_current_track:
// Jumps the view to the playlist's current index; -1 means nothing is current and a toast is shown
// instead.
if (playlist != null) {
int currentTrack = playlist.getCurrentIndex();
if (currentTrack != -1) {
loadTrack(currentTrack);
}
else {
Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
}
}
else {
Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
}
return true;

case R.id.preferences:

Intent intent = new Intent(this, PodcastPreferences.class);
startActivity(intent);

return true;

case R.id.stop:

// Stop is sent only when the service holds this playlist, so playback started from another
// playlist is left running.
if (isPlaylistBound()) {
Intent serviceIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.STOP",
null,
getApplicationContext(),
AudioService.class);
startService(serviceIntent);
}

return true;

case R.id.rewind:
if (isPlaylistBound()) {
// Rewinds the service, zeroes the stored position of the playlist's current item, which may differ
// from the shown track, and resets the bar only if the service is on the shown track.
audioService.seekTo(0);

if (audioCacheService != null) {
if (playlist != null) {
AudioItem currentItem = playlist.getCurrentItem();
if (currentItem != null) {
audioCacheService.setProgress(currentItem.uri, 0);
}
}
}

if (getSeekBar() != null) {
if (isPlayingCurrentTrack()) {
seekBar.setProgress(0);
setCurrentTimeText("0:00");
}
}
}

return true;

case R.id.cancel_download:

if (audioCacheService != null) {
audioCacheService.cancelDownload(getCurrentFileUrl());
}

return true;

case R.id.share:

// Without a playlist the share text is just the activity title.
String nowPlaying = getTitle().toString();

if (playlist != null) {
// The text becomes title, an optional parenthesised part, then the URL; with artist A, album B and
// no date it reads "T (A, B) url", with only a date "T (date) url", and a date DateParser cannot
// read is left out.
nowPlaying = "";
AudioItem audioItem = playlist.getItem(trackIndex);
if (audioItem != null) {
nowPlaying = audioItem.title;
String artist = audioItem.artist;
String album = audioItem.album;
String releaseDate = audioItem.date;

boolean hasArtist = artist != null && artist.length() > 0;
boolean hasAlbum = album != null && album.length() > 0;
boolean hasReleaseDate = releaseDate != null && releaseDate.length() > 0;

if (hasArtist || hasAlbum || hasReleaseDate) {
nowPlaying += " (";
if (hasArtist) {
nowPlaying += artist;
if (hasAlbum) {
nowPlaying += ", " + album;
}
if (hasReleaseDate) {
Date releaseDateObj = DateParser.parse(releaseDate);
if (releaseDateObj != null) {
nowPlaying += ", " + DateUtils.formatDateTime(this,
releaseDateObj.getTime(),
DateUtils.FORMAT_SHOW_DATE |
DateUtils.FORMAT_ABBREV_ALL);
}
}
}
else if (hasAlbum) {
nowPlaying += album;
if (hasReleaseDate) {
Date releaseDateObj = DateParser.parse(releaseDate);
if (releaseDateObj != null) {
nowPlaying += ", " + DateUtils.formatDateTime(this,
releaseDateObj.getTime(),
DateUtils.FORMAT_SHOW_DATE |
DateUtils.FORMAT_ABBREV_ALL);
}
}
}
else if (hasReleaseDate) {
Date releaseDateObj = DateParser.parse(releaseDate);
if (releaseDateObj != null) {
nowPlaying += DateUtils.formatDateTime(this,
releaseDateObj.getTime(),
DateUtils.FORMAT_SHOW_DATE |
DateUtils.FORMAT_ABBREV_ALL);
}
}
nowPlaying += ")";
}

nowPlaying += " ";
nowPlaying += audioItem.uri;
}
}

Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
shareIntent.setType("text/plain");
// The assembled line is inserted into the listening_to format string and sent as plain text.
shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, nowPlaying));
startActivity(shareIntent);

return true;

}

return super.onOptionsItemSelected(item);
}

@Override
public void onDestroy() {

super.onDestroy();
}

@Override
public void onStart() {

super.onStart();

// The playlist comes from the manager only if none is held, so a playlist adopted from the service
// is kept.
if (playlist == null) {
playlist = Podcast28116_PlaylistManager.getCurrentPlaylist();
}

if (playlist != null) {
// A saved or earlier index takes priority over the intent's TRACK_INDEX; both are loaded before
// binding, so onServiceConnected already sees the playlist and index.
int track = trackIndex;
if (track != -1) {
loadTrack(track);
}
else {
Intent intent = getIntent();
if (intent != null) {
track = intent.getIntExtra("TRACK_INDEX", -1);
if (track != -1) {
loadTrack(track);
}
}
}
}

// Reread on every start so a changed preference applies when the screen returns.
playbackMode = PodcastPreferences.getDefaultPlayMode(this);

if (!serviceConnected &&
!bindRequested) {
bindRequested = true;

// The START action and player type ride on the bind intent; BIND_AUTO_CREATE creates the service
// if it is not running.
Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.START",
null,
getApplicationContext(),
AudioService.class);
intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
}

if (!cacheBound &&
!cacheBindRequested) {
cacheBindRequested = true;
Intent cacheIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.START",
null,
getApplicationContext(),
AudioCacheService.class);

// Started as well as bound, so by the Android service rules the cache service keeps running after
// onStop unbinds it.
startService(cacheIntent);
bindService(cacheIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
}
else if (cacheBound) {
if (audioCacheService != null) {
audioCacheService.setCurrentFile("audio_cache.dat");
audioCacheService.loadAndMerge("Podcast28116_cache.dat");
}
}

// Each receiver is registered when its field is null and unregistered and nulled in onStop, so a
// start and stop pair registers each one once.
if (audioServiceReceiver == null) {

IntentFilter intentFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED");
intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED");
intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED");
intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR");
intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

audioServiceReceiver = new AudioServiceReceiver();
if (audioServiceReceiver != null) {
broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
}
}

if (fileDownloaderReceiver == null) {

IntentFilter intentFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.DOWNLOADED");
intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.PROGRESS");
intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.CANCELLED");
intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.ERROR");
intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

fileDownloaderReceiver = new FileDownloaderReceiver();
if (fileDownloaderReceiver != null) {
broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
}
}

if (audioCacheReceiver == null) {

IntentFilter intentFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED");
intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED");
intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADING");
intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE");
intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED");
intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED");
intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR");
intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

audioCacheReceiver = new AudioCacheServiceReceiver();
if (audioCacheReceiver != null) {
broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
}
}

// Draws the bar from the service or the stored position; with no service yet it leaves the bar
// unchanged until onServiceConnected calls it.
updateSeekBar();

}

@Override
public void onNewIntent(Intent intent) {
if (intent != null) {
// Stored so a later onStart reads TRACK_INDEX from this intent rather than the old one.
setIntent(intent);
// The manager's playlist replaces ours only when it has one, and a track is loaded only for an
// index other than -1.
Playlist playlist = Podcast28116_PlaylistManager.getCurrentPlaylist();
if (playlist != null) {
this.playlist = playlist;
}

int track = intent.getIntExtra("TRACK_INDEX", -1);
if (track != -1) {
loadTrack(track);
}
}
}

@Override
public void onResume() {

super.onResume();

}

@Override
public void onPause() {

super.onPause();

}

@Override
public void onStop() {

super.onStop();

// Called first, while audioCacheService is still set, because the unbinding below nulls it.
AudioCacheService.startSaveCache(this, audioCacheService);

// startTicker stops the blinker and leaves the time label visible while the screen is hidden.
startTicker();

// unbindService is called even if the connection never arrived, since bindService was already
// called with this connection.
if (serviceConnected || bindRequested) {
unbindService(audioServiceConnection);
serviceConnected = false;
bindRequested = false;
audioService = null;
}
if (cacheBound || cacheBindRequested) {
unbindService(audioCacheServiceConnection);
cacheBound = false;
cacheBindRequested = false;
audioCacheService = null;
}
if (audioServiceReceiver != null) {
broadcastManager.unregisterReceiver(audioServiceReceiver);
audioServiceReceiver = null;
}
if (fileDownloaderReceiver != null) {
broadcastManager.unregisterReceiver(fileDownloaderReceiver);
fileDownloaderReceiver = null;
}
if (audioCacheReceiver != null) {
broadcastManager.unregisterReceiver(audioCacheReceiver);
audioCacheReceiver = null;
}

// Dropping the cached views makes the next start look them up again.
statusView = null;
seekBar = null;
}

private void loadTrack(int track) {

if (playlist != null) {

// An index with no item changes nothing, and trackIndex keeps its old value.
AudioItem item = playlist.getItem(track);
if (item != null) {

trackIndex = track;

String title = item.title;
String date = "";
if (item.date != null &&
item.date.length() > 0) {
Date dateObj = DateParser.parse(item.date);
Date nowObj = new Date();
if (dateObj != null) {
// A parsed date becomes a relative span to now with minute precision and abbreviated words; an
// unparsable date is shown as the raw string.
CharSequence cs = DateUtils.getRelativeTimeSpanString(dateObj.getTime(),
nowObj.getTime(),
DateUtils.MINUTE_IN_MILLIS,
DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
date = cs.toString();
}
else {
date = item.date;
}
}

TextView titleView = (TextView) findViewById(R.id.title_text);
if (titleView != null) {
titleView.setText(title);
}

TextView trackView = (TextView) findViewById(R.id.track_text);
if (trackView != null) {
if (trackIndex != -1 &&
playlist != null) {
// The display is 1-based: trackIndex 0 in a playlist of 10 gives the arguments 1 and 10.
String trackOfTotal = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
if (trackView != null) {
trackView.setText(trackOfTotal);
trackView.setVisibility(View.VISIBLE);
}
}
else {
trackView.setVisibility(View.GONE);
}
}

TextView dateView = (TextView) findViewById(R.id.date_text);
if (date != null &&
date.length() > 0) {
if (dateView != null) {
dateView.setText(date);
dateView.setVisibility(View.VISIBLE);
}
}
else if (dateView != null) {
dateView.setVisibility(View.GONE);
}

TextView descriptionView = (TextView) findViewById(R.id.description_text);
if (descriptionView != null) {
String description = item.description;
// A null description shows the no_description text instead.
if (description == null) {
description = getString(R.string.no_description);
}
descriptionView.setText(description);
}

TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
View divider = findViewById(R.id.artist_line);
TextView artistView = (TextView) findViewById(R.id.artist_text);
String artist = "";
if (artist.length() > 0) {
if (artistHeading != null) {
artistHeading.setVisibility(View.VISIBLE);
}
if (divider != null) {
divider.setVisibility(View.VISIBLE);
}
if (artistView != null) {
artistView.setText(artist);
artistView.setVisibility(View.VISIBLE);
}
}
else {
if (artistHeading != null) {
artistHeading.setVisibility(View.GONE);
}
if (divider != null) {
divider.setVisibility(View.GONE);
}
if (artistView != null) {
artistView.setVisibility(View.GONE);
}
}

// The status line is set first; the download bar is hidden unless this file is still downloading,
// so an active download keeps its progress bar.
updateCacheStatus(item.uri);
CacheState state = getCacheStatus(item.uri);
if (state != CacheState.DOWNLOADING) {
hideDownloadProgress();
}
// The stored position is shown before the service state is checked; refreshPlaybackState may then
// overwrite it.
restoreSavedProgress(item.uri);

// item.duration is in seconds and the bar works in milliseconds, so 95 gives a maximum of 95000.
if (item.duration > 0) {
setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
if (getSeekBar() != null) {
seekBar.setMax(item.duration * 1000);
}
}

// Menu visibility and play state are recomputed last, once the new trackIndex and cache status are
// in place.
updateGotoMenuItem();
updateMenuItems();
refreshPlaybackState();

getActivityTitleForAnalytics();

String analyticsTitle = "Podcast (" + ResourceLookup.getName(this, resourceId) + ")";
}
}
}

/**
 * Only a stored position above zero is applied, in milliseconds; zero leaves the bar as it was.
 */
private void restoreSavedProgress(String fileUrl) {
if (audioCacheService != null) {
int seek = audioCacheService.getProgress(fileUrl);
if (seek > 0) {
if (getSeekBar() != null) {
seekBar.setProgress(seek);
setCurrentTimeText(TimeFormatter.formatMillis(seek));
}
}
}
}

/**
 * Finds the bar on first use and caches it until onStop clears the field.
 */
private SeekBar getSeekBar() {
if (seekBar == null) {
seekBar = (SeekBar) findViewById(R.id.seekbar);
}
return seekBar;
}

private void resetProgress() {
if (seekBar == null) {
seekBar = (SeekBar) findViewById(R.id.seekbar);
}
if (seekBar != null) {
seekBar.setProgress(0);
}
setCurrentTimeText("0:00");
}

/**
 * Returns 0 when there is no bar; startPlayback sends this value as SEEK_TO.
 */
private int getSeekProgress() {
int result = 0;

if (getSeekBar() != null) {
result = seekBar.getProgress();
}

return result;
}

private void updateSeekBar() {

// Always looks the bar up again, so it works after onStop has cleared the field.
seekBar = (SeekBar) findViewById(R.id.seekbar);

if (seekBar != null &&
audioService != null) {

boolean forCurrentItem = false;

if (playlist != null &&
playlist.isSamePlaylist(audioService.getPlaylist()) &&
audioService.currentTrackIndex == trackIndex) {
forCurrentItem = true;
}

// Only a prepared service on this playlist and track supplies duration and live position;
// otherwise the stored position of the shown item is used and the maximum is left as loadTrack set
// it.
if (audioService.isPrepared() &&
forCurrentItem) {

seekBar.setMax(audioService.getDuration());

int pos = audioService.getPosition();
if (pos > 0) {
seekBar.setProgress(pos);
setCurrentTimeText(TimeFormatter.formatMillis(pos));
}
else {
seekBar.setProgress(0);
setCurrentTimeText("0:00");
}

int total = audioService.getDuration();
setTotalTimeText(total > 0 ? TimeFormatter.formatMillis(total) : "0:00");

if (audioService.isPlaying()) {
// Restarts the once-per-second progressUpdater chain.
seekBar.postDelayed(progressUpdater, 1000L);
}
}
else {
AudioItem item = null;
if (playlist != null) {
item = playlist.getItem(trackIndex);
}
if (audioCacheService != null &&
item != null) {

int seek = audioCacheService.getProgress(item.uri);
if (seek > 0) {
seekBar.setProgress(seek);
setCurrentTimeText(TimeFormatter.formatMillis(seek));
}
else {
seekBar.setProgress(0);
setCurrentTimeText("0:00");
}
}
else {
// Without the cache service or an item only the bar is zeroed; the time text is left unchanged.
seekBar.setProgress(0);
}
}

// Installed on every call, replacing the previous listener.
seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

@Override
public void onStartTrackingTouch(SeekBar seekBar) {
}

@Override
public void onStopTrackingTouch(SeekBar seekBar) {
}

@Override
public void onProgressChanged(SeekBar seekBar,
int progress,
boolean fromUser) {

// Only drags by the user act; updates from setProgress arrive with fromUser false and are ignored.
if (fromUser &&
audioService != null) {

boolean forCurrentItem = false;

if (playlist != null &&
playlist.isSamePlaylist(audioService.getPlaylist()) &&
audioService.currentTrackIndex == trackIndex) {
forCurrentItem = true;
}

// The service is sought only when it is on this track, but the time text and stored position
// change in every case, so a position picked while another track plays is saved and later sent as
// SEEK_TO.
if (forCurrentItem) {
audioService.seekTo(progress);
}

setCurrentTimeText(TimeFormatter.formatMillis(progress));

if (audioCacheService != null) {
audioCacheService.setProgress(getCurrentFileUrl(), progress);
}
}

}

});

// Pause shows only while the service is playing this same track.
setPlayPauseVisibility(audioService.isPlaying() &&
forCurrentItem);
}
}

private void updateGotoMenuItem() {

if (gotoTrackItem != null) {

boolean currentVisible = gotoTrackItem.isVisible();

// Shown when a service holds this playlist and its current index differs from the shown track; the
// menu is invalidated only on a change.
boolean goRequestVisible = audioService != null &&
trackIndex != -1 &&
isPlaylistBound() &&
!isCurrentTrack();

if (currentVisible != goRequestVisible) {
gotoTrackItem.setVisible(goRequestVisible);
supportInvalidateOptionsMenu();
}
}
}

private void updateCacheStatus(String url) {
if (audioCacheService != null) {
CacheState cacheState = audioCacheService.getStatus(url);
setStatusState(cacheState);
}
}

/**
 * True when the service holds this playlist and is on the shown index, whether playing, paused or
 * stopped.
 */
private boolean isPlayingCurrentTrack() {
boolean result = false;

if (audioService != null &&
playlist != null &&
playlist.isSamePlaylist(audioService.getPlaylist()) &&
audioService.currentTrackIndex == trackIndex) {
result = true;
}

return result;
}

private boolean isPlaylistBound() {
boolean result = false;

if (audioService != null &&
playlist != null &&
playlist.isSamePlaylist(audioService.getPlaylist())) {
result = true;
}

return result;
}

private CacheState getCacheStatus(String fileUrl) {
// NONE is returned while the cache service is not bound.
CacheState result = CacheState.NONE;

if (audioCacheService != null) {
result = audioCacheService.getStatus(fileUrl);
}

return result;
}

private boolean isCurrentFile(String fileUrl) {
boolean result = false;
// A null or empty name is not a match, so the empty URL returned when no item is shown never
// matches.
if (fileUrl != null &&
fileUrl.length() > 0) {
result = fileUrl.equals(getCurrentFileUrl());
}

return result;
}

private void setStatusText(String status) {
if (statusView == null) {
statusView = (TextView) findViewById(R.id.status_text);
}
if (statusView != null) {
statusView.setText(status);
}
}

private void setStatusState(CacheState state) {

if (statusView == null) {
statusView = (TextView) findViewById(R.id.status_text);
}
if (statusView != null) {
// STOPPED and READY clear the status line; every other state shows its own label.
if (state == CacheState.STOPPED ||
state == CacheState.READY) {
statusView.setText("");
}
else {
String statusString = state.getLabel(this);
statusView.setText(statusString);
}
}

}

private void setCurrentTimeText(String timeText) {

if (timeCurrentView == null) {
timeCurrentView = (TextView) findViewById(R.id.time_current);
}
if (timeCurrentView != null) {
timeCurrentView.setText(timeText);
}
}

private void setTotalTimeText(String timeText) {

if (timeTotalView == null) {
timeTotalView = (TextView) findViewById(R.id.time_total);
}
if (timeTotalView != null) {
timeTotalView.setText(timeText);
}
}

/**
 * Swaps which button is visible and points the container's click at pause while playing and at
 * play otherwise.
 */
private void setPlayPauseVisibility(boolean isPlaying) {
if (playButton == null) {
playButton = (ImageButton) findViewById(R.id.play);
}
if (pauseButton == null) {
pauseButton = (ImageButton) findViewById(R.id.pause);
}
if (buttonsView == null) {
buttonsView = findViewById(R.id.buttons);
}
if (buttonsView != null) {
buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
}

if (playButton != null) {
playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
}
if (pauseButton != null) {
pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
}
}

private boolean isCurrentTrack() {
// Compares the playlist's own current index with the shown one, without asking the service.
return playlist != null && playlist.getCurrentIndex() == trackIndex;
}

private void updateMenuItems() {

boolean menuChanged = false;

// The download item needs a remote, uncached file that isDownloadable accepts; cancel needs a
// download in progress; delete needs a remote file already cached. The menu is invalidated only
// when a visibility actually changed.
if (audioCacheService != null &&
playlist != null) {
String currentFile = getCurrentFileUrl();
AudioItem item = playlist.getItem(trackIndex);
boolean displayItem = false;
if (item != null &&
item.isRemote() &&
!audioCacheService.isCached(currentFile)) {
displayItem = true;

}

if (downloadItem != null) {
boolean currentVisible = downloadItem.isVisible();
boolean downloadRequestVisible = displayItem &&
isDownloadable(currentFile);
if (currentVisible != downloadRequestVisible) {
downloadItem.setVisible(downloadRequestVisible);
menuChanged = true;
}
}
if (cancelDownloadItem != null) {
boolean currentVisible = cancelDownloadItem.isVisible();
boolean cancelDownloadRequestVisible = displayItem &&
isDownloading(currentFile);
if (currentVisible != cancelDownloadRequestVisible) {
cancelDownloadItem.setVisible(cancelDownloadRequestVisible);
menuChanged = true;
}
}
if (deleteItem != null) {
boolean currentVisible = deleteItem.isVisible();
boolean deleteVisible = item != null && item.isRemote() &&
audioCacheService.isCached(getCurrentFileUrl());
if (currentVisible != deleteVisible) {
deleteItem.setVisible(deleteVisible);
menuChanged = true;
}
}
}
else {
// Without the cache service or a playlist all three items are hidden.
if (downloadItem != null &&
downloadItem.isVisible()) {
downloadItem.setVisible(false);
menuChanged = true;
}
if (cancelDownloadItem != null &&
cancelDownloadItem.isVisible()) {
cancelDownloadItem.setVisible(false);
menuChanged = true;
}
if (deleteItem != null &&
deleteItem.isVisible()) {
deleteItem.setVisible(false);
menuChanged = true;
}
}

if (menuChanged) {
supportInvalidateOptionsMenu();
}
}

/**
 * Same handling per state as AudioServiceReceiver, applied from a direct read of the service;
 * Stopped then shows the stored position again, as loadTrack restored it just before.
 */
private void refreshPlaybackState() {
if (audioService != null) {
// The service is on another track or playlist, so the play button shows and the time label stops
// blinking.
if (!isPlayingCurrentTrack()) {
setPlayPauseVisibility(false);
startTicker();
return;
}
setPlayPauseVisibility(audioService.isPlaying());
PlaybackState state = audioService.getPlaybackState();
if (state == PlaybackState.Playing) {
updateSeekBar();
startTicker();
setStatusState(resolveCacheStatus(getCurrentFileUrl(), CacheState.PLAYING));
}
else if (state == PlaybackState.Paused) {
// Paused starts the blinker through stopTicker.
stopTicker();
setStatusState(CacheState.PAUSED);
}
else if (state == PlaybackState.Stopped) {
// Zeroes the bar, then shows the stored position of the shown item if one above zero exists.
resetProgress();
restoreSavedProgress(getCurrentFileUrl());
startTicker();
setStatusState(resolveCacheStatus(getCurrentFileUrl(), CacheState.STOPPED));
}
else if (state == PlaybackState.Preparing) {
// Buffering is shown only for a remote file not in the cache; cached and local files show no such
// text.
startTicker();
if (playlist != null) {
AudioItem item = playlist.getItem(trackIndex);
if (item != null &&
item.isRemote() &&
(audioCacheService == null ||
!audioCacheService.isCached(item.uri))) {
setStatusText(getString(R.string.buffering));
}
}
}
}
}

private void startPlayback(PlayerType playerType) {

// Nothing happens for an invalid index; otherwise the playlist is handed to the service and marked
// active before any play intent, so TRACK_INDEX refers to this playlist.
if (playlist != null &&
playlist.isValidIndex(trackIndex)) {

if (audioService != null) {
audioService.setPlaylist(playlist);
audioService.playerType = 2;
audioService.setActive(true);
}

AudioItem audioItem = playlist.getItem(trackIndex);
if (audioItem != null) {
if (audioItem.isLocalFile() ||
audioItem.isAsset()) {
// Audio that needs no download is played directly.
Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY",
null,
getApplicationContext(),
AudioService.class);
intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
// The bar's position is stored in the cache and sent as SEEK_TO, so playback resumes where the bar
// shows.
int seekTo = getSeekProgress();
intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekTo);
if (audioCacheService != null) {
audioCacheService.setProgress(audioItem.uri, seekTo);
}
setStatusState(CacheState.PLAYING);
startAudioIntent(intent);
}
else if (!audioItem.isLiveStream() &&
audioItem.isRemote()) {
// A remote file needs the cache service to know whether it is cached, so without it only a toast
// appears.
if (audioCacheService == null) {
Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
}
else if (audioCacheService.isCached(audioItem.uri)) {
Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY",
null,
getApplicationContext(),
AudioService.class);
intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
int seekTo = getSeekProgress();
intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekTo);
audioCacheService.setProgress(audioItem.uri, seekTo);
// Shows STREAMING when the service is already streaming this same file, otherwise PLAYING.
setStatusState(audioService != null &&
isCurrentFile(audioService.getCurrentItem().uri) &&
audioService.isStreaming() ?
CacheState.STREAMING :
CacheState.PLAYING);
startAudioIntent(intent);
}
else if (playerType == PlayerType.STREAM) {
// Stream mode plays straight from the URL; the label is PLAYING if the service already plays this
// file from the cache, else STREAMING.
Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY",
null,
getApplicationContext(),
AudioService.class);
intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex);
intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2);
int seekTo = getSeekProgress();
intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekTo);
audioCacheService.setProgress(audioItem.uri, seekTo);
setStatusState(audioService != null &&
isCurrentFile(audioService.getCurrentItem().uri) &&
audioService.isPlayingFromCache() ?
CacheState.PLAYING :
CacheState.STREAMING);
startAudioIntent(intent);
}
else if (isDownloadable(audioItem.uri)) {
// Any other mode downloads first with autoplay set, after storing the bar's position; it needs
// writable external storage, and a false return from downloadFile shows a toast.
String fileUrl = audioItem.uri;
if (fileUrl != null &&
fileUrl.length() > 0) {
if (StorageUtils.isExternalStorageWritable()) {
audioCacheService.setProgress(audioItem.uri, getSeekProgress());
if (!audioCacheService.downloadFile(fileUrl, true)) {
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
}
}

private void pausePlayback() {
// Pause is sent only when the service is on this playlist and track; the cache records PAUSED
// before the intent.
if (audioService != null &&
playlist != null &&
playlist.isSamePlaylist(audioService.getPlaylist()) &&
audioService.currentTrackIndex == trackIndex) {

if (audioCacheService != null) {
audioCacheService.setStatus(getCurrentFileUrl(), CacheState.PAUSED);
}

Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PAUSE",
null,
getApplicationContext(),
AudioService.class);
startService(intent);
}
}

/**
 * Turns broadcasts from AudioService into screen updates for the shown track.
 */
public class AudioServiceReceiver extends BroadcastReceiver {

@Override
public void onReceive(Context context, Intent intent) {
String action = intent.getAction();
if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED".equals(action)) {
String stateString = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATE");
int playerTypeIndex = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 0);
AudioItem item = intent.getParcelableExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.CURRENT_ITEM");
// A state change counts for this screen only if it comes from player type 2 with an item, the
// playlist's current index equals the shown track, and that item matches the playlist's current
// item.
if (playerTypeIndex == 2 &&
playlist != null &&
item != null &&
playlist.getCurrentIndex() == trackIndex &&
item.isSameAs(playlist.getCurrentItem())) {
// stateString must name a PlaybackState constant; valueOf throws for any other string or for null.
PlaybackState state = PlaybackState.valueOf(stateString);
setPlayPauseVisibility(state == PlaybackState.Playing);
switch (state) {

case Playing:
updateSeekBar();
startTicker();
// The cache state wins over PLAYING, so a file marked DOWNLOADED keeps that label; PLAYING shows
// only when the cache reports NONE.
setStatusState(resolveCacheStatus(getCurrentFileUrl(), CacheState.PLAYING));
break;

case Paused:
stopTicker();
setStatusState(CacheState.PAUSED);
break;

case Stopped:
// Unlike refreshPlaybackState, a Stopped broadcast does not restore the stored position
// afterwards.
resetProgress();
startTicker();
setStatusState(resolveCacheStatus(getCurrentFileUrl(), CacheState.STOPPED));
break;

case Preparing:
startTicker();
if (playlist != null) {
AudioItem audioItem = playlist.getItem(trackIndex);
if (audioItem != null &&
audioItem.isRemote()) {
if (audioCacheService == null ||
!audioCacheService.isCached(audioItem.uri)) {
setStatusText(getString(R.string.buffering));
}
}
}
break;
}

// Starting playback can change which track is current, so the go-to item is recomputed.
if (PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
updateGotoMenuItem();
}
}
else {
// No UI changes, other than reset
resetProgress();
// A change for another player, track or item resets this screen to a stopped look.
setPlayPauseVisibility(false);
startTicker();
}

}
else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED".equals(action)) {
// Positions for the shown file move the bar and are stored in the cache, so they survive a
// restart.
String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILE");
if (isCurrentFile(filename)) {
int progress = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_POSITION", 0);
if (getSeekBar() != null) {
seekBar.setProgress(progress);
setCurrentTimeText(TimeFormatter.formatMillis(progress));
}

if (audioCacheService != null) {
audioCacheService.setProgress(filename, progress);
}
}
}
else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
}
else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED".equals(action)) {
// The view follows the service to its new track unless it already shows that index.
int fromIndex = intent.getIntExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", -1);
if (fromIndex != trackIndex) {
loadTrack(fromIndex);
}
}
else if ("com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR".equals(action)) {
// The error label appears only while a service is bound.
if (audioService != null) {
setStatusState(CacheState.ERROR);
}
}
}

}

private boolean isDownloading(String filename) {
boolean result = false;
if (audioCacheService != null) {
result = audioCacheService.getStatus(filename) == CacheState.DOWNLOADING;
}

return result;
}

/**
 * Skips ids already present in the menu, so no entry appears twice.
 */
private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleId) {

MenuItem item = menu.findItem(itemId);
if (item == null) {
menu.add(0, itemId, 0, titleId);
}
}

@Override
public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
super.onCreateContextMenu(menu, v, menuInfo);

if (menu == null) {
return;
}

// The header is set even when the cache service or playlist is missing and no entries follow.
menu.setHeaderTitle(R.string.audio_context_menu_title);

if (audioCacheService == null ||
playlist == null) {
return;
}

AudioItem item = playlist.getItem(trackIndex);
// Local or already cached items get playback entries only; remote uncached items get download,
// cancel, stream, pause and stop entries.
if (item == null ||
!item.isRemote() ||
audioCacheService.isCached(getCurrentFileUrl())) {

if (audioService == null) {
if (!isPlayingCurrentTrack() ||
!audioService.isPlaying()) {
addMenuItemIfAbsent(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
}
}
else {
if (!isPlayingCurrentTrack() ||
!audioService.isPlaying()) {
addMenuItemIfAbsent(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
}
if (isPlayingCurrentTrack() &&
audioService.isPlaying()) {
addMenuItemIfAbsent(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
}
if (isPlayingCurrentTrack() &&
(audioService.isPlaying() || audioService.isPaused())) {
addMenuItemIfAbsent(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
}
}
}
else {

// Download options if possible
if (downloadEnabled) {
// Both download entries need downloadEnabled and a cache state isDownloadable accepts.
if (isDownloadable(getCurrentFileUrl())) {
addMenuItemIfAbsent(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
addMenuItemIfAbsent(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
}
}
if (isQueuedOrDownloading(getCurrentFileUrl())) {
addMenuItemIfAbsent(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
}

boolean streamable = false;
String filename = getCurrentFileUrl();
if (audioCacheService != null) {

CacheState state = audioCacheService.getStatus(filename);

// Stream is offered only when the file is not streaming, downloading, downloaded, playing or
// paused.
streamable = state != CacheState.STREAMING &&
state != CacheState.DOWNLOADING &&
state != CacheState.DOWNLOADED &&
state != CacheState.PLAYING &&
state != CacheState.PAUSED;
}

if (streamable) {
addMenuItemIfAbsent(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
}

if (isPlayingCurrentTrack() &&
audioService.isPlaying()) {
addMenuItemIfAbsent(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
}
if (isPlayingCurrentTrack() &&
(audioService.isPlaying() || audioService.isPaused())) {
addMenuItemIfAbsent(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
}
}

// Rewind needs a bar already past zero, and Delete needs the file in the cache.
if (seekBar != null &&
seekBar.getProgress() > 0) {
addMenuItemIfAbsent(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
}

if (audioCacheService.isCached(getCurrentFileUrl())) {
addMenuItemIfAbsent(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
}
}

@Override
public boolean onContextItemSelected(MenuItem menuItem) {

switch (menuItem.getItemId()) {
case CONTEXT_MENU_PLAY:

// Play uses the preferred mode, while Stream forces STREAM; a cached file still plays from the
// cache in startPlayback.
startPlayback(playbackMode);

break;

case CONTEXT_MENU_PAUSE:

if (isPlayingCurrentTrack()) {
pausePlayback();
}

return true;

case CONTEXT_MENU_STREAM:

startPlayback(PlayerType.STREAM);
break;

case CONTEXT_MENU_STOP:

// Stop is sent only when the service holds this playlist.
if (isPlaylistBound()) {
Intent audioIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.audio.action.STOP",
null,
getApplicationContext(),
AudioService.class);
startService(audioIntent);
}
return true;

case CONTEXT_MENU_REWIND:

if (isPlaylistBound()) {
// Same steps as the rewind option: zero the service, the stored position of the playlist's current
// item, and the bar if on this track.
audioService.seekTo(0);

if (audioCacheService != null) {
if (playlist != null) {
AudioItem item = playlist.getCurrentItem();
if (item != null) {
audioCacheService.setProgress(item.uri, 0);
}
}
}

if (getSeekBar() != null) {
if (isPlayingCurrentTrack()) {
seekBar.setProgress(0);
setCurrentTimeText("0:00");
}
}
}
return true;

case CONTEXT_MENU_DOWNLOAD:

if (audioCacheService != null) {
audioCacheService.downloadFile(getCurrentFileUrl(), false);
}
else {
Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD",
null,
getApplicationContext(),
AudioCacheService.class);
intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentFileUrl());
intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
startService(intent);
}

return true;

case CONTEXT_MENU_DOWNLOAD_AND_PLAY:

if (playlist != null) {
AudioItem item = playlist.getItem(trackIndex);
if (item != null) {
String title = item.title;
// A fresh request code keeps each PendingIntent distinct, so one for another track does not
// replace it.
int requestCode = RequestCodes.next();
PendingIntent playPendingIntent = Podcast28116.createPlayPendingIntent(this,
playlist,
trackIndex,
title,
requestCode);

if (audioCacheService != null) {
// The PendingIntent goes to the cache service, directly or as AUTOPLAY_INTENT in the fallback
// intent, so it can start playback once the download ends.
audioCacheService.startDownload(getCurrentFileUrl(), false, true, playPendingIntent);
}
else {

Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD",
null,
getApplicationContext(),
AudioCacheService.class);
intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentFileUrl());
intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", true);
intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY_INTENT", playPendingIntent);
startService(intent);
}

break;
}
}

return true;

case CONTEXT_MENU_CANCEL_DOWNLOAD:

if (audioCacheService != null) {
audioCacheService.cancelDownload(getCurrentFileUrl());
}

return true;

case CONTEXT_MENU_DELETE:

if (audioCacheService != null) {
audioCacheService.deleteFile(getCurrentFileUrl());
}
else {
Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE",
null,
getApplicationContext(),
AudioCacheService.class);
intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", getCurrentFileUrl());
startService(intent);
}

return true;

default:

return super.onContextItemSelected(menuItem);

}

// Reached after the cases that use break; they and this path all return true.
getActivityTitleForAnalytics();

return true;
}

@Override
public void onBackPressed() {
// finish is called before the default back handling.
finish();

super.onBackPressed();
}

@Override
public boolean onPrepareOptionsMenu(Menu menu) {

if (gotoTrackItem != null) {

// Goto is shown when the service holds this playlist, a current index exists and it differs from
// the shown track.
if (playlist != null &&
audioService != null) {
boolean forCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
int currentTrack = playlist.getCurrentIndex();
gotoTrackItem.setVisible(forCurrent &&
currentTrack != -1 &&
currentTrack != trackIndex);
}
else {
gotoTrackItem.setVisible(false);
}
}

// Unlike updateMenuItems, this also needs downloadEnabled, and cancel is shown for queued as well
// as downloading files.
if (downloadEnabled &&
audioCacheService != null &&
playlist != null) {
String currentFile = getCurrentFileUrl();
AudioItem item = playlist.getItem(trackIndex);
boolean displayItem = false;
if (item != null &&
item.isRemote() &&
!audioCacheService.isCached(currentFile)) {
displayItem = true;
}

if (downloadItem != null) {
downloadItem.setVisible(displayItem &&
isDownloadable(currentFile));
}
if (cancelDownloadItem != null) {
cancelDownloadItem.setVisible(displayItem &&
isQueuedOrDownloading(currentFile));
}
if (deleteItem != null) {
deleteItem.setVisible(item != null && item.isRemote() &&
audioCacheService.isCached(getCurrentFileUrl()));
}
}
else {
if (downloadItem != null) {
downloadItem.setVisible(false);
}
if (cancelDownloadItem != null) {
cancelDownloadItem.setVisible(false);
}
if (deleteItem != null) {
deleteItem.setVisible(false);
}
}

return super.onPrepareOptionsMenu(menu);
}

private void startAudioIntent(Intent intent) {
// Started as well as bound so playback keeps going after onStop unbinds; when not yet connected it
// binds with the same intent, and onServiceConnected then redraws the screen.
startService(intent);
if (serviceConnected) {
updateSeekBar();
}
else {
bindRequested = true;
bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
}
}

private String getCurrentFileUrl() {
// Empty when no playlist or no item, and receivers compare it only with non-empty names.
String result = "";
if (playlist != null) {
AudioItem item = playlist.getItem(trackIndex);
if (item != null) {
result = item.uri;
}
}

return result;
}

private boolean isDownloadable(String fileUrl) {
boolean result = false;

// False without the cache service; otherwise any state but queued, downloading, downloaded or
// playing counts, so a paused stream is downloadable.
if (audioCacheService == null) {
return result;
}

CacheState status = audioCacheService.getStatus(fileUrl);

result = status != CacheState.QUEUED &&
status != CacheState.DOWNLOADING &&
status != CacheState.DOWNLOADED &&
status != CacheState.PLAYING;

return result;
}

private boolean isQueuedOrDownloading(String fileUrl) {
boolean result = false;

if (audioCacheService == null) {
return result;
}

CacheState status = audioCacheService.getStatus(fileUrl);

result = status == CacheState.QUEUED ||
status == CacheState.DOWNLOADING;

return result;
}

/**
 * Handles download progress, cancel and error broadcasts, but only for the shown file's URL.
 */
public class FileDownloaderReceiver extends BroadcastReceiver {

@Override
public void onReceive(Context context, Intent intent) {
String action = intent.getAction();
if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.PROGRESS".equals(action)) {
String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
if (filename != null &&
filename.length() > 0 &&
filename.equals(getCurrentFileUrl())) {
long downloaded = intent.getLongExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PROGRESS_BYTES", 0L);
long total = intent.getLongExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TOTAL_BYTES", 0L);
// With a known total the text shows downloaded of total and the bar uses toProgressUnits of both;
// an unknown total shows only the downloaded amount.
if (total > 0L) {
String progressString = TimeFormatter.formatProgress(context,
downloaded,
total,
context.getString(R.string.downloading_x_of_y_bytesize));
setStatusText(progressString);

int progress = TimeFormatter.toProgressUnits(downloaded);
int max = TimeFormatter.toProgressUnits(total);

if (downloadProgress == null) {
downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
}
if (downloadProgress != null) {
downloadProgress.setMax(max);
downloadProgress.setProgress(progress);
// The bar hides itself once progress reaches max, for example 100 of 100 units.
downloadProgress.setVisibility(progress < max ?
View.VISIBLE :
View.GONE);
}
}
else {
String progressString = TimeFormatter.formatProgress(context,
downloaded,
context.getString(R.string.downloading_x_bytesize));
setStatusText(progressString);
}
updateMenuItems();
}
}

else if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.CANCELLED".equals(action)) {
String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
if (filename != null &&
filename.length() > 0 &&
filename.equals(getCurrentFileUrl())) {

setStatusState(CacheState.CANCELLED);

hideDownloadProgress();

updateMenuItems();
}
}
else if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.ERROR".equals(action)) {
String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
if (filename != null &&
filename.length() > 0 &&
filename.equals(getCurrentFileUrl())) {
// A non-empty message is shown in the error_message format; otherwise the generic ERROR label
// appears.
String error = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
if (error != null &&
error.length() > 0) {
setStatusText(context.getString(R.string.error_message, error));
}
else {
setStatusState(CacheState.ERROR);
}

hideDownloadProgress();

updateMenuItems();
}
}
}

}

private void hideDownloadProgress() {
if (downloadProgress == null) {
downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
}
if (downloadProgress != null) {
downloadProgress.setVisibility(View.GONE);
}
}

final class PlayClickListener implements View.OnClickListener {

@Override
public void onClick(View v) {
// Plays in the preferred mode; the title call's result is not used.
startPlayback(playbackMode);
getActivityTitleForAnalytics();
}

}

final class PauseClickListener implements View.OnClickListener {

@Override
public void onClick(View v) {
pausePlayback();
}

}

private CacheState resolveCacheStatus(String filename, CacheState backupStatus) {
// The cache state wins unless it is NONE: NONE with backup PLAYING shows PLAYING, while DOWNLOADED
// stays DOWNLOADED.
CacheState result = CacheState.NONE;

if (audioCacheService != null) {
result = audioCacheService.getStatus(filename);
}

if (result == CacheState.NONE) {
result = backupStatus;
}

return result;
}

/**
 * Handles AudioCacheService broadcasts; each one except LOADED acts only for the shown file's URL.
 */
public class AudioCacheServiceReceiver extends BroadcastReceiver {

@Override
public void onReceive(Context context, Intent intent) {
String action = intent.getAction();
if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED".equals(action)) {
String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");
// A load of either cache file changes what isCached reports, so the menu is redrawn.
if (filename != null &&
(filename.equals("audio_cache.dat") ||
filename.equals("Podcast28116_cache.dat"))) {
updateMenuItems();
}
}
else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADING".equals(action)) {
String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
if (filename != null &&
filename.length() > 0 &&
filename.equals(getCurrentFileUrl())) {
updateMenuItems();
}
}
else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED".equals(action) ||
"com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
if (filename != null &&
filename.length() > 0 &&
filename.equals(getCurrentFileUrl())) {

hideDownloadProgress();
updateMenuItems();

// The label is set before the cache state is written, and the menu is refreshed first so the
// download item hides at once.
setStatusState(CacheState.DOWNLOADED);
// The service's current position is stored with the DOWNLOADED state; -1 occurs when the audio
// service is not on this track.
if (audioCacheService != null) {
if (playlist != null) {
int savedSeek = -1;
if (isPlayingCurrentTrack()) {
savedSeek = audioService.getPosition();
}
if (savedSeek != -1) {
audioCacheService.setProgressWithStatus(filename, savedSeek, CacheState.DOWNLOADED);
}
else {
audioCacheService.setStatus(filename, CacheState.DOWNLOADED);
}
}
}
}
}
else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED".equals(action)) {
String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
if (filename != null &&
filename.length() > 0 &&
filename.equals(getCurrentFileUrl())) {

// The deleted text stays 4500 ms; then the status comes from the service's play state or, failing
// that, the cache state, and the menu is redrawn.
setStatusText(context.getString(R.string.status_deleted));
if (handler != null) {
handler.postDelayed(new Runnable() {

@Override
public void run() {
if (audioService != null) {
if (audioService.isPlaying()) {
setStatusState(CacheState.PLAYING);
}
else if (audioService.isPaused()) {
setStatusState(CacheState.PAUSED);
}
else if (audioCacheService != null) {
setStatusState(audioCacheService.getStatus(getCurrentFileUrl()));
}
}
else if (audioCacheService != null) {
setStatusState(audioCacheService.getStatus(getCurrentFileUrl()));
}

updateMenuItems();
}

}, 4500L);
}

// The toast shows whether or not the handler exists.
Toast.makeText(Podcast28116_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
}
}
else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED".equals(action)) {
String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
if (filename != null &&
filename.length() > 0 &&
filename.equals(getCurrentFileUrl())) {
setStatusState(CacheState.CANCELLED);
updateMenuItems();
}
}
else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR".equals(action)) {
String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
if (filename != null &&
filename.length() > 0 &&
filename.equals(getCurrentFileUrl())) {
String error = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
if (error != null &&
error.length() > 0) {
setStatusText(context.getString(R.string.error_message, error));
}
else {
setStatusState(CacheState.ERROR);
}
updateMenuItems();
}
}
else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILE");
if (filename != null &&
filename.length() > 0 &&
filename.equals(getCurrentFileUrl())) {

String status = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATUS");
if (status != null) {

// The STATUS extra must name a CacheState constant; valueOf throws for any other string.
CacheState cacheState = CacheState.valueOf(status);

setStatusState(cacheState);

updateMenuItems();
}
}
}
}

}

private void startTicker() {
// Stops the blinker and forces the time label visible; nothing happens until setCurrentTimeText
// has found the label.
if (blinker != null && timeCurrentView != null) {
blinker.stop();
timeCurrentView.setVisibility(View.VISIBLE);
}
}

private void stopTicker() {
// Starts the blinker so the time label flashes; called for a paused track.
if (blinker != null) {
blinker.start();
}
}

@Override
public String[] getParentClassNamesArray() {
// The class names come from the activity_000_classes string-array resource.
return getResources().getStringArray(R.array.activity_000_classes);
}

}
