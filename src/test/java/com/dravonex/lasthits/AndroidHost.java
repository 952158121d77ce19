/*
 * Test support that stands in for the Android system under Robolectric. reset clears static state
 * and makes AsyncTasks synchronous, serve answers file requests over loopback HTTP, cacheService
 * creates the cache service and wires its binder, runServices drains started services one by one,
 * and broadcasts collects local broadcasts. A test calls reset first, then cacheService. After
 * each action it calls runServices, so that work posted to the main looper, and every service
 * started as a result, has run before it asserts.
 */
package com.dravonex.lasthits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the Android system's part for the tests and the start example: serves files over local
 * HTTP, creates the services the app starts or binds and hands them their intents.
 */
final class AndroidHost {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private AndroidHost() {
    }

    static Application app() {
	return RuntimeEnvironment.getApplication();
    }

    /**
     * Clears what the app keeps in statics from an earlier run in the same sandbox, and runs
     * AsyncTasks on the calling thread.
     */
    static void reset() throws ReflectiveOperationException {
	// Each pair is a class and the name of a static field in it; nulling the field drops what an
	// earlier test in the same sandbox left there.
	for (Object[] field : new Object[][] { { LocalBroadcastManager.class, "mInstance" },
					       { AudioCacheService.class, "cacheMaps" },
					       { Audio539050_PlaylistManager.class, "currentPlaylist" } }) {
	    // getDeclaredField reaches private fields, and setAccessible is needed before set can
	    // write them; the null target is allowed because the fields are static.
	    Field staticField = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
	    staticField.setAccessible(true);
	    staticField.set(null, null);
	}
	// With this executor an AsyncTask's background work runs as soon as it is executed, on the
	// calling thread, so tests need not wait for another thread.
	ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Serves the files of dir on the loopback address; port 0 takes a free one.
     */
    static HttpServer serve(File dir, int port) throws IOException {
	// Binding to the loopback address keeps the server off other interfaces; a backlog of 0 takes
	// the system default.
	HttpServer server = HttpServer.create
	    (new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
	server.createContext("/", exchange -> {
	    // The request path is taken as relative to dir, so /a.wav maps to dir/a.wav; a directory
	    // or a missing name gets 404.
	    File file = new File(dir, exchange.getRequestURI().getPath());
	    if (file.isFile()) {
		String type = URLConnection.guessContentTypeFromName(file.getName());
		// A name whose type the extension does not reveal is sent as audio/mpeg.
		exchange.getResponseHeaders().set("Content-Type", type != null ? type : "audio/mpeg");
		// The file length is announced as the content length, so the body is copied in full before
		// the stream closes.
		exchange.sendResponseHeaders(200, file.length());
		try (OutputStream out = exchange.getResponseBody()) {
		    Files.copy(file.toPath(), out);
		}
	    } else
		exchange.sendResponseHeaders(404, -1);
	    // Closing the exchange ends the response on both branches; for 404 the -1 length already
	    // means no body.
	    exchange.close();
	});
	server.start();
	return server;
    }

    /**
     * Creates AudioCacheService and hands its binder to whoever binds it.
     */
    static AudioCacheService cacheService() {
	// The binder is taken once from this instance, so every bind in the test reaches the same
	// service the test holds.
	AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
	shadowOf(app()).setComponentNameAndServiceForBindService
	    (new ComponentName(app(), AudioCacheService.class), service.onBind(null));
	return service;
    }

    /**
     * Delivers what is posted to the main thread and runs every service started meanwhile, until
     * nothing is left: AudioCacheService as cacheService, the others as new intent services.
     */
    static void runServices(AudioCacheService cacheService) throws ClassNotFoundException {
	// Idling first lets pending main-thread work start its services before the queue is read.
	shadowOf(Looper.getMainLooper()).idle();
	for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
	    // The intent's component names the class to run, which is looked up by name.
	    Class<?> service = Class.forName(intent.getComponent().getClassName());
	    if (service == AudioCacheService.class) {
		// Robolectric records a bind as a start too: a bind has no action, and was answered by
		// cacheService().
		if (intent.getAction() != null)
		    cacheService.onStartCommand(intent, 0, 0);
	    } else
		Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent)
		    .create().handleIntent();
	    // A handled service may post work or start more; idling here brings that into the queue
	    // before the next one is read.
	    shadowOf(Looper.getMainLooper()).idle();
	}
    }

    /**
     * The local broadcasts of the given actions, as they arrive.
     */
    static List<Intent> broadcasts(String... actions) {
	// The list is returned live and filled by the receiver as broadcasts arrive, so callers read
	// it after running the services and may clear it between steps.
	List<Intent> received = new ArrayList<>();
	IntentFilter filter = new IntentFilter();
	for (String action : actions)
	    filter.addAction(action);
	// An intent's categories must all be in the filter, so without DEFAULT a broadcast that
	// carries it would not match.
	filter.addCategory(Intent.CATEGORY_DEFAULT);
	// The receiver is never unregistered; reset nulls the manager's instance field, which is how
	// receivers from an earlier test are dropped.
	LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
		received.add(intent);
	    }
	}, filter);
	return received;
    }
}
