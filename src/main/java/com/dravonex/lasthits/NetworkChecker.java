/*
 * Answers whether there is an active, connected network, using a static context that must be set
 * before the first call.
 */
package com.dravonex.lasthits;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online. AudioCacheService gives it its context when created.
 */
final class NetworkChecker {
    static Context context;

    private NetworkChecker() {
    }

    static boolean isConnected() {
	// A null context throws NullPointerException here; a missing service or no active network
	// counts as offline.
	ConnectivityManager manager
	    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
	return network != null && network.isConnected();
    }
}
