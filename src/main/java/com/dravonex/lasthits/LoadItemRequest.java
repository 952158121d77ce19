/*
 * Carries the url to fetch and, once ItemLoader reports success, the local path; path stays null
 * on failure.
 */
package com.dravonex.lasthits;

/**
 * A request to get the file at url into the audio cache; path is set once it is there.
 */
final class LoadItemRequest {
    final String url;
    String path;

    LoadItemRequest(String url) {
	this.url = url;
    }
}
