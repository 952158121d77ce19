/*
 * Robolectric tests of the Audio539050 screen and of AspectRatioImageView. Each test starts from
 * reset statics and a bound cache service. start builds the activity through setup and then runs
 * the services that setup started, so the tracks list is filled before anything is asserted. The
 * track tests read the list's items and the latest dialog or toast. The measuring tests build a
 * view from given attributes and measure it under chosen specs.
 */
package com.dravonex.lasthits;

import static com.dravonex.lasthits.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.ShapeDrawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio539050Test {
    /**
     * Each test gets its own folder, removed afterwards, to hold the files the local server hands
     * out.
     */
    @Rule
    public TemporaryFolder hits = new TemporaryFolder();
    /**
     * Created in setUp and passed to runServices, so cache intents started by the screen reach the
     * same instance the screen binds.
     */
    private AudioCacheService cacheService;

    @Before
    public void setUp() throws Exception {
	AndroidHost.reset();
	cacheService = AndroidHost.cacheService();
    }

    /**
     * setup drives the activity through create, start and resume; runServices then finishes the
     * playlist and cache work those steps began.
     */
    private ActivityController<Audio539050> start() throws Exception {
	ActivityController<Audio539050> screen = Robolectric.buildActivity(Audio539050.class).setup();
	AndroidHost.runServices(cacheService);
	return screen;
    }

    /**
     * Collects the adapter items in list order; the tests compare them with plain track names.
     */
    private static List<Object> shown(Audio539050 screen) {
	ListView tracks = screen.findViewById(R.id.tracks);
	List<Object> names = new ArrayList<>();
	for (int i = 0; i < tracks.getCount(); i++)
	    names.add(tracks.getItemAtPosition(i));
	return names;
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistAndTheNextStartLoadsIt() throws Exception {
	// With no stored playlist, the first start shows three tracks, sets the header image and saves
	// the playlist file with status SAVED.
	ActivityController<Audio539050> first = start();
	assertEquals(List.of("First Light", "Night Drive", "Last Call"), shown(first.get()));
	assertNotNull(((AspectRatioImageView) first.get().findViewById(R.id.header)).getDrawable());
	assertTrue(app().getFileStreamPath(app().getString(R.string.playlist_file)).exists());
	assertEquals(PlaylistStatus.SAVED, Audio539050_PlaylistManager.getStoredStatus(app()));
	first.destroy();

	// Clearing the static playlist makes the second start depend on the file the first one saved,
	// and that load leaves the stored status FRESH.
	Audio539050_PlaylistManager.setCurrentPlaylist(null);
	assertEquals(3, shown(start().get()).size());
	assertEquals(PlaylistStatus.FRESH, Audio539050_PlaylistManager.getStoredStatus(app()));
	// Track URLs are the hits_base_url string followed by a file name, here first_light.wav for
	// the first track.
	assertEquals(app().getString(R.string.hits_base_url) + "first_light.wav",
		     Audio539050_PlaylistManager.getCurrentPlaylist().tracks.get(0).url);
    }

    @Test
    public void tappingATrackShowsItsInfoOrATellsOfFailure() throws Exception {
	// One-byte bodies are enough, because the shadow retriever answers from metadata registered by
	// path, not from the bytes.
	Files.write(hits.newFile("tagged.wav").toPath(), new byte[] { 1 });
	Files.write(hits.newFile("plain.wav").toPath(), new byte[] { 2 });
	HttpServer server = AndroidHost.serve(hits.getRoot(), 0);
	// Port 0 picked a free port, so the URLs must use the port actually bound.
	String base = "http://localhost:" + server.getAddress().getPort() + "/";
	try {
	    Playlist playlist = new Playlist("hits", "Hits");
	    playlist.tracks.add(new AudioItem("Tagged", base + "tagged.wav", "", ""));
	    playlist.tracks.add(new AudioItem("Plain", base + "plain.wav", "", ""));
	    playlist.tracks.add(new AudioItem("Offline", base + "offline.wav", "", ""));
	    // Writing the playlist file beforehand makes the screen show these three tracks: Tagged
	    // has metadata, Plain has none, and Offline is tapped with no network.
	    try (DataOutputStream out = new DataOutputStream
		 (app().openFileOutput(app().getString(R.string.playlist_file), 0))) {
		new Playlist.PlaylistFile(playlist).write(out);
	    }
	    // The metadata must be keyed by the cache path the download lands on, which createPath
	    // derives from the URL.
	    String taggedPath = new AudioCacheMap(null).createPath(base + "tagged.wav");
	    ShadowMediaMetadataRetriever.addMetadata(taggedPath, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
	    ShadowMediaMetadataRetriever.addMetadata(taggedPath, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
	    ShadowMediaMetadataRetriever.addMetadata(taggedPath, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
	    Audio539050 screen = start().get();
	    ListView tracks = screen.findViewById(R.id.tracks);

	    // The tap shows a progress dialog and leaves trackInfoReady false until the services run
	    // and the info dialog takes its place.
	    shadowOf(tracks).performItemClick(0);
	    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	    assertFalse(screen.trackInfoReady);
	    AndroidHost.runServices(cacheService);
	    // The fields that have values are joined by newlines: name, artist, album, year, then the
	    // URL.
	    assertEquals("Tagged\nArtist\nAlbum\n1999\n" + base + "tagged.wav", trackInfo());
	    assertTrue(screen.trackInfoReady);

	    shadowOf(tracks).performItemClick(1);
	    AndroidHost.runServices(cacheService);
	    // With no metadata, only the name and the URL are shown.
	    assertEquals("Plain\n" + base + "plain.wav", trackInfo());

	    // With no active network, the third tap ends in a toast; only the looper is idled and no
	    // services are run.
	    shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
	    shadowOf(tracks).performItemClick(2);
	    shadowOf(Looper.getMainLooper()).idle();
	    assertEquals(app().getString(R.string.unable_to_get_track_info),
			 ShadowToast.getTextOfLatestToast());
	} finally {
	    // Stopping with no delay frees the port even when an assertion failed.
	    server.stop(0);
	}
    }

    /**
     * Fails if the latest dialog has been dismissed; the cast expects the info dialog, not the
     * progress one.
     */
    private static String trackInfo() {
	Dialog dialog = ShadowDialog.getLatestDialog();
	assertTrue(dialog.isShowing());
	return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    /** The size an AspectRatioImageView takes for a drawable of dw x dh, as "WxH". */
    private static String measure(String flags, boolean capped, int dw, int dh, int width, int height) {
	// When capped, the view is limited by the ancestor with id root, at half its width and half
	// its height.
	AttributeSet attributes = (capped
				   ? Robolectric.buildAttributeSet()
				   .addAttribute(R.attr.parentView, "@id/root")
				   .addAttribute(R.attr.widthRatio, "0.5")
				   .addAttribute(R.attr.heightRatio, "0.5")
				   : Robolectric.buildAttributeSet())
	    .addAttribute(R.attr.aspectFlags, flags).build();
	AspectRatioImageView view = new AspectRatioImageView(app(), attributes);
	ShapeDrawable drawable = new ShapeDrawable();
	drawable.setIntrinsicWidth(dw);
	drawable.setIntrinsicHeight(dh);
	view.setImageDrawable(drawable);
	FrameLayout root = new FrameLayout(app());
	root.setId(R.id.root);
	// The root is given 400x300 layout params, so the 0.5 ratios cap the view at 200x150.
	root.setLayoutParams(new FrameLayout.LayoutParams(400, 300));
	root.addView(view);
	// A positive size is passed as EXACTLY and zero as UNSPECIFIED, so flags plus sizes choose
	// which sides are fixed.
	view.measure(MeasureSpec.makeMeasureSpec(width, width > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED),
		     MeasureSpec.makeMeasureSpec(height, height > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED));
	return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewSizesItselfFromItsDrawableWithinTheAncestorCap() {
	// A 600x400 drawable is 3:2, so a fixed width of 300 gives a height of 200.
	assertEquals("300x200", measure("width", false, 600, 400, 300, 0));
	// With the height fixed at 100, the same 3:2 drawable is 150 wide.
	assertEquals("150x100", measure("height", false, 600, 400, 0, 100));
	// With both flags, the square drawable must fit a 200x100 box, so the smaller side wins:
	// 100x100.
	assertEquals("100x100", measure("width|height", false, 400, 400, 200, 100));
	// Half of the root's 400x300 caps the 1000x1000 box to 200x150.
	assertEquals("150x150", measure("width|height", true, 400, 400, 1000, 1000));
	// An ancestor id that is not among the view's ancestors leaves the size uncapped.
	AspectRatioImageView uncapped = new AspectRatioImageView(app(), Robolectric.buildAttributeSet()
	    .addAttribute(R.attr.parentView, "@id/tracks").addAttribute(R.attr.widthRatio, "0.5").build());
	// Setting it as content measures it in a layout pass once the looper is idled; a positive
	// width shows that measuring finished with a size.
	Robolectric.buildActivity(Activity.class).setup().get().setContentView(uncapped);
	shadowOf(Looper.getMainLooper()).idle();
	assertTrue(uncapped.getMeasuredWidth() > 0);
    }
}
