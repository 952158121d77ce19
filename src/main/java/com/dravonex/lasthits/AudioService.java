/*
 * Holds the playlist last handed over in a static volatile field; both methods just overwrite it,
 * so the latest call wins.
 */
package com.dravonex.lasthits;

/**
 * Keeps the playlist last handed over by Audio539050_PlaylistManager. There is no player in this
 * app, so nothing more is done with it.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void playlistLoaded(Playlist loaded) {
	playlist = loaded;
    }

    static void playlistExpanded(Playlist expanded) {
	playlist = expanded;
    }
}
