/*
 * Keeps a CacheItem for each track URL in a LinkedHashMap in access order with a fixed capacity.
 * Adding a record past the capacity drops the least recently used one and deletes its downloaded
 * file. Status changes reach the StatusListener after the lock is released. load and save share
 * one binary layout, and mergeFrom copies another map's records in.
 */
package com.dralerio.lagudangdutreggae;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: one CacheItem per track URL, the least recently used dropped past the
 * capacity, together with its downloaded file. Downloaded files live in one directory under the
 * app's files folder. Used from the main thread and from worker threads, so every access is
 * synchronized.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean result);
    }

    /**
     * With capacity 0, every record put into this map is removed again at once, so it never holds
     * a record.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument, true, orders entries by access, so get and put move a key to the end
        // and the eldest entry is the least recently used one.
        this.items = new LinkedHashMap<String, CacheItem>(16, .75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. Example: with capacity 2, A and B are stored, A is read and
                // C is added; the size is now 3, so B, the eldest, is removed and its file
                // deleted.
                if (size() <= capacity) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final String key, final CacheItem item) {
        // Only a record marked downloaded and naming a file has something on disk to delete, and
        // the listener is told only when that file existed.
        if (item.cached && (item.fileName.length() > 0)) {
            File file = new File(getDirectory(), item.fileName);
            if (file.exists()) {
                boolean result = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(key, file.getPath(), result);
                }
            }
        }
    }

    /**
     * Creates and stores a new record for an unknown key, so the setters always have a record to
     * write to; every caller already holds the lock.
     */
    private CacheItem obtain(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(final String key, final CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.status != status;
            item.status = status;
        }
        // The listener is copied to a local and called after the synchronized block, so it does
        // not run while this map is locked.
        StatusListener listener = statusListener;
        if (changed && (listener != null)) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.CacheStatus getStatus(final String key) {
        // Because the map is in access order, this lookup also counts as a use and moves the key
        // away from eviction.
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * Sets the status together with the position in the track, in percent.
     */
    public void setStatusAt(final String key, final int progress, final CacheItem.CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setProgress(final String key, final int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setDownloaded(final String key, final boolean downloaded) {
        obtain(key).cached = downloaded;
    }

    public synchronized boolean isCached(final String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.cached;
    }

    /**
     * The full path of the key's file, or "" when the key has none.
     */
    public synchronized String getPath(final String key) {
        CacheItem item = items.get(key);
        if ((item == null) || (item.fileName.length() <= 0)) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * Records the file at path, a file of the cache directory, as the key's file.
     */
    public synchronized void setPath(final String key, final String path) {
        obtain(key).fileName = new File(path).getName();
    }

    /**
     * A path in the cache directory for the key's download, named after the last segment of the
     * URL. A name that another key already uses gets the hash of the URL in front.
     */
    public synchronized String createPath(final String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if ((name == null) || (name.length() <= 0)) {
            name = "audio";
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (name.equals(entry.getValue().fileName) && !key.equals(entry.getKey())) {
                name = Integer.toHexString(key.hashCode()) + "_" + name;
                break;
            }
        }
        return new File(getDirectory(), name).getPath();
    }

    public String getDirectory() {
        return new File(NetworkUtils.context.getFilesDir(), "audio_cache").getPath();
    }

    /**
     * The key's record, or an empty one when the key is not held.
     */
    public synchronized CacheItem getItem(final String key) {
        // The map's own record is returned, so changing its fields changes the map without taking
        // the lock and without a status notification.
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean contains(final String key) {
        return items.containsKey(key);
    }

    public synchronized String getFileName(final String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.fileName : "";
    }

    /**
     * Copies every record of other into this map; where both hold a key, other's record wins.
     */
    public void mergeFrom(final AudioCacheMap other) {
        // other is locked before this map. The records are copied field by field, so the two maps
        // do not share a CacheItem, and puts here still evict past this map's capacity.
        synchronized (other) {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    CacheItem from = entry.getValue();
                    CacheItem item = new CacheItem();
                    item.cached = from.cached;
                    item.fileName = from.fileName;
                    item.status = from.status;
                    item.progress = from.progress;
                    items.put(entry.getKey(), item);
                }
            }
        }
    }

    /**
     * Reads the map saved under fileName in the app's files folder; FileNotFoundException when
     * there is none.
     */
    static AudioCacheMap load(final Context context, final String fileName) throws IOException {
        // The map gets the default capacity and no delete listener. If the file holds more records
        // than that capacity, the earliest ones are evicted while reading, which deletes their
        // downloaded files.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            // The layout must match save: a record count, then for each record the key, the
            // downloaded flag, the file name, the status name and the progress. A count of 0 or
            // less gives an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.cached = in.readBoolean();
                item.fileName = in.readUTF();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                cache.items.put(key, item);
            }
        }
        return cache;
    }

    /**
     * Writes the map under fileName in the app's files folder.
     */
    synchronized void save(final Context context, final String fileName) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            // Records are written in access order, least recently used first, so load rebuilds the
            // same eviction order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.cached);
                out.writeUTF(item.fileName);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
    }
}
