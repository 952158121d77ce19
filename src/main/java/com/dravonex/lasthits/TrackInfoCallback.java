/*
 * Fills the Audio539050 track-info fields for one item when a lookup answers, then shows dialog 2.
 */
package com.dravonex.lasthits;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio539050 audio;
	final AudioItem audioItem;
	
	TrackInfoCallback(Audio539050 audio,
			  AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio539050.removeTrackInfoDialog(audio);
		audio.trackName = audioItem.name;
		// A null result still shows the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			audio.artistName = trackInfo.artist;
			audio.albumName = trackInfo.album;
			audio.yearText = trackInfo.year;
		} else {
			audio.artistName = "";
			audio.albumName = "";
			audio.yearText = "";
		}
		audio.extraInfo = "";
		audio.trackUrl = audioItem.url;
		// The text is built only after every field is set, and trackInfoReady is set before the
		// dialog is shown.
		Audio539050.buildTrackInfoText(audio);
		audio.trackInfoReady = true;
		Audio539050.clearErrorText(audio);
		audio.showDialog(2);
	}
}
