package com.welmebex.Anasheed_Mishari_Alafasy;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: a CacheItem per episode URI (the key). Downloaded files live in one cache
 * folder on external storage under the item's fileName. Beyond its capacity the map drops its
 * oldest item, deletes that item's file and reports it to the delete listener. Every setState
 * reports to the status listener.
 */
public class AudioCacheMap {
    /** Told when the map deleted an item's file: the item's key, the file's path, the result. */
    public interface DeleteListener {
        void onDeleted(String fileName, String folderName, boolean success);
    }

    /** A map that holds nothing; stands for "no map yet". */
    public static AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public DeleteListener deleteListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > AudioCacheMap.this.capacity) {
                    dropFile(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    private void dropFile(String key, CacheItem item) {
        File file = new File(getDirectory(), item.fileName);
        if (item.kept && file.exists()) {
            boolean success = file.delete();
            if (deleteListener != null) {
                deleteListener.onDeleted(key, file.getAbsolutePath(), success);
            }
        }
    }

    /** The item of key, added when missing, with a file name made from the key. */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // The hash keeps apart episodes whose URLs end in the same name.
            item.fileName = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
            items.put(key, item);
        }
        return item;
    }

    /** Takes every item of other; where both hold a key, other's item wins. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /** The saved playback position of key in milliseconds, 0 when there is none. */
    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : 0;
    }

    public synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    public void setProgress(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setState(key, state);
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            itemFor(key).state = state;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** The cache folder: audio_cache in the app's files folder on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.welmebex.Anasheed_Mishari_Alafasy/files/audio_cache").getAbsolutePath();
    }

    /** True when key's file is kept in the cache folder. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.kept;
    }

    /**
     * The path of the file in the cache folder for an item's key; any other argument is taken as
     * a bare file name in that folder.
     */
    public synchronized String getFilePath(String keyOrFileName) {
        CacheItem item = items.get(keyOrFileName);
        String fileName = item != null ? item.fileName : keyOrFileName;
        return new File(getDirectory(), fileName).getAbsolutePath();
    }

    /** Where key's file is written while it downloads. */
    public String getTempPath(String key) {
        return getFilePath(key) + ".tmp";
    }

    public synchronized void setPath(String key, String path) {
        itemFor(key).path = path;
    }

    public synchronized void setKept(String key, boolean kept) {
        itemFor(key).kept = kept;
    }

    /** The item of key, or an empty item when the map holds none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** The bare name of key's file, "" when the map holds no item for it. */
    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /** Adds the items of an index file written by write. */
    public synchronized void read(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        char[] buffer = new char[4096];
        int count;
        while ((count = reader.read(buffer)) != -1) {
            text.append(buffer, 0, count);
        }
        try {
            JSONArray array = new JSONArray(text.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = entry.getString("fileName");
                item.kept = entry.getBoolean("kept");
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.progress = entry.getInt("progress");
                item.path = entry.getString("path");
                items.put(entry.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad audio cache index: " + e.getMessage());
        }
    }

    /** Writes every item as a JSON array, one object per key. */
    public synchronized void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject object = new JSONObject();
                object.put("key", entry.getKey());
                object.put("fileName", item.fileName);
                object.put("kept", item.kept);
                object.put("state", item.state.name());
                object.put("progress", item.progress);
                object.put("path", item.path);
                array.put(object);
            }
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        writer.write(array.toString());
        writer.flush();
    }
}
