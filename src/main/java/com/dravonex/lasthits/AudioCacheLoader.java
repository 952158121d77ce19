/*
 * Loads a saved cache map on the IntentService worker thread and reports the outcome by local
 * broadcast.
 */
package com.dravonex.lasthits;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved in the app file FILENAME and registers it under that name before
 * broadcasting LOADED; FILE_NOT_FOUND or ERROR otherwise. MERGE_AND_DELETE is echoed.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
	super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	String fileName = intent.getStringExtra("com.dravonex.lasthits.extra.FILENAME");
	// Remains ERROR for any IOException except a missing file, because FileNotFoundException is
	// caught first.
	String result = "ERROR";
	try {
	    // The map is registered only after a complete read, so a failed read registers nothing.
	    AudioCacheService.registerCacheMap(fileName, AudioCacheMap.load(this, fileName));
	    result = "LOADED";
	} catch (FileNotFoundException e) {
	    result = "FILE_NOT_FOUND";
	} catch (IOException e) {
	    e.printStackTrace();
	}
	// The reply carries the request's extras, so listeners can tell which file it was about and
	// whether MERGE_AND_DELETE was set.
	AudioCacheSaver.reply(this, "com.dravonex.lasthits.AudioCacheLoader.broadcast." + result, intent);
    }
}
