/*
 * Keeps an in-memory map of audio download states for one named cache file at a time and drives
 * helper services through Intents to download audio, save and load that map, and update other
 * cache files. Results come back as local broadcasts to four inner receivers, which change item
 * states, the pending-download set and the active-download counter, then send this service's own
 * AudioCache broadcasts. Maps are shared through a static registry keyed by cache filename, which
 * is how the saver, the loader and this service pass maps to each other. onCreate must run before
 * anything that broadcasts, since it sets localBroadcastManager and registers the receivers.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.welmebex.Anasheed_Mishari_Alafasy.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AdapterDataSource
{
  /**
   * Prefix for boolean entries in the "AudioCacheService" preferences. An entry marks a cache
   * filename whose merge finished or whose file was missing, and loadAndMerge skips any filename
   * that has one.
   */
  private static final String PREF_NOTFOUND = "notfound_";

  /**
   * Static, so entries outlive any single service instance. It is created lazily in registerCache,
   * and because ConcurrentHashMap rejects null keys and values, every caller filters out null or
   * empty keys first.
   */
  private static Map<String, AudioCacheMap> caches;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  LocalBroadcastManager localBroadcastManager;
  /**
   * Keys of downloads that were started or reported as downloading and have not finished yet. The
   * field is null or non-empty, because every removal site sets it back to null once the last key
   * is gone.
   */
  private Set<String> pendingDownloads;
  /**
   * Number of holders of the foreground notification. It is incremented in
   * showForegroundNotification and decremented when a download ends or fails to start, then
   * clamped at zero, and stopForeground is called whenever it reaches zero or less.
   */
  private int activeDownloads;
  /**
   * Compared with lastSaveTime in isChangedSinceSave, where a change at 1000 ms and a save at 900
   * ms counts as unsaved. Both start at 0, so a fresh instance reports no change.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  /**
   * Name of the cache file a saver is running for. startSaver refuses to start a second saver for
   * the same name, and the saver receiver clears the field to "" on SAVED, CANCELLED or ERROR.
   */
  private String savingFilename;
  /**
   * Same guard as savingFilename, but for loadFile and the loader receiver.
   */
  private String loadingFilename;
  /**
   * Name of the cache file the active map belongs to. An empty value means no file has been
   * activated, which setCurrentFile treats as the first activation.
   */
  private String currentFilename = "";
  /**
   * A filename to load once the running save ends. The saver receiver loads it and clears it, and
   * loadFile also clears it when that file starts loading.
   */
  private String pendingFilename = "";
  /**
   * When non-null, it receives each status change after the STATUS_CHANGE broadcast has been sent.
   */
  private StatusListener listener;

  /**
   * Installed on every map this service activates, so that deletions done inside a map become
   * DELETED or ERROR broadcasts.
   */
  private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener()
  {
    @Override
    public final void onDeleted(String fileName, String folderName, boolean success)
    {
      if (success)
      {
        broadcastDeleted(fileName, folderName);
      }
      else
      {
        broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, folderName));
      }
    }
  };

  /**
   * Starting map, built with the same value getDefaultCacheSize returns, so cache is non-null
   * before any file is activated. onCreate keeps it unless it is null or EMPTY.
   */
  private AudioCacheMap cache = new AudioCacheMap(1024, deleteCallback);

  /**
   * Attached to every activated map. Each state change first marks the map as changed, so the next
   * saveIfChanged will save it, and is then broadcast and forwarded.
   */
  private StatusListener statusListener = new StatusListener()
  {
    @Override
    public final void onStatusChanged(String fileName, CacheState status)
    {
      updateChangeTime();
      Intent intent = new Intent();
      intent.setAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status travels as the enum constant's name() string, so a receiver can turn it back
      // with CacheState.valueOf.
      intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.STATUS", status.name());
      intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILE", fileName);
      localBroadcastManager.sendBroadcast(intent);
      if (listener != null)
      {
        listener.onStatusChanged(fileName, status);
      }
    }
  };

  static int getDefaultCacheSize()
  {
    return 1024;
  }

  /**
   * Called before startDownload knows whether a download will actually start, so the caller must
   * undo the count when nothing starts. Reusing one notification id means a repeated
   * startForeground replaces the notification instead of adding another.
   */
  private void showForegroundNotification(Notification notification)
  {
    activeDownloads++;
    final int notificationId = R.id.audio_download_notification;
    startForeground(notificationId, notification);
  }

  /**
   * With a live instance it saves directly. Otherwise it starts the service with ONLY_IF_CHANGED
   * and no FILENAME, so onStartCommand falls back to currentFilename. In a freshly created
   * instance that is "", with both times at 0, so nothing is saved.
   */
  static void startSaveCache(Context context, AudioCacheService service)
  {
    if (service != null)
    {
      service.saveIfChanged();
    }
    else
    {
      Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
      intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ONLY_IF_CHANGED", true);
      context.startService(intent);
    }
  }

  /**
   * A null cache removes the entry instead of storing it. A null or empty key is ignored in both
   * cases.
   */
  public static void registerCache(String key, AudioCacheMap cache)
  {
    if (key != null && key.length() > 0)
    {
      if (caches == null)
      {
        caches = new ConcurrentHashMap<>();
      }
      if (caches != null)
      {
        if (cache != null)
        {
          caches.put(key, cache);
        }
        else
        {
          caches.remove(key);
        }
      }
    }
  }

  /**
   * Mode 0 is Context.MODE_PRIVATE. apply() writes the entry asynchronously, but later reads
   * through the same SharedPreferences object see it at once.
   */
  private static void markNotFound(Context context, String filename)
  {
    if (filename != null && filename.length() > 0)
    {
      SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", 0);
      if (sharedPreferences != null)
      {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null)
        {
          editor.putBoolean(PREF_NOTFOUND + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Registers the map under the filename before starting the saver, so the map can be reached by
   * that name through findCache. A second request for the name already being saved is dropped
   * until the saver receiver clears savingFilename. Because the saver is started as a foreground
   * service, on Android O and later it must call startForeground itself.
   */
  private void startSaver(String filename, AudioCacheMap cache)
  {
    if (filename != null && filename.length() > 0 && cache != null)
    {
      if (!(filename.equals(savingFilename)))
      {
        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCache(filename, cache);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME", filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, intent);
      }
    }
  }

  /**
   * If no map is registered for the filename, a new empty map becomes active, is registered, and
   * the loader is started. The later LOADED broadcast calls this again with initialLoad true. If a
   * different map is then registered, entries gathered in the active map meanwhile are merged into
   * it through mergeFrom before it replaces the active map.
   */
  private void activateFile(String filename, boolean initialLoad)
  {
    AudioCacheMap cache = AudioCacheService.findCache(filename);
    if (cache == null)
    {
      this.cache = new AudioCacheMap(1024, deleteCallback);
      this.cache.statusListener = statusListener;
      AudioCacheService.registerCache(filename, this.cache);
      loadFile(filename);
    }
    else
    {
      // The listeners are reattached because a registered map may still carry listeners from
      // another instance, or none at all after onDestroy cleared them.
      cache.deleteListener = deleteCallback;
      cache.statusListener = statusListener;
      if (initialLoad)
      {
        if (this.cache != null && cache != this.cache)
        {
          cache.mergeFrom(this.cache);
        }
      }
      this.cache = cache;
    }
    currentFilename = filename;
  }

  public static AudioCacheMap findCache(String key)
  {
    AudioCacheMap result = null;
    if (key != null && key.length() > 0)
    {
      if (caches != null)
      {
        result = caches.get(key);
      }
    }
    return result;
  }

  /**
   * Nothing happens while lastSaveTime is at or after lastChangeTime. Repeated calls before the
   * saver reports back are also dropped by the savingFilename check in startSaver.
   */
  private void saveIfChanged()
  {
    if (isChangedSinceSave())
    {
      System.currentTimeMillis();
      startSaver(currentFilename, this.cache);
    }
  }

  private void broadcastAlreadyInCache(String key, String path)
  {
    Intent intent = new Intent();
    intent.setAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", key);
    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void updateChangeTime()
  {
    lastChangeTime = System.currentTimeMillis();
  }

  private void updateSaveTime()
  {
    lastSaveTime = System.currentTimeMillis();
  }

  private boolean isChangedSinceSave()
  {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Built once and reused, so values set on it persist between builds. For example, startDownload
   * resets the content text to "", but a progress bar set by an earlier PROGRESS broadcast stays.
   * The "audio_cache" channel it names is created in onCreate on Android O and later.
   */
  private NotificationCompat.Builder getNotificationBuilder()
  {
    if (notificationBuilder == null)
    {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  private void saveFile(String filename)
  {
    startSaver(filename, cache);
  }

  /**
   * ArraySet ignores duplicates, so a key added both here and again on DOWNLOADING is held once.
   */
  private void addPendingDownload(String key)
  {
    if (pendingDownloads == null)
    {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(key);
  }

  /**
   * Returns -1 when no map is active.
   */
  @Override
  public final int getProgress(String key)
  {
    int result = -1;
    if (this.cache != null)
    {
      result = this.cache.getProgress(key);
    }
    return result;
  }

  public final void setProgress(String key, int progress)
  {
    if (this.cache != null)
    {
      this.cache.setProgress(key, progress);
    }
  }

  public final void setProgressWithStatus(String key, int progress, CacheState status)
  {
    if (this.cache != null)
    {
      this.cache.setProgress(key, progress, status);
    }
  }

  public final void setStatus(String key, CacheState status)
  {
    if (cache != null)
    {
      cache.setState(key, status);
    }
  }

  @Override
  public final CacheState getStatus(String key)
  {
    CacheState result = CacheState.NONE;
    if (cache != null)
    {
      result = cache.getStatus(key);
    }
    return result;
  }

  /**
   * Returns "" when no map is active.
   */
  public final String getCacheDirectory()
  {
    String result = "";
    if (cache != null)
    {
      result = cache.getDirectory();
    }
    return result;
  }

  final void broadcastDownloaded(String key, String path)
  {
    Intent intent = new Intent();
    intent.setAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", key);
    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  public final boolean downloadFile(String key, boolean autoplay)
  {
    return startDownload(key, false, autoplay, null);
  }

  /**
   * Returns true in three cases: the key is already pending, the key is cached and its file
   * exists, or the downloader was started. It returns false when there is no map, the key is null
   * or empty, or external storage is not writable. In the already-cached case the result is true
   * but downloadStarted stays false, so the foreground count is handed back.
   */
  public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
  {
    boolean result = false;
    // A pending key returns at once, so a repeated request neither starts a second download nor
    // counts another foreground holder.
    if (isDownloadPending(key))
    {
      result = true;
    }
    else
    {
      boolean downloadStarted = false;
      Notification downloaderNotification = getNotificationBuilder()
          .setContentText("")
          .build();
      showForegroundNotification(downloaderNotification);
      if (cache != null && key != null && key.length() > 0)
      {
        // A cached item whose file has gone from disk falls through to a fresh download, with
        // overwrite false.
        if (!overwrite && cache.isCached(key))
        {
          String cachedPath = cache.getFilePath(key);
          if (new File(cachedPath).exists())
          {
            cache.setState(key, CacheState.READY);
            broadcastAlreadyInCache(key, cachedPath);
            result = true;
          }
        }
        if (!result)
        {
          if (StorageUtils.isExternalStorageWritable())
          {
            // QUEUED is set before the downloader runs, so cancelDownload already accepts the key
            // before the first DOWNLOADING broadcast.
            cache.setState(key, CacheState.QUEUED);
            new File(cache.getDirectory()).mkdirs();
            String tempPath = cache.getTempPath(key);
            // The item's path is set to the temporary path before toPath is read back through
            // getFilePath.
            cache.setPath(key, tempPath);
            String toPath = cache.getFilePath(key);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", key);
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TO_PATH", toPath);
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", autoplay);
            // Echoed back in the downloader's broadcasts, where FileDownloaderReceiver uses it to
            // decide whether a result belongs to the active map or goes to AudioCacheUpdater.
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
            {
              intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.OVERWRITE", false);
            // The downloader is told to refuse responses of type text/html.
            ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");
            intent.putStringArrayListExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

            startService(intent);
            // Marked pending only after the start call, which is what the early return at the top
            // checks.
            addPendingDownload(key);
            downloadStarted = true;
            result = true;
          }
        }
      }
      // Hands back the count taken by showForegroundNotification. At zero the notification is
      // removed; for example, a single request for an already cached file goes from 1 to 0 and
      // stopForeground runs.
      if (!downloadStarted)
      {
        activeDownloads--;
        if (activeDownloads <= 0)
        {
          activeDownloads = 0;
          stopForeground(true);
        }
      }
    }
    return result;
  }

  final void broadcastDeleted(String key, String path)
  {
    Intent intent = new Intent();
    intent.setAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", key);
    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  public final void setItemKept(String key, boolean keep)
  {
    if (cache != null)
    {
      cache.setKept(key, keep);
    }
  }

  /**
   * Sends an ERROR broadcast with an empty FILE extra, for failures that carry no message.
   */
  final void broadcastError()
  {
    Intent intent = new Intent();
    intent.setAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * A request for the file already loading is ignored until the loader receiver clears
   * loadingFilename. Starting the load also satisfies a deferred request for the same file, so
   * pendingFilename is cleared.
   */
  final void loadFile(String filename)
  {
    if (filename != null && filename.length() > 0)
    {
      if (!(filename.equals(loadingFilename)))
      {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(pendingFilename))
        {
          pendingFilename = "";
        }
      }
    }
  }

  final void broadcastErrorMessage(String key, String error)
  {
    Intent intent = new Intent();
    intent.setAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE", error);
    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILE", key);
    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", key);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * filename must be non-null, since length() is called on it directly. Files marked not-found and
   * the current file are skipped. Otherwise the loader runs with MERGE_AND_DELETE, and
   * AudioCacheLoaderReceiver does the merge when LOADED arrives.
   */
  public final void loadAndMerge(String filename)
  {
    if (filename.length() > 0)
    {
      boolean previouslyNotFound = false;
      if (filename.length() > 0)
      {
        SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", 0);
        if (sharedPreferences != null)
        {
          previouslyNotFound = sharedPreferences.getBoolean(PREF_NOTFOUND + filename, false);
        }
      }
      if (!previouslyNotFound)
      {
        if (!(filename.equals(currentFilename)))
        {
          Intent intent = new Intent(this, AudioCacheLoader.class);
          intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME", filename);
          intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.MERGE_AND_DELETE", true);
          startService(intent);
        }
      }
    }
  }

  /**
   * Each bind returns a new binder wrapping this instance.
   */
  @Override
  public IBinder onBind(Intent intent)
  {
    return new ServiceBinder<>(this);
  }

  /**
   * localBroadcastManager is set first because every broadcast helper and receiver registration
   * below uses it.
   */
  @Override
  public void onCreate()
  {
    super.onCreate();

    Context context = this;
    localBroadcastManager = LocalBroadcastManager.getInstance(context);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // On Android O and later, the notification built with the "audio_cache" id shows only after
    // this channel exists. It is low importance, hidden on the lock screen, and has no badge,
    // lights or vibration.
    if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.O)
    {
      String channelName = getString(R.string.audio_manager_notification_channel);
      NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // cache is set when the object is built, so normally only the EMPTY case replaces it here.
    if (cache == null || cache == AudioCacheMap.EMPTY)
    {
      cache = new AudioCacheMap(1024, deleteCallback);
    }
    cache.statusListener = statusListener;
    // Each receiver is registered once and listens for its helper's local broadcasts in the
    // default category.
    if (downloaderReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null)
      {
        localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
      }
    }
    if (saverReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null)
      {
        localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
        // The guard is reset so that a stale name cannot block the first save.
        savingFilename = "";
      }
    }
    if (loaderReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null)
      {
        localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
        loadingFilename = "";
      }
    }
    if (updaterReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.welmebex.Anasheed_Mishari_Alafasy.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null)
      {
        localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
      }
    }
  }

  /**
   * Receivers are unregistered first, so no helper result can reach the instance while it is being
   * torn down.
   */
  @Override
  public void onDestroy()
  {
    if (downloaderReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Runs after savingFilename is reset, so an earlier unfinished save cannot block it. Its SAVED
    // broadcast will not be heard, because the saver receiver is already unregistered.
    saveIfChanged();
    if (cache != null)
    {
      // The map may stay reachable through the static registry after this service is gone, so its
      // listeners are detached to stop it calling back into a destroyed service.
      cache.statusListener = null;
      cache.deleteListener = null;
    }
    cache = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }

  /**
   * Dispatches on the action. START and SET_ITEM do nothing, and unknown actions fall through
   * silently. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no FILENAME is given.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent.getAction();
    if (action.equals("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.START"))
    {
      // nothing to do for START
    }
    else if (action.equals("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.SAVE_CACHE"))
    {
      String key = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");
      if ((key == null || key.length() == 0) && currentFilename != null && currentFilename.length() > 0)
      {
        key = currentFilename;
      }
      boolean onlyIfModified = intent.getBooleanExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ONLY_IF_CHANGED", false);
      // ONLY_IF_CHANGED defaults to false, so a SAVE_CACHE without it always saves.
      if (!onlyIfModified || isChangedSinceSave())
      {
        saveFile(key);
      }
    }
    else if (action.equals("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.LOAD_CACHE"))
    {
      String key = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");
      if ((key == null || key.length() == 0) && currentFilename != null && currentFilename.length() > 0)
      {
        key = currentFilename;
      }
      loadFile(key);
    }
    else if (!action.equals("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.SET_ITEM"))
    {
      if (action.equals("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD"))
      {
        String key = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
        boolean forceDownload = intent.getBooleanExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.OVERWRITE", false);
        boolean autoplay = intent.getBooleanExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
        PendingIntent pi = (PendingIntent) intent.getParcelableExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY_INTENT");
        startDownload(key, forceDownload, autoplay, pi);
      }
      else if (action.equals("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE"))
      {
        String key = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
        deleteFile(key);
      }
    }
    // START_NOT_STICKY means the system does not recreate the service after killing it unless new
    // start requests arrive.
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent)
  {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Returning true makes the system call onRebind when clients bind again.
   */
  @Override
  public boolean onUnbind(Intent intent)
  {
    return true;
  }

  final void broadcastCancelled(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * filename must be non-null. Switching to the same file does nothing. The first activation
   * merges entries gathered so far into the loaded map. A later switch registers the outgoing map
   * under its old name, starts saving it, and then activates the new file without merging.
   */
  public final void setCurrentFile(String filename)
  {
    if (filename.length() > 0)
    {
      if (cache != null)
      {
        if (filename.equals(currentFilename))
        {
          return;
        }
        if (currentFilename == null || currentFilename.length() <= 0)
        {
          activateFile(filename, true);
          return;
        }
        AudioCacheService.registerCache(currentFilename, cache);
        saveFile(currentFilename);
      }
      activateFile(filename, false);
    }
  }

  /**
   * False for a null key and while the set is null.
   */
  final boolean isDownloadPending(String key)
  {
    return pendingDownloads != null && key != null && pendingDownloads.contains(key);
  }

  /**
   * Only QUEUED or DOWNLOADING items are cancelled. The pending set and the foreground count are
   * updated later, when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
   */
  public final void cancelDownload(String key)
  {
    if (cache != null && key != null && key.length() > 0)
    {
      CacheState status = cache.getStatus(key);
      if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING)
      {
        Intent intent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", key);
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(intent);
      }
    }
  }

  /**
   * Returns true once the key is cached and storage is writable, even when the path is empty or
   * the asynchronous deletion has not finished. The real outcome arrives as a DELETED or ERROR
   * broadcast. The item stays in the map as READY with kept set to false.
   */
  public final boolean deleteFile(final String key)
  {
    boolean result = false;
    if (cache != null && key != null && key.length() > 0 && StorageUtils.isExternalStorageWritable() && cache.isCached(key))
    {
      final String path = cache.getFilePath(key);
      if (path != null && path.length() > 0)
      {
        File file = new File(path);
        if (file.exists())
        {
          FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
          {
            @Override
            public final void onResult(boolean success)
            {
              if (success)
              {
                cache.setKept(key, false);
                cache.setState(key, CacheState.READY);
                broadcastDeleted(key, path);
              }
              else
              {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
              }
            }
          });
          deleteTask.execute(path);
        }
        else // file is already deleted
        {
          cache.setKept(key, false);
          cache.setState(key, CacheState.READY);
        }
      }
      result = true;
    }
    return result;
  }

  /**
   * Returns CacheItem.empty() when no map is active.
   */
  public final CacheItem getCacheItem(String key)
  {
    CacheItem result;
    if (cache != null)
    {
      result = cache.getItem(key);
    }
    else
    {
      result = CacheItem.empty();
    }
    return result;
  }

  public final boolean hasItem(String key)
  {
    boolean result = false;
    if (cache != null)
    {
      result = cache.hasItem(key);
    }
    return result;
  }

  public final boolean isCached(String key)
  {
    boolean result = false;
    if (cache != null)
    {
      result = cache.isCached(key);
    }
    return result;
  }

  public final String getFilePath(String key)
  {
    String result = "";
    if (cache != null)
    {
      result = cache.getFilePath(key);
    }
    return result;
  }

  public final String getFileName(String key)
  {
    String result = "";
    if (cache != null)
    {
      result = cache.getFileName(key);
    }
    return result;
  }

  final void broadcastLoaded(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Handles results from AudioCacheUpdater, which FileDownloaderReceiver uses for downloads that
   * belong to another cache file. All three outcomes release a pending key and a foreground count,
   * and only SAVED also fires autoplay and broadcasts DOWNLOADED.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCacheUpdater.broadcast.SAVED".equals(action))
      {
        String key = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.KEY");
        if (key != null && key.length() > 0)
        {
          String path = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PATH");
          boolean autoplay = intent.getBooleanExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
          if (autoplay)
          {
            PendingIntent pi = (PendingIntent) intent.getParcelableExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY_INTENT");
            if (pi != null)
            {
              try
              {
                // A cancelled PendingIntent throws CanceledException, which is swallowed, so
                // autoplay is skipped without an error.
                pi.send();
              }
              catch (PendingIntent.CanceledException e)
              {
              }
            }
          }
          // Only keys still pending release a foreground count; any other key just gets the
          // DOWNLOADED broadcast.
          if (isDownloadPending(key))
          {
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
              {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(key, path);
            activeDownloads--;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;
              // Once the last download ends, the map is saved if changed and the foreground
              // notification is removed.
              saveIfChanged();
              stopForeground(true);
            }
          }
          else
          {
            broadcastDownloaded(key, path);
          }
        }
      }
      else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
      {
        String key = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.KEY");
        if (key != null && key.length() > 0)
        {
          if (isDownloadPending(key))
          {
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
              {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
      else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCacheUpdater.broadcast.ERROR".equals(action))
      {
        String key = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.KEY");
        if (key != null && key.length() > 0)
        {
          if (isDownloadPending(key))
          {
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
              {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles every downloader broadcast. A result applies to the active map when it names the
   * current cache file or the key is already in that map. Downloaded results naming another file
   * are also forwarded to AudioCacheUpdater.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUDIO_CACHE_FILENAME");
      // Compared at receive time, so a file switch during a download makes later broadcasts for it
      // count as belonging to another file.
      boolean isCurrentFile = filename != null && filename.equals(currentFilename);
      if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        String key = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
        if (key != null && key.length() > 0)
        {
          if (isCurrentFile || cache.hasItem(key))
          {
            String path = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TO_PATH");
            // The key is re-added to pending here as well, so downloads started elsewhere are
            // tracked until they end.
            cache.setState(key, CacheState.DOWNLOADING);
            addPendingDownload(key);
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadingIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI", key);
            downloadingIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TO_PATH", path);
            localBroadcastManager.sendBroadcast(downloadingIntent);
          }
        }
      }
      if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        String key = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
        if (key != null && key.length() > 0)
        {
          if (isCurrentFile || cache.hasItem(key))
          {
            String path = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TO_PATH");
            // Marked kept before DOWNLOADED is set, so the status listener fires with kept already
            // true.
            cache.setKept(key, true);
            cache.setState(key, CacheState.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false);
            if (autoplay)
            {
              PendingIntent pi = (PendingIntent) intent.getParcelableExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY_INTENT");
              if (pi != null)
              {
                try
                {
                  pi.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                }
              }
            }
            // Computed before the key is removed from pending; checking isDownloadPending after
            // the removal would always give false.
            boolean decrement = (isCurrentFile || isDownloadPending(key));
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
              {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(key, path);
            if (decrement)
            {
              activeDownloads--;
              if (activeDownloads <= 0)
              {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // downloads for another cache file are handed to the updater
          if (!isCurrentFile)
          {
            String path = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TO_PATH");
            if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty())
            {
              Intent forwarderIntent = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null)
              {
                forwarderIntent.putExtras(intent.getExtras());
              }
              forwarderIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.AUDIO_CACHE_FILENAME", filename);
              forwarderIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.KEY", key);
              forwarderIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PATH", path);
              ContextCompat.startForegroundService(AudioCacheService.this, forwarderIntent);
            }
          }
        }
      }
      else if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String key = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
        if (key != null && key.length() > 0)
        {
          if (isCurrentFile || cache.hasItem(key))
          {
            // Both byte counts default to 0 when absent, and the int casts keep only the low 32
            // bits of values above Integer.MAX_VALUE. The notification shows the last path segment
            // after '/' or, failing that, '\\'. For example, "/x/y/a.mp3" shows as "a.mp3".
            long bytesRead = intent.getLongExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.PROGRESS_BYTES", 0);
            long bytesTotal = intent.getLongExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TOTAL_BYTES", 0);
            String path = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.TO_PATH");
            String displayPath = "";
            if (path != null)
            {
              int slash = path.lastIndexOf('/');
              if (slash < 0)
              {
                slash = path.lastIndexOf('\\');
              }
              if (slash >= 0)
              {
                displayPath = path.substring(slash + 1);
              }
              else
              {
                displayPath = path;
              }
            }
            Notification downloaderNotification = getNotificationBuilder()
                .setContentText(displayPath)
                .setProgress((int) bytesTotal, (int) bytesRead, false)
                .build();
            // Uses the same id as the foreground notification, so the progress updates it in
            // place.
            notificationManager.notify(R.id.audio_download_notification, downloaderNotification);
          }
        }
      }
      else if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String key = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
        if (key != null && key.length() > 0)
        {
          if (isCurrentFile || cache.hasItem(key))
          {
            cache.setState(key, CacheState.CANCELLED);
            // Only the current file or a pending key releases a foreground count, the same rule as
            // for DOWNLOADED.
            if (isCurrentFile || isDownloadPending(key))
            {
              if (pendingDownloads != null)
              {
                pendingDownloads.remove(key);
                if (pendingDownloads.isEmpty())
                {
                  pendingDownloads = null;
                }
              }
              activeDownloads--;
              if (activeDownloads <= 0)
              {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
      else if ("com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.ERROR".equals(action))
      {
        String key = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI");
        if (key != null && key.length() > 0)
        {
          if (isCurrentFile || cache.hasItem(key))
          {
            cache.setState(key, CacheState.ERROR);
            String error = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE");
            // A message from the downloader is passed on with the key; without one, the generic
            // ERROR broadcast with an empty FILE is sent.
            if (error != null && error.length() > 0)
            {
              broadcastErrorMessage(key, error);
            }
            else
            {
              broadcastError();
            }
            if (isCurrentFile || isDownloadPending(key))
            {
              if (pendingDownloads != null)
              {
                pendingDownloads.remove(key);
                if (pendingDownloads.isEmpty())
                {
                  pendingDownloads = null;
                }
              }
              activeDownloads--;
              if (activeDownloads <= 0)
              {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }

  }

  /**
   * Handles loader results. Plain loads are matched against currentFilename or loadingFilename.
   * Merge loads fold the active map into the loaded one and then retire the loaded file.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");
        if (filename != null && filename.length() > 0)
        {
          boolean mergeAndDelete = intent.getBooleanExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.MERGE_AND_DELETE", false);
          if (mergeAndDelete)
          {
            // merge the loaded cache into the current one, then delete its file
            boolean loadSuccessful = false;
            if (filename != null && filename.length() > 0)
            {
              if (!(filename.equals(currentFilename)))
              {
                // The loaded map is found through the registry under its own filename. If none is
                // registered, nothing is merged and no LOADED broadcast is sent.
                AudioCacheMap otherCache = AudioCacheService.findCache(filename);
                if (otherCache != null)
                {
                  if (otherCache != null)
                  {
                    otherCache.deleteListener = deleteCallback;
                    otherCache.statusListener = statusListener;
                    if (otherCache != cache)
                    {
                      if (cache != null)
                      {
                        // The active map's entries go into the loaded map, which then becomes
                        // active under the current filename.
                        otherCache.mergeFrom(cache);
                      }
                    }
                    cache = otherCache;
                    AudioCacheService.registerCache(currentFilename, cache);
                  }
                  // getFileStreamPath resolves the name inside the app's private files directory,
                  // where openFileOutput writes.
                  File otherFile = getFileStreamPath(filename);
                  final String path = otherFile.getAbsolutePath();
                  if (otherFile.exists())
                  {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                      @Override
                      public final void onResult(boolean success)
                      {
                      }
                    });
                    deleteTask.execute(path);
                  }
                  // Marked whatever the deletion's result, which is ignored by its empty callback,
                  // so loadAndMerge never asks for this file again.
                  markNotFound(AudioCacheService.this, filename);
                  if (filename != null && filename.length() > 0)
                  {
                    if (caches != null)
                    {
                      // The merged-away filename's registry entry is dropped, leaving the map
                      // registered only under the current filename.
                      caches.remove(filename);
                    }
                  }
                  loadSuccessful = true;
                }
              }
            }
            if (loadSuccessful)
            {
              updateChangeTime();
              broadcastLoaded(filename);
            }
          }
          else
          {
            // A plain load is applied only if its file is still current. activateFile then finds
            // the loaded map and merges in entries gathered while it was loading.
            if (filename.equals(currentFilename))
            {
              activateFile(filename, true);
              if (filename.equals(pendingFilename))
              {
                pendingFilename = "";
              }
              updateChangeTime();
              broadcastLoaded(filename);
              loadingFilename = "";
            }
          }
        }
      }
      else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");
        if (filename != null && filename.equals(loadingFilename))
        {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      }
      else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
      {
        String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.MERGE_AND_DELETE", false);
        // For a merge, a missing file is recorded so the merge is not tried again. For a plain
        // load of the file being loaded, an ERROR broadcast is sent instead.
        if (mergeAndDelete)
        {
          markNotFound(AudioCacheService.this, filename);
        }
        else
        {
          if (filename != null && filename.equals(loadingFilename))
          {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
      else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.MERGE_AND_DELETE", false);
        // Errors from merge loads are dropped without any broadcast.
        if (!mergeAndDelete)
        {
          if (filename != null && filename.equals(loadingFilename))
          {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
    }

  }

  /**
   * Acts only on results for the save it is tracking. SAVED moves lastSaveTime forward, so the map
   * counts as saved. Every outcome clears the guard and then starts any load deferred behind the
   * save.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename))
        {
          updateSaveTime();
          Intent savedIntent = new Intent();
          savedIntent.setAction("com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME", filename);
          localBroadcastManager.sendBroadcast(savedIntent);
          savingFilename = "";
          // The deferred load starts only after the outgoing map has been saved or the save has
          // ended.
          if (pendingFilename != null && pendingFilename.length() > 0)
          {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      }
      else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename))
        {
          broadcastCancelled(filename);
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0)
          {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      }
      else if ("com.welmebex.Anasheed_Mishari_Alafasy.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        String filename = intent.getStringExtra("com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename))
        {
          broadcastError();
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0)
          {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      }
    }

  }

}
