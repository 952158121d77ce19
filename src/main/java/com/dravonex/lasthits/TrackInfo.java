/*
 * Reads the artist, album and year tags of a local file with MediaMetadataRetriever and passes
 * them to a listener on the calling thread. Missing tags become empty strings, and a file with
 * none of the three, or one that cannot be read, gives null.
 */
package com.dravonex.lasthits;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Artist, album and year read from the tags of an audio file.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    private TrackInfo(String artist, String album, String year) {
	this.artist = artist;
	this.album = album;
	this.year = year;
    }

    /**
     * Gives listener the tags of the file at path, or null when it has none.
     */
    static void read(String path, TrackInfoListener listener) {
	MediaMetadataRetriever retriever = new MediaMetadataRetriever();
	TrackInfo trackInfo = null;
	try {
	    retriever.setDataSource(path);
	    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
	    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
	    String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	    // One tag is enough: a year of 1999 alone gives artist and album as empty strings.
	    if (artist != null || album != null || year != null)
		trackInfo = new TrackInfo(artist != null ? artist : "", album != null ? album : "",
					  year != null ? year : "");
	} catch (RuntimeException e) {
	    // not a media file the retriever can read: no tags
	} finally {
	    try {
		// release is always called, even when setDataSource failed, and an IOException from it is
		// ignored.
		retriever.release();
	    } catch (IOException ignore) {
	    }
	}
	// Called after release and outside the try, so an exception thrown by the listener is not
	// taken for a read failure.
	listener.onTrackInfo(trackInfo);
    }
}
