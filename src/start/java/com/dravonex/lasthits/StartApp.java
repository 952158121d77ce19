/*
 * Runs the app end to end on the JVM with Robolectric and a local HTTP server. After building the
 * activity it calls AndroidHost.runServices twice: once before printing the list, and once after
 * the tap, before printing the latest dialog's message.
 */
package com.dravonex.lasthits;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;

/**
 * Starts the app under Robolectric, which stands in for Android: serves stubs/hits at the hits
 * server's address (this machine), launches the main screen, runs the services it starts, then
 * prints the track list and the track info shown after a tap on the first track.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
	AndroidHost.reset();
	// The port of the resource url decides where the stub server listens, so the app's own url
	// reaches it.
	URL hits = new URL(AndroidHost.app().getString(R.string.hits_base_url));
	HttpServer server = AndroidHost.serve(new File("stubs/hits"), hits.getPort());
	try {
	    AudioCacheService cacheService = AndroidHost.cacheService();
	    Audio539050 screen = Robolectric.buildActivity(Audio539050.class).setup().get();
	    AndroidHost.runServices(cacheService);
	    ListView tracks = screen.findViewById(R.id.tracks);
	    System.out.println("Tracks:");
	    for (int i = 0; i < tracks.getCount(); i++)
		System.out.println("  " + tracks.getItemAtPosition(i));
	    // Clicking position 0 needs the list to hold at least one track.
	    shadowOf(tracks).performItemClick(0);
	    AndroidHost.runServices(cacheService);
	    // ProgressDialog also extends AlertDialog, so the cast succeeds either way; what gets
	    // printed is the message of whichever dialog was shown last.
	    System.out.println("Track info:\n"
			       + shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	} finally {
	    // Stopped with no delay, even when the run fails.
	    server.stop(0);
	}
    }
}
