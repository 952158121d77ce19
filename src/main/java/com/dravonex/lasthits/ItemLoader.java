/*
 * Requests one download from AudioCacheService and waits for its local broadcasts, with a receiver
 * registered for each request. A cache-change broadcast about the request's url finishes it with
 * -1 on ERROR or -2 on CANCELLED. A downloaded or already-cached broadcast whose FROM_URI matches
 * finishes it with 0 and sets request.path from TO_PATH. finish always unregisters the receiver
 * and reports the status before calling onItemLoaded.
 */
package com.dravonex.lasthits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Gets an item into the audio cache through the bound AudioCacheService and hears back from its
 * broadcasts. Reports the request status (0 loaded, -1 failed, -2 cancelled, -3 not started) and
 * always ends with onItemLoaded.
 */
final class ItemLoader {
    interface Listener {
	void onItemLoaded(LoadItemRequest loadItemRequest);

	void onRequestStatus(String itemId, int requestStatus);
    }

    private final LocalBroadcastManager broadcastManager;

    ItemLoader(Context context) {
	broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    void load(AudioCacheService service, LoadItemRequest request, Listener listener) {
	// Each load gets its own receiver, so requests for different urls share no state.
	BroadcastReceiver receiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Cache-change broadcasts carry the url in FILE, while download broadcasts carry FROM_URI;
		// statuses other than ERROR and CANCELLED are ignored, and the receiver keeps waiting.
		if (AudioCacheService.ACTION_CACHE_CHANGED.equals(action)) {
		    String status = intent.getStringExtra("com.dravonex.lasthits.extra.STATUS");
		    if (request.url.equals(intent.getStringExtra("com.dravonex.lasthits.extra.FILE"))) {
			if (CacheItem.Status.ERROR.name().equals(status))
			    finish(this, request, listener, -1);
			else if (CacheItem.Status.CANCELLED.name().equals(status))
			    finish(this, request, listener, -2);
		    }
		} else if (request.url.equals(intent.getStringExtra("com.dravonex.lasthits.extra.FROM_URI"))) {
		    // path is set before the listener sees the request, so onItemLoaded can open the file.
		    request.path = intent.getStringExtra("com.dravonex.lasthits.extra.TO_PATH");
		    finish(this, request, listener, 0);
		}
	    }
	};
	IntentFilter filter = new IntentFilter(AudioCacheService.ACTION_FILE_DOWNLOADED);
	filter.addAction(AudioCacheService.ACTION_FILE_ALREADY_IN_CACHE);
	filter.addAction(AudioCacheService.ACTION_CACHE_CHANGED);
	filter.addCategory(Intent.CATEGORY_DEFAULT);
	// Registered before queueDownload, so a broadcast the service sends while queuing is already
	// covered.
	broadcastManager.registerReceiver(receiver, filter);
	// A null service, meaning the binding has not connected, or a false return from queueDownload
	// ends the request at once with -3.
	if (service == null || !service.queueDownload(request.url))
	    finish(receiver, request, listener, -3);
    }

    private void finish(BroadcastReceiver receiver, LoadItemRequest request, Listener listener,
			int status) {
	// Unregistering first keeps later broadcasts from finishing the same request again.
	broadcastManager.unregisterReceiver(receiver);
	listener.onRequestStatus(request.url, status);
	listener.onItemLoaded(request);
    }
}
