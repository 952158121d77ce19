/*
 * Robolectric tests of AudioCacheService, driven through its start intents, its public methods and
 * its binder, against a local HTTP server holding two small wav files and an HTML page. setUp
 * resets statics, binds the service, makes cache the current file and runs what that starts. Only
 * then does it register for the result broadcasts, so events from setup are not recorded. Each
 * test issues a command, calls run to deliver everything, and reads the short action names with
 * received. Because received also clears them, each assertion sees only the broadcasts of its own
 * step.
 */
package com.dravonex.lasthits;

import static com.dravonex.lasthits.AndroidHost.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the service's extra keys; the tests build names such as FROM_URI and FILENAME from
     * it.
     */
    private static final String EXTRA = "com.dravonex.lasthits.extra.";
    @Rule
    public TemporaryFolder hits = new TemporaryFolder();
    private HttpServer server;
    private String base;
    private AudioCacheService service;
    /**
     * Filled live by the receiver registered in setUp.
     */
    private List<Intent> events;

    @Before
    public void setUp() throws Exception {
	AndroidHost.reset();
	Files.write(hits.newFile("a.wav").toPath(), new byte[] { 1, 2, 3 });
	Files.write(hits.newFile("b.wav").toPath(), new byte[] { 4, 5 });
	Files.write(hits.newFile("page.html").toPath(), "<html></html>".getBytes());
	server = AndroidHost.serve(hits.getRoot(), 0);
	base = "http://localhost:" + server.getAddress().getPort() + "/";
	service = AndroidHost.cacheService();
	// The current cache file is named before anything is queued, which is why later downloads are
	// found in the file named cache.
	service.setCurrentFile("cache", false);
	run();
	// Registered after the setup run, so only the broadcasts of the test's own steps are
	// collected.
	events = AndroidHost.broadcasts(AudioCacheService.ACTION_FILE_DOWNLOADING,
					AudioCacheService.ACTION_FILE_DOWNLOADED,
					AudioCacheService.ACTION_FILE_ALREADY_IN_CACHE,
					AudioCacheService.ACTION_FILE_DELETED,
					AudioCacheService.ACTION_CACHE_SAVED,
					AudioCacheService.ACTION_CACHE_LOADED,
					AudioCacheService.ACTION_CACHE_ERROR);
    }

    @After
    public void tearDown() {
	server.stop(0);
    }

    private void run() throws Exception {
	AndroidHost.runServices(service);
    }

    /**
     * Calls onStartCommand directly, as the system would for a started intent, then delivers
     * whatever that started.
     */
    private void start(String action, String fromUri) throws Exception {
	service.onStartCommand(new Intent(action).putExtra(EXTRA + "FROM_URI", fromUri), 0, 0);
	run();
    }

    /** The short names of the actions received, then forgets them. */
    private List<String> received() {
	List<String> names = new ArrayList<>();
	for (Intent intent : events)
	    names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
	events.clear();
	return names;
    }

    /**
     * A broadcast PendingIntent with a test action; whether it fired is later read from the
     * broadcasts the application recorded.
     */
    private static PendingIntent autoplay() {
	return PendingIntent.getBroadcast(app(), 0, new Intent("test.AUTOPLAY"),
					  PendingIntent.FLAG_IMMUTABLE);
    }

    private static boolean autoplaySent() {
	for (Intent sent : shadowOf(app()).getBroadcastIntents())
	    if ("test.AUTOPLAY".equals(sent.getAction()))
		return true;
	return false;
    }

    private static Notification downloadNotification() {
	NotificationManager manager = app().getSystemService(NotificationManager.class);
	// Looked up by the notification id; null means it was cancelled or never posted.
	return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadFetchesTheFileShowsProgressAndReusesTheCache() throws Exception {
	// Each progress broadcast records the notification's progress extra at that moment; the 3-byte
	// a.wav yields one broadcast, with progress 3.
	List<Integer> progress = new ArrayList<>();
	IntentFilter filter = new IntentFilter("com.dravonex.lasthits.FileDownloader.broadcast.PROGRESS");
	filter.addCategory(Intent.CATEGORY_DEFAULT);
	LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
		progress.add(downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS));
	    }
	}, filter);
	service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD)
			       .putExtra(EXTRA + "FROM_URI", base + "a.wav")
			       .putExtra(EXTRA + "AUTOPLAY", true)
			       .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay()), 0, 0);
	run();
	// The map is saved only after the download has ended, so SAVED comes last.
	assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), received());
	assertEquals(List.of(3), progress);
	// AUTOPLAY was set, so the pending intent was sent when the download ended.
	assertTrue(autoplaySent());
	// getFilePath gives where the download was stored; its bytes must be those the server sent.
	File file = new File(service.getFilePath(base + "a.wav"));
	assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(file.toPath()));

	// A cache hit fetches nothing and takes no download slot, so the next download's end saves
	// the map and removes the notification.
	start(AudioCacheService.ACTION_DOWNLOAD, base + "a.wav");
	assertEquals(List.of("ALREADY_IN_CACHE"), received());
	start(AudioCacheService.ACTION_DOWNLOAD, base + "b.wav");
	assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), received());
	assertNull(downloadNotification());
	// Loading the cache file again shows that b.wav reached the file on disk, not only the map in
	// memory.
	assertTrue(AudioCacheMap.load(app(), "cache").isCached(base + "b.wav"));

	// OVERWRITE fetches the file again.
	Files.write(new File(hits.getRoot(), "a.wav").toPath(), new byte[] { 9 });
	service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD)
			       .putExtra(EXTRA + "FROM_URI", base + "a.wav")
			       .putExtra(EXTRA + "OVERWRITE", true), 0, 0);
	run();
	assertArrayEquals(new byte[] { 9 }, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadRefusesHtmlAndNeedsTheNetwork() throws Exception {
	// queueDownload returns true once the download is queued; the HTML is refused later, during
	// the fetch.
	assertTrue(service.queueDownload(base + "page.html"));
	run();
	// The refusal shows as ERROR between DOWNLOADING and SAVED, so the map is still saved after a
	// failure.
	assertEquals(List.of("DOWNLOADING", "ERROR", "SAVED"), received());
	assertFalse(service.isCached(base + "page.html"));
	// The failed item stays in the map with status ERROR, while isCached stays false.
	assertEquals(CacheItem.Status.ERROR, service.getItem(base + "page.html").status);

	shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
	// With no active network, queueDownload returns false, starts no service and posts no
	// notification.
	assertFalse(service.queueDownload(base + "a.wav"));
	assertNull(shadowOf(app()).getNextStartedService());
	assertNull(downloadNotification());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
	// The download must finish first, so that there is a file to delete.
	service.queueDownload(base + "a.wav");
	run();
	File file = new File(service.getFilePath(base + "a.wav"));
	// Drops the download's broadcasts so that the delete step's are read alone.
	events.clear();
	start(AudioCacheService.ACTION_DELETE, base + "a.wav");
	assertEquals(List.of("DELETED"), received());
	assertFalse(file.exists());
	assertFalse(service.isCached(base + "a.wav"));
    }

    @Test
    public void saveWritesTheMapOnlyWhenItChanged() throws Exception {
	// With ONLY_IF_CHANGED, a save writes only when the map changed since the last save.
	Intent save = new Intent(AudioCacheService.ACTION_CACHE_SAVE)
	    .putExtra(EXTRA + "FILENAME", "cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
	// setItemStatus changes the map, which is what makes the first save write.
	service.setItemStatus("key", CacheItem.Status.QUEUED);
	service.onStartCommand(save, 0, 0);
	run();
	assertEquals(List.of("SAVED"), received());
	assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.load(app(), "cache").getItem("key").status);

	// Nothing changed since that save, so this request starts no service.
	service.onStartCommand(save, 0, 0);
	assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void currentFileIsLoadedAndMergedWithTheItemsSinceAdded() throws Exception {
	// A map built here and saved under the name other plays the file on disk, holding one cached
	// key, saved.
	AudioCacheMap saved = new AudioCacheMap(null);
	saved.setCached("saved", true);
	saved.save(app(), "other");
	// Loading other as current must keep added, an item set before the load ran.
	service.setCurrentFile("other", true);
	service.setItemStatus("added", CacheItem.Status.QUEUED);
	run();
	assertEquals(List.of("LOADED"), received());
	assertTrue(service.isCached("saved"));
	assertTrue(service.hasItem("added"));

	// A file other than the current one is loaded when asked for, and can be loaded again.
	saved.setCached("third", true);
	saved.save(app(), "third");
	// Loading twice shows that a file already loaded can be loaded again, and each load reports
	// LOADED.
	for (int i = 0; i < 2; i++) {
	    service.onStartCommand(new Intent(AudioCacheService.ACTION_CACHE_LOAD)
				   .putExtra(EXTRA + "FILENAME", "third"), 0, 0);
	    run();
	    assertEquals(List.of("LOADED"), received());
	}
	// Loading third merges its items in while keeping added, which only ever lived in memory.
	assertTrue(service.isCached("third") && service.hasItem("added"));

	// A file that does not exist reports ERROR instead of LOADED.
	service.onStartCommand(new Intent(AudioCacheService.ACTION_CACHE_LOAD)
			       .putExtra(EXTRA + "FILENAME", "missing"), 0, 0);
	run();
	assertEquals(List.of("ERROR"), received());
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIntoTheCurrentOne() throws Exception {
	AudioCacheMap old = new AudioCacheMap(null);
	old.setCached("old", true);
	old.save(app(), "old");
	// The loader runs as an intent service of its own; MERGE_AND_DELETE folds old into the current
	// map and then removes the file.
	Robolectric.buildIntentService(AudioCacheLoader.class, new Intent(app(), AudioCacheLoader.class)
				       .putExtra(EXTRA + "FILENAME", "old")
				       .putExtra(EXTRA + "MERGE_AND_DELETE", true))
	    .create().handleIntent();
	run();
	assertEquals(List.of("LOADED"), received());
	assertTrue(service.isCached("old"));
	assertFalse(app().getFileStreamPath("old").exists());
	// Once the file is gone, isNotFound reports true for old.
	assertTrue(AudioCacheService.isNotFound(app(), "old"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
	// An autoplay download and a doomed HTML download are both queued for cache, then the current
	// file switches to second before anything runs.
	service.startDownload(base + "a.wav", false, true, autoplay());
	service.queueDownload(base + "page.html");
	service.setCurrentFile("second", false);
	run();
	assertTrue(received().contains("DOWNLOADED"));
	// Both downloads, the one that ends and the one that fails, give back their slots.
	assertNull(downloadNotification());
	assertTrue(autoplaySent());
	// The finished item is absent from second's map and recorded in cache, the file that was
	// current when it started.
	assertFalse(service.hasItem(base + "a.wav"));
	assertTrue(AudioCacheMap.load(app(), "cache").isCached(base + "a.wav"));
    }

    @Test
    public void setItemIntentSetsTheStatusAndBroadcastsIt() throws Exception {
	List<Intent> changes = AndroidHost.broadcasts(AudioCacheService.ACTION_CACHE_CHANGED);
	// STATUS is passed by name and read back as the enum value; the CACHE_CHANGED broadcast echoes
	// FILE and STATUS.
	service.onStartCommand(new Intent(AudioCacheService.ACTION_SET_ITEM)
			       .putExtra(EXTRA + "FROM_URI", "key").putExtra(EXTRA + "STATUS", "QUEUED"), 0, 0);
	run();
	assertEquals(CacheItem.Status.QUEUED, service.getItem("key").status);
	assertEquals("key", changes.get(0).getStringExtra(EXTRA + "FILE"));
	assertEquals("QUEUED", changes.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundServiceAnswersQueriesAndBroadcastsEachStatus() throws Exception {
	// Registered before the download, so every status change of b.wav is seen.
	List<Intent> changes = AndroidHost.broadcasts(AudioCacheService.ACTION_CACHE_CHANGED);
	// The binder's getService hands back the test's own instance, so calls through it act on the
	// same map.
	AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(null)).getService();
	assertSame(service, bound);
	bound.queueDownload(base + "b.wav");
	run();
	List<String> statuses = new ArrayList<>();
	// Only changes for b.wav are kept, in the order they were broadcast.
	for (Intent change : changes)
	    if ((base + "b.wav").equals(change.getStringExtra(EXTRA + "FILE")))
		statuses.add(change.getStringExtra(EXTRA + "STATUS"));
	assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
	assertTrue(bound.hasItem(base + "b.wav") && bound.isCached(base + "b.wav"));
	assertEquals(CacheItem.Status.DOWNLOADED, bound.getItem(base + "b.wav").status);
	assertTrue(new File(bound.getFilePath(base + "b.wav")).exists());
    }
}
