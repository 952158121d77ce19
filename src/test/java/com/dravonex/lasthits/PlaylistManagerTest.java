/*
 * Robolectric tests of Audio539050_PlaylistManager as an intent service. Each test sends it
 * expand, save, load and cancel intents, then reads the result broadcasts and the status the
 * service stores in shared preferences. handle creates a fresh service per call and passes it
 * every intent in order: cancel through onStartCommand, the rest through onHandleIntent. It then
 * idles the main looper so the broadcasts arrive. The current playlist is a static that tests set
 * or clear to choose what the service works on.
 */
package com.dravonex.lasthits;

import static com.dravonex.lasthits.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts share this prefix: action adds action. plus a name, and received
     * strips broadcast. from the results.
     */
    private static final String PREFIX = "com.dravonex.lasthits.Audio539050.PlaylistManager.";
    /**
     * Extra keys use a prefix of their own, different from the actions'.
     */
    private static final String EXTRA = "com.dravonex.lasthits.PlaylistManager.extra.";
    private List<Intent> results;

    @Before
    public void setUp() throws Exception {
	AndroidHost.reset();
	results = AndroidHost.broadcasts(PREFIX + "broadcast.PLAYLIST_LOADED",
					 PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
					 PREFIX + "broadcast.PLAYLIST_EXPANDED",
					 PREFIX + "broadcast.PLAYLIST_SAVED",
					 PREFIX + "broadcast.ERROR");
    }

    private static Intent action(String name) {
	// An explicit intent: the action, no data, and the manager class as component.
	return new Intent(PREFIX + "action." + name, null, app(), Audio539050_PlaylistManager.class);
    }

    private static Intent expand() {
	// The track arrays are passed as resource ids; expansion builds the tracks from them.
	return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
	    .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
	    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
	    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    private static Playlist playlist() {
	Playlist playlist = new Playlist("hits", "Hits");
	playlist.baseName = "http://localhost/";
	playlist.namesPrefix = "audio/";
	return playlist;
    }

    private static void handle(Intent... intents) {
	Audio539050_PlaylistManager manager
	    = Robolectric.buildIntentService(Audio539050_PlaylistManager.class).create().get();
	for (Intent intent : intents) {
	    // Cancel goes through onStartCommand, and the test shows that a cancel sent first drops
	    // the load and the expansion handled after it.
	    if (intent.getAction().endsWith("CANCEL"))
		manager.onStartCommand(intent, 0, 1);
	    else
		manager.onHandleIntent(intent);
	}
	// Broadcasts are delivered once the main looper idles, so results read after handle hold
	// everything that was sent.
	shadowOf(Looper.getMainLooper()).idle();
    }

    /** The actions received, with the STATUS extra after those that have one. */
    private List<String> received() {
	List<String> names = new ArrayList<>();
	for (Intent intent : results) {
	    String status = intent.getStringExtra(EXTRA + "STATUS");
	    // The action minus the prefix and broadcast., plus the STATUS extra, so a NOT_FOUND status
	    // on PLAYLIST_NOT_LOADED reads as PLAYLIST_NOT_LOADED NOT_FOUND.
	    names.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length())
		      + (status != null ? " " + status : ""));
	}
	results.clear();
	return names;
    }

    @Test
    public void expandBuildsOneTrackPerFileAndSavesWhenAsked() {
	// Expansion fills the current playlist, so one is set first.
	Audio539050_PlaylistManager.setCurrentPlaylist(playlist());
	handle(expand().putExtra(EXTRA + "FILENAME", "hits.pl")
	       .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
	Playlist expanded = Audio539050_PlaylistManager.getCurrentPlaylist();
	assertEquals(3, expanded.tracks.size());
	assertEquals("Night Drive", expanded.tracks.get(1).name);
	assertEquals("http://localhost/audio/night_drive.wav", expanded.tracks.get(1).url);
	assertTrue(app().getFileStreamPath("hits.pl").exists());

	// With no current playlist, expansion fails with ERROR_EXPANDING.
	Audio539050_PlaylistManager.setCurrentPlaylist(null);
	handle(expand());
	assertEquals(List.of("ERROR ERROR_EXPANDING"), received());
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndLoadReadsItBack() {
	Playlist playlist = playlist();
	playlist.tracks.add(new AudioItem("One", "http://localhost/audio/one.wav", "first", "single"));
	Audio539050_PlaylistManager.setCurrentPlaylist(playlist);
	handle(action("SAVE").putExtra(EXTRA + "FILENAME", "saved.pl"));
	// The saved broadcast carries the name of the file it wrote.
	assertEquals("saved.pl", results.get(0).getStringExtra(EXTRA + "FILENAME"));
	assertEquals(List.of("PLAYLIST_SAVED"), received());
	assertEquals(PlaylistStatus.SAVED, Audio539050_PlaylistManager.getStoredStatus(app()));

	Audio539050_PlaylistManager.setCurrentPlaylist(null);
	// Clearing the static first means the loaded tracks can only come from the file.
	handle(Audio539050_PlaylistManager.createLoadIntent(app(), "saved.pl"));
	assertEquals("hits", results.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
	assertEquals(List.of("PLAYLIST_LOADED"), received());
	AudioItem track = Audio539050_PlaylistManager.getCurrentPlaylist().tracks.get(0);
	assertEquals("http://localhost/audio/one.wav", track.url);
	assertEquals("single", track.type);
	// A load leaves the stored status FRESH, where the save had left SAVED.
	assertEquals(PlaylistStatus.FRESH, Audio539050_PlaylistManager.getStoredStatus(app()));

	// An empty file name makes the save fail with ERROR_SAVING.
	handle(action("SAVE").putExtra(EXTRA + "FILENAME", ""));
	assertEquals(List.of("ERROR ERROR_SAVING"), received());
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() {
	handle(Audio539050_PlaylistManager.createLoadIntent(app(), "missing.pl"));
	assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), received());

	Audio539050_PlaylistManager.setCurrentPlaylist(playlist());
	handle(action("SAVE").putExtra(EXTRA + "FILENAME", "old.pl"));
	// The file is aged two hours, past the one-hour MAX_AGE_MILLISECS, so it is reported STALE
	// instead of being loaded.
	app().getFileStreamPath("old.pl").setLastModified(System.currentTimeMillis() - 7_200_000L);
	// Drops the save's broadcast so only the load's result is read.
	results.clear();
	handle(action("LOAD").putExtra(EXTRA + "FILENAME", "old.pl")
	       .putExtra(EXTRA + "MAX_AGE_MILLISECS", 3_600_000L));
	assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), received());

	// An empty name is an error, unlike a missing file, which reports NOT_FOUND.
	handle(Audio539050_PlaylistManager.createLoadIntent(app(), ""));
	assertEquals(List.of("ERROR ERROR_LOADING"), received());
    }

    @Test
    public void cancelDropsTheLoadAndTheExpansion() {
	Audio539050_PlaylistManager.setCurrentPlaylist(playlist());
	handle(action("SAVE").putExtra(EXTRA + "FILENAME", "kept.pl"));
	results.clear();
	// A cancel, then a load and an expansion: both are dropped, each with its own CANCELLED error,
	// in the order they were handled.
	handle(action("CANCEL"), Audio539050_PlaylistManager.createLoadIntent(app(), "kept.pl"), expand());
	List<String> names = received();
	// Only the first two results are fixed; later ones may come, but none may be a success.
	assertEquals(List.of("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), names.subList(0, 2));
	assertFalse(names.contains("PLAYLIST_LOADED") || names.contains("PLAYLIST_EXPANDED"));
    }

    @Test
    public void storedStatusIsReadByOtherComponents() {
	// Before any work the status is UNKNOWN; a load of a missing file then stores NOT_FOUND.
	assertEquals(PlaylistStatus.UNKNOWN, Audio539050_PlaylistManager.getStoredStatus(app()));
	handle(Audio539050_PlaylistManager.createLoadIntent(app(), "none.pl"));
	assertEquals(PlaylistStatus.NOT_FOUND, Audio539050_PlaylistManager.getStoredStatus(app()));
	assertFalse(Audio539050_PlaylistManager.isLoadingOrExpanding(app()));

	// What the service stores while it works, as another component reads it.
	for (PlaylistStatus status : new PlaylistStatus[] { PlaylistStatus.LOADING,
							    PlaylistStatus.EXPANDING,
							    PlaylistStatus.SAVING }) {
	    // commit writes the value at once, so the checks below read it.
	    app().getSharedPreferences("com.dravonex.lasthits.Audio539050.PlaylistManager", 0)
		.edit().putString("STATUS", status.name()).commit();
	    // EXPANDING counts for both combined checks, LOADING only for loading-or-expanding, and
	    // SAVING only for saving-or-expanding.
	    assertEquals(status == PlaylistStatus.EXPANDING,
			 Audio539050_PlaylistManager.isExpanding(app()));
	    assertEquals(status != PlaylistStatus.SAVING,
			 Audio539050_PlaylistManager.isLoadingOrExpanding(app()));
	    assertEquals(status != PlaylistStatus.LOADING,
			 Audio539050_PlaylistManager.isSavingOrExpanding(app()));
	}
    }
}
