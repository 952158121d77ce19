/*
 * Keeps per-url cache entries in a concurrent map and stores them in a simple binary format. The
 * setters create entries on demand, while readers get a fresh empty CacheItem for unknown keys and
 * so never see null. save writes a count followed by key, path, cached flag and status name for
 * each entry, and load reads back the same sequence, leaving progress at 0. mergeFrom folds
 * another map in, deletes that map's duplicate file in the background and reports the deletion
 * through deleteListener.
 */
package com.dravonex.lasthits;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached audio files by key (their url), saved to and read from an app file by
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
 */
public class AudioCacheMap {
    public interface DeleteListener {
	void onDeleted(String key, String path, boolean result);
    }

    /**
     * This map has no delete listener and is shared, so anything set on it is seen by every user.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /** Folder of the cached files, set by AudioCacheService when it is created. */
    static String directory = "";

    /**
     * Volatile so that a listener set on one thread is seen by the threads that change status.
     */
    volatile AudioCacheListener.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    /**
     * ConcurrentHashMap allows lock-free reads and computeIfAbsent from several threads but
     * rejects null keys, so setStatus or setPath with a null key throws.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
	this.deleteListener = deleteListener;
    }

    boolean contains(String key) {
	// Null is checked first because ConcurrentHashMap throws on a null key.
	return key != null && items.containsKey(key);
    }

    private CacheItem item(String key) {
	// The entry is created on first write, so any setter adds the key: setProgress on an unknown
	// url makes it contained, with status READY.
	return items.computeIfAbsent(key, k -> new CacheItem());
    }

    void setStatus(String key, CacheItem.Status status) {
	CacheItem item = item(key);
	// Listeners hear only real changes, so setting the same status twice notifies once.
	if (item.status != status) {
	    item.status = status;
	    AudioCacheListener.StatusListener listener = statusListener;
	    if (listener != null)
		listener.onStatusChanged(key, status);
	}
    }

    void setCached(String key, boolean cached) {
	item(key).cached = cached;
    }

    void setProgress(String key, int progress) {
	item(key).progress = progress;
    }

    void setPath(String key, String path) {
	item(key).path = path;
    }

    boolean isCached(String key) {
	return getItem(key).cached;
    }

    CacheItem getItem(String key) {
	CacheItem item = key != null ? items.get(key) : null;
	// A new empty item is returned each time, so writing to the result for an unknown key changes
	// nothing in the map.
	return item != null ? item : CacheItem.empty();
    }

    String getPath(String key) {
	return getItem(key).path;
    }

    String getDirectory() {
	return directory;
    }

    /**
     * A path under the directory whose file name is made from the key, distinct per key.
     */
    String createPath(String key) {
	// nameUUIDFromBytes gives the same UUID for the same key in every run, so a url always maps to
	// the same file name; a null key throws.
	return new File(getDirectory(),
			UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString())
	    .getPath();
    }

    /**
     * Adds the items of other that this map lacks. Where both hold a key at different existing
     * paths, this map's file is kept and the other one is deleted.
     */
    void mergeFrom(AudioCacheMap other) {
	for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
	    String key = entry.getKey();
	    // The other map's path for the key, which is "" when it was never set.
	    String path = entry.getValue().path;
	    // putIfAbsent keeps this map's entry when the key is in both, and own is that kept entry;
	    // when own is null, the other map's CacheItem object itself was adopted.
	    CacheItem own = items.putIfAbsent(key, entry.getValue());
	    // A file is deleted only when both files exist at different paths: own at a/x and other at
	    // b/x, both on disk, removes b/x, and if either file is missing nothing is deleted.
	    if (own != null && !path.equals(own.path)
		&& new File(own.path).exists() && new File(path).exists())
		new FileDeleter(result -> {
		    DeleteListener listener = deleteListener;
		    if (listener != null)
			listener.onDeleted(key, path, result);
		}).execute(path);
	}
    }

    void save(Context context, String fileName) throws IOException {
	// Entries are copied first so that a concurrent change cannot make the count written below
	// differ from the entries that follow it.
	Map<String, CacheItem> snapshot = new HashMap<>(items);
	try (DataOutputStream out = new DataOutputStream
	     (new BufferedOutputStream(context.openFileOutput(fileName, 0)))) {
	    out.writeInt(snapshot.size());
	    for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
		out.writeUTF(entry.getKey());
		// writeUTF throws on null; path defaults to "" and status to READY, and progress is not
		// stored.
		out.writeUTF(entry.getValue().path);
		out.writeBoolean(entry.getValue().cached);
		out.writeUTF(entry.getValue().status.name());
	    }
	}
    }

    /**
     * Reads a map saved in the app file; FileNotFoundException when there is none.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
	// A loaded map starts with no delete listener.
	AudioCacheMap map = new AudioCacheMap(null);
	try (DataInputStream in = new DataInputStream
	     (new BufferedInputStream(context.openFileInput(fileName)))) {
	    // A zero or negative count gives an empty map; a file shorter than its count ends in
	    // EOFException, which is an IOException the caller sees.
	    for (int count = in.readInt(); count > 0; count--) {
		CacheItem item = new CacheItem();
		String key = in.readUTF();
		item.path = in.readUTF();
		item.cached = in.readBoolean();
		// valueOf throws IllegalArgumentException for an unknown name, and that is not an
		// IOException.
		item.status = CacheItem.Status.valueOf(in.readUTF());
		map.items.put(key, item);
	    }
	}
	return map;
    }
}
