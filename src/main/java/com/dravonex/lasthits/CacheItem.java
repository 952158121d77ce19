/*
 * One mutable record of a cached file. Its fields are volatile so writes from a service thread are
 * seen elsewhere, but several fields are not updated together as one step.
 */
package com.dravonex.lasthits;

/**
 * One entry of an AudioCacheMap: where the file of a key is stored and how far it has got.
 */
public final class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    volatile Status status = Status.READY;
    /**
     * Empty rather than null so that AudioCacheMap.save can write it.
     */
    volatile String path = "";
    volatile boolean cached;
    volatile int progress;

    static CacheItem empty() {
	return new CacheItem();
    }
}
