/*
 * Marks one key as downloaded and cached in a named cache file, then writes that file back. It
 * uses the map AudioCacheService has registered under the name, or else loads it from disk or
 * starts empty, so files that are not registered are still updated.
 */
package com.dravonex.lasthits;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * Records a finished download (KEY at PATH) in the cache file AUDIO_CACHE_FILENAME, which need
 * not be the current one, then broadcasts SAVED with the request's extras, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
	super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
	super.onCreate();
	AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	// The name is read from AUDIO_CACHE_FILENAME, not from FILENAME as the saver does.
	String fileName = intent.getStringExtra("com.dravonex.lasthits.extra.AUDIO_CACHE_FILENAME");
	String key = intent.getStringExtra("com.dravonex.lasthits.extra.KEY");
	String result = "ERROR";
	try {
	    AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
	    // A loaded or new map is not registered anywhere and exists only for this save.
	    if (map == null)
		map = getFileStreamPath(fileName).exists()
		    ? AudioCacheMap.load(this, fileName)
		    : new AudioCacheMap(null);
	    // Path, then cached flag, then status: the status change notifies any listener last, after
	    // the entry is complete.
	    map.setPath(key, intent.getStringExtra("com.dravonex.lasthits.extra.PATH"));
	    map.setCached(key, true);
	    map.setStatus(key, CacheItem.Status.DOWNLOADED);
	    map.save(this, fileName);
	    result = "SAVED";
	} catch (IOException e) {
	    e.printStackTrace();
	}
	AudioCacheSaver.reply(this, "com.dravonex.lasthits.AudioCacheUpdater.broadcast." + result, intent);
    }
}
