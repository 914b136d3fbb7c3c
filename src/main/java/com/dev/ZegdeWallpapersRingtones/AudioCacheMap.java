/*
 * Keeps cache entries keyed by source URI in an access-ordered LinkedHashMap, so iteration runs
 * from least to most recently used. Setters create entries on demand, and every insertion goes
 * through put, which evicts at most one unpinned entry and deletes its file with a FileDeleter.
 * writeTo and readFrom turn the map into and out of one JSON object keyed by URI, stored with
 * AtomicFile.
 */
package com.dev.ZegdeWallpapersRingtones;

import android.net.Uri;
import android.os.Environment;
import android.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by URI, least recently used first. Past its size the least recently used
 * unpinned entry is dropped and its file deleted. Its methods are synchronized because the saver
 * and the updater write it from their own threads.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String fromUri, String toPath, boolean result);
    }

    /**
     * With size 0, every put that adds an entry tries to evict the least recently used other
     * unpinned entry, and no delete listener is attached.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    StatusListener statusListener;
    DeleteListener deleteListener;

    private final int size;
    /**
     * Access order is true: get and put move an entry to the end and containsKey does not, so
     * getItem refreshes an entry's recency while containsItem leaves it alone.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getAbsolutePath();
    }

    public synchronized boolean containsItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized boolean containsFile(String fromUri) {
        // True when the entry has a non-empty path; whether the file exists is not checked.
        return getPath(fromUri).length() > 0;
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown URI gets a fresh item that is never stored, so a lookup never creates an
        // entry, and changing the returned item does not change the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    public synchronized String getFilename(String fromUri) {
        return new File(getPath(fromUri)).getName();
    }

    public synchronized void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    public synchronized void setPinned(String fromUri, boolean pinned) {
        item(fromUri).pinned = pinned;
    }

    public synchronized void setValue(String fromUri, int value) {
        item(fromUri).value = value;
    }

    public synchronized void setValueWithStatus(String fromUri, int value, CacheItem.Status status) {
        setValue(fromUri, value);
        setStatus(fromUri, status);
    }

    public synchronized void setStatus(String fromUri, CacheItem.Status status) {
        item(fromUri).status = status;
        // The listener runs on the caller's thread with this map's lock held.
        if (statusListener != null) statusListener.onStatusChanged(fromUri, status);
    }

    /**
     * A path in the cache directory named after the URI's last segment, prefixed with a number
     * while that name is taken by a file or an entry.
     */
    public synchronized String createPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // A URI with no path segment, such as one that ends at the host, falls back to the name
        // audio.
        if (name == null || name.length() <= 0) name = "audio";
        File directory = new File(getDirectory());
        String path = new File(directory, name).getAbsolutePath();
        // Checking entries as well as the disk keeps two entries from getting the same path before
        // either file exists. Example: with a.mp3 taken the result is 1_a.mp3, then 2_a.mp3 if
        // that is taken as well.
        for (int i = 1; new File(path).exists() || hasPath(path); i++) {
            path = new File(directory, i + "_" + name).getAbsolutePath();
        }
        return path;
    }

    /**
     * Takes the entries of another map that this one lacks.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // Entries go through put, so eviction applies, and the CacheItem objects are shared
            // with the other map rather than copied.
            if (!items.containsKey(entry.getKey())) put(entry.getKey(), entry.getValue());
        }
    }

    synchronized void writeTo(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("path", item.path).put("status", item.status.name())
                    .put("pinned", item.pinned).put("value", item.value));
        }
        // AtomicFile writes beside the file and renames, so a reader never sees half a file.
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        try {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            atomicFile.finishWrite(out);
        } catch (IOException e) {
            // failWrite drops the new partial file, leaving any earlier file in place, before the
            // exception is rethrown.
            atomicFile.failWrite(out);
            throw e;
        }
    }

    static AudioCacheMap readFrom(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8));
        // Entries go straight into items and bypass put, so a file with more entries than the
        // default size loads in full with no eviction; a missing path, pinned or value becomes
        // empty, false or 0, but status is required.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.path = entry.optString("path");
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.pinned = entry.optBoolean("pinned");
            item.value = entry.optInt("value");
            map.items.put(key, item);
        }
        return map;
    }

    private boolean hasPath(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) return true;
        }
        return false;
    }

    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            put(fromUri, item);
        }
        return item;
    }

    private void put(String fromUri, CacheItem item) {
        items.put(fromUri, item);
        // Past the limit, walk from the least recently used entry, skip pinned ones and the one
        // just added, and remove the first other one; at most one entry goes per call, so if all
        // others are pinned the map stays over size. Example with size 2: entries A pinned and B,
        // adding C removes B and deletes its file.
        if (items.size() <= size) return;
        for (Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator(); it.hasNext(); ) {
            final Map.Entry<String, CacheItem> eldest = it.next();
            if (eldest.getValue().pinned || eldest.getValue() == item) continue;
            it.remove();
            final String path = eldest.getValue().path;
            if (path.length() > 0) {
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean result) {
                        // Runs in onPostExecute on the main thread, after the entry is already
                        // gone from the map.
                        if (deleteListener != null) deleteListener.onDelete(eldest.getKey(), path, result);
                    }
                }).execute(path);
            }
            return;
        }
    }
}
