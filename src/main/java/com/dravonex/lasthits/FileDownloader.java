/*
 * Downloads one URL per request to a local path on the IntentService worker thread. It writes to a
 * side file named path plus ".part" and renames it into place only when the body is complete.
 * Every step is reported by local broadcast carrying the request's extras, so listeners match
 * answers by FROM_URI or TO_PATH. A cancelled flag set in onDestroy stops the copy loop between
 * reads, and the partial file is then deleted.
 */
package com.dravonex.lasthits;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI into TO_PATH by HTTP GET. Broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED,
 * ERROR (with ERROR_MESSAGE) or CANCELLED, each with the request's own extras. An existing file is
 * kept unless OVERWRITE, and an answer of an UNACCEPTABLE_MIME_TYPES type is refused.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.dravonex.lasthits.FileDownloader.broadcast.";
    /**
     * Volatile because onDestroy runs on the main thread while the copy loop reads the flag on the
     * worker.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
	super("FileDownloader");
    }

    @Override
    public void onDestroy() {
	cancelled = true;
	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	String fromUri = intent.getStringExtra("com.dravonex.lasthits.extra.FROM_URI");
	File file = new File(intent.getStringExtra("com.dravonex.lasthits.extra.TO_PATH"));
	// An existing target counts as done with no network request, unless OVERWRITE is true.
	if (file.exists() && !intent.getBooleanExtra("com.dravonex.lasthits.extra.OVERWRITE", false)) {
	    AudioCacheSaver.reply(this, BROADCAST + "DOWNLOADED", intent);
	    return;
	}
	AudioCacheSaver.reply(this, BROADCAST + "DOWNLOADING", intent);
	// Writing to a .part file keeps a half-written body off the final path: song.mp3 is filled as
	// song.mp3.part and then renamed.
	File partFile = new File(file.getPath() + ".part");
	HttpURLConnection connection = null;
	try {
	    connection = (HttpURLConnection) new URL(fromUri).openConnection();
	    String accept = intent.getStringExtra("com.dravonex.lasthits.extra.ACCEPT_HEADER");
	    if (accept != null)
		connection.setRequestProperty("Accept", accept);
	    // Any status but 200, such as 404 or 206, becomes an IOException with a message like "HTTP
	    // 404: " followed by the url.
	    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
		throw new IOException("HTTP " + connection.getResponseCode() + ": " + fromUri);
	    // String.valueOf turns a missing content type into "null", and only the part before ';' is
	    // kept, so "audio/mpeg; charset=x" gives "audio/mpeg".
	    String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
	    ArrayList<String> unacceptable = intent.getStringArrayListExtra
		("com.dravonex.lasthits.extra.UNACCEPTABLE_MIME_TYPES");
	    // The type is lower-cased before the lookup, so the list must hold lower-case types to
	    // match.
	    if (unacceptable != null && unacceptable.contains(type.toLowerCase(Locale.ROOT)))
		throw new IOException("Unacceptable type " + type + ": " + fromUri);
	    // -1 when the server sends no length; it is passed on unchanged in TOTAL_BYTES.
	    long total = connection.getContentLengthLong();
	    long position = 0;
	    try (InputStream in = connection.getInputStream();
		 OutputStream out = new FileOutputStream(partFile)) {
		byte[] buffer = new byte[16384];
		// The loop stops at end of stream, where read returns -1, or once cancelled. Each read of
		// up to 16384 bytes sends one PROGRESS broadcast, so a 40000-byte body sends at least
		// three.
		for (int count; !cancelled && (count = in.read(buffer)) > 0; ) {
		    out.write(buffer, 0, count);
		    position += count;
		    // A copy of the request is used so that the progress extras do not build up on the
		    // intent used for the final reply.
		    AudioCacheSaver.reply(this, BROADCAST + "PROGRESS", new Intent(intent)
					  .putExtra("com.dravonex.lasthits.extra.PROGRESS_BYTES", position)
					  .putExtra("com.dravonex.lasthits.extra.TOTAL_BYTES", total));
		}
	    }
	    if (cancelled) {
		// A cancelled download leaves no file behind.
		partFile.delete();
		AudioCacheSaver.reply(this, BROADCAST + "CANCELLED", intent);
	    } else if (partFile.renameTo(file))
		AudioCacheSaver.reply(this, BROADCAST + "DOWNLOADED", intent);
	    else
		throw new IOException("Unable to write " + file);
	} catch (IOException e) {
	    // Any failure, including the status and type checks above, removes the partial file and
	    // reports the exception message.
	    partFile.delete();
	    AudioCacheSaver.reply(this, BROADCAST + "ERROR", new Intent(intent)
				  .putExtra("com.dravonex.lasthits.extra.ERROR_MESSAGE", e.getMessage()));
	} finally {
	    // Runs on every path, including cancellation and errors.
	    if (connection != null)
		connection.disconnect();
	}
    }
}
