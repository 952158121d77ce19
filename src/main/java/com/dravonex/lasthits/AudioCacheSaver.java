/*
 * Saves a registered cache map on an IntentService worker that runs as a foreground service, one
 * request at a time. It also supplies two helpers the other cache services share: entering the
 * foreground with a fixed notification, and replying by local broadcast with the request's extras.
 */
package com.dravonex.lasthits;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that app file, then broadcasts SAVED, or
 * ERROR when there is no such map or the file can't be written.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Every service that calls enterForeground uses this id, so they all share one notification
     * slot.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
	super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
	super.onCreate();
	// Called in onCreate, before any intent is handled.
	enterForeground(this);
    }

    /**
     * A service started with startForegroundService must call startForeground soon.
     */
    static void enterForeground(Service service) {
	// The title comes from an app resource and the icon is the platform's download icon.
	service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build());
    }

    /**
     * Broadcasts action with the extras of the request it answers.
     */
    static void reply(Context context, String action, Intent request) {
	// putExtras copies every extra of the request, so the answer carries FILENAME and anything
	// else the sender added; CATEGORY_DEFAULT matches filters that list it.
	LocalBroadcastManager.getInstance(context).sendBroadcast
	    (new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	String fileName = intent.getStringExtra("com.dravonex.lasthits.extra.FILENAME");
	// Only a map that AudioCacheService has registered under this name is saved; an unknown name
	// replies ERROR without touching the file.
	AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
	String result = "ERROR";
	if (map != null) {
	    try {
		map.save(this, fileName);
		result = "SAVED";
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}
	reply(this, "com.dravonex.lasthits.AudioCacheSaver.broadcast." + result, intent);
    }
}
