/*
 * Holds the cache entries in least recently used order and bounds their number: a put past
 * capacity evicts another entry and deletes its file in the background. writeTo and readFrom turn
 * the map into a JSON array and back in the same order, so a reloaded map keeps its eviction
 * order. mergeFrom copies another map's entries in.
 */
package com.miletia.wildboar.boarsounds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

// Maps a key (the file's URL) to its CacheItem and holds at most capacity entries. The saver and
// updater write a map on a worker thread, so every access holds the map's lock.
public class AudioCacheMap {
    public interface DeleteCallback {
        /**
         * Runs on the main thread after the delete; deleted is true once the file is gone.
         */
        void onDeleteResult(String key, String path, boolean deleted);
    }

    // Sentinel for "no map".
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheApi.AudioCacheStatusListener statusListener;
    /**
     * Read when the delete finishes, not when the entry is dropped, so a callback set in between
     * still hears it.
     */
    DeleteCallback deleteCallback;
    private final int capacity;
    // Access order: the first entry is the least recently used.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    // The key's entry, made when the key is new; a map past its capacity then drops another.
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // The new entry still has priority 0 and an empty path when put runs, since callers
            // set its field afterwards.
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item) {
        items.put(key, item);
        if (items.size() > capacity) {
            // Drop the lowest priority entry, and of those the least recently used.
            Map.Entry<String, CacheItem> drop = null;
            // Scans from least to most recently used and takes an entry only if its priority is
            // strictly lower, so ties keep the older entry. Example, with capacity 3 and order
            // important(1), used(0), old(0), then new: important is taken first, then used
            // replaces it (0 < 1), and old is passed over (0 is not < 0), so used goes.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (!entry.getKey().equals(key)
                        && (drop == null || entry.getValue().priority < drop.getValue().priority)) {
                    drop = entry;
                }
            }
            if (drop != null) {
                String dropKey = drop.getKey();
                String path = drop.getValue().path;
                items.remove(dropKey);
                // An entry with the default empty path is removed with no delete and no callback;
                // otherwise the file is deleted even when deleteCallback is null.
                if (path != null && path.length() > 0) {
                    new FileDeleteTask(deleted -> {
                        DeleteCallback callback = deleteCallback;
                        if (callback != null) {
                            callback.onDeleteResult(dropKey, path, deleted);
                        }
                    }).execute(path);
                }
            }
        }
    }

    public void update(String key, int flags, CacheItem.Status status) {
        // Priority is set first, so a listener hearing the new status already sees the new
        // priority.
        setPriority(key, flags);
        setStatus(key, status);
    }

    public void setStatus(String key, CacheItem.Status status) {
        AudioCacheApi.AudioCacheStatusListener listener;
        synchronized (this) {
            CacheItem item = item(key);
            // Compared and stored under one lock, so two callers setting the same status produce
            // one notice.
            listener = item.status != status ? statusListener : null;
            item.status = status;
        }
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setReady(String key, boolean ready) {
        item(key).ready = ready;
    }

    public synchronized void setPriority(String key, int flags) {
        item(key).priority = flags;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    // Ready, whether or not the entry holds a path.
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.ready;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gets a fresh CacheItem and the map is left unchanged; a found entry is the
        // stored object itself, not a copy.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    // The file name that the key's URL ends in.
    public String getName(String key) {
        return key.substring(key.lastIndexOf('/') + 1);
    }

    // On Android java.io.tmpdir is the app's cache folder.
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    // A path in getDirectory() named for the key, with the key's file extension.
    public String generatePath(String key) {
        String name = getName(key);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        // The same key gives the same UUID and so always one path, while /a/boar.mp3 and
        // /b/boar.mp3 get different names; boar.mp3 keeps .mp3, and a name without a dot gets no
        // extension.
        String id = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getDirectory(), id + extension).getPath();
    }

    // Takes a copy of each of other's entries, replacing its own for the same key.
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under other's lock and put under this one's, never holding both, so two
        // maps merging into each other cannot deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    // Writes the entries as a JSON array, least recently used first.
    public void writeTo(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("path", item.path)
                            .put("ready", item.ready)
                            .put("status", item.status.name())
                            .put("priority", item.priority));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
    }

    // Adds the entries that writeTo wrote.
    public void readFrom(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            synchronized (this) {
                // Entries are put in file order, least recently used first, which rebuilds the
                // access order. A bad entry or an unknown status name stops the loop and leaves
                // the earlier entries added.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    item.path = object.getString("path");
                    item.ready = object.getBoolean("ready");
                    item.status = CacheItem.Status.valueOf(object.getString("status"));
                    item.priority = object.getInt("priority");
                    put(object.getString("key"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
