/*
 * Declares the callback that an AudioCacheMap calls whenever an entry's status changes.
 */
package com.dravonex.lasthits;

/**
 * Listeners of the audio cache.
 */
public interface AudioCacheListener {
    interface StatusListener {
	void onStatusChanged(String key, CacheItem.Status status);
    }
}
