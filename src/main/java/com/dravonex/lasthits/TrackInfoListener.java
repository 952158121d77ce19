/*
 * Receives the result of TrackInfo.read, which may be null.
 */
package com.dravonex.lasthits;

interface TrackInfoListener {
    /**
     * trackInfo is null when the file has no tags.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
