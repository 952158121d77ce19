/*
 * Closes dialog 3 on the Audio539050 screen and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.dravonex.lasthits;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio539050 audio;

	TrackInfoErrorRunnable(Audio539050 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio,
			       R.string.unable_to_get_track_info,
			       Toast.LENGTH_LONG).show();
	}
}
