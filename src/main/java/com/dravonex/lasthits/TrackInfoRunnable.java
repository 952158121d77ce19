/*
 * Shows dialog 2 with only the item's name and URL, clearing artist, album, year and extra text.
 * It does the same as TrackInfoCallback with a null result, except that the error text is cleared
 * before the fields are set.
 */
package com.dravonex.lasthits;

final class TrackInfoRunnable implements Runnable {
	final Audio539050 audio;
	final AudioItem audioItem;

	TrackInfoRunnable(Audio539050 audio,
			  AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio539050.removeTrackInfoDialog(audio);
		Audio539050.clearErrorText(audio);
		audio.trackName = audioItem.name;
		audio.artistName = "";
		audio.albumName = "";
		audio.yearText = "";
		audio.extraInfo = "";
		audio.trackUrl = audioItem.url;
		Audio539050.buildTrackInfoText(audio);
		audio.trackInfoReady = true;
		audio.showDialog(2);
	}
}
