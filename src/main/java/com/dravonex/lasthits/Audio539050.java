/*
 * Shows the playlist of hits in a list and, on a tap, fetches that track into the audio cache and
 * shows its details in a dialog. onCreate binds AudioCacheService and asks
 * Audio539050_PlaylistManager to load the saved playlist. The manager's local broadcasts then
 * either trigger expandPlaylist, when nothing was loaded, or refill the list from the manager's
 * current playlist. A tap shows progress dialog 3 and hands the track's url to ItemLoader.
 * onTrackLoaded then takes the error, tag or plain path, and the results fill the track fields
 * that buildTrackInfoText joins into the text of alert dialog 2. The static helpers take the
 * activity as an argument and reach its private state through it.
 */
package com.dravonex.lasthits;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The main screen: the header and the playlist of hits. It loads the saved playlist, or expands
 * it from the app's arrays and saves it, and shows a track's info when the track is tapped.
 */
public class Audio539050 extends Activity {
    /**
     * Prefix of the extra names put on the EXPAND intent; each key is this prefix plus a suffix
     * such as FILES_RES_ID.
     */
    private static final String EXTRA = "com.dravonex.lasthits.PlaylistManager.extra.";

    /**
     * Compared with a loaded item's url in onTrackLoaded to choose the error branch;
     * clearErrorText resets it to null.
     */
    String errorText;
    /**
     * This field and the next five are joined by buildTrackInfoText in declaration order, and null
     * or empty ones are skipped.
     */
    String trackName;
    String artistName;
    String albumName;
    String yearText;
    String extraInfo;
    String trackUrl;
    /**
     * Set to false when a tap starts a load.
     */
    boolean trackInfoReady = true;
    /**
     * Read by onCreateDialog only when dialog 2 is first built, so removeTrackInfoDialog must run
     * before a new text can appear.
     */
    private String trackInfoText = "";
    /**
     * Created with the activity on the main thread, so runnables posted from onTrackLoaded run on
     * the main looper.
     */
    private final Handler handler = new Handler();
    private ArrayAdapter<String> trackNames;
    private ItemLoader itemLoader;
    /**
     * Null until the binding connects and again after a disconnect; ItemLoader reports a null
     * service as a request that did not start (-3).
     */
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
	@Override
	@SuppressWarnings("unchecked")
	public void onServiceConnected(ComponentName name, IBinder binder) {
	    // The cast works only with a ServiceBinder of AudioCacheService; any other binder makes it
	    // throw ClassCastException.
	    cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
	    // Passes the service the cache file name from the app's resources.
	    cacheService.setCurrentFile(getString(R.string.audio_cache_file), true);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	    cacheService = null;
	}
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
	    // Any action other than NOT_LOADED, that is LOADED or EXPANDED, means the manager's
	    // current playlist is ready to show.
	    if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED"))
		expandPlaylist();
	    else
		showPlaylist();
	}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.main);
	trackNames = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
	ListView tracks = findViewById(R.id.tracks);
	tracks.setAdapter(trackNames);
	tracks.setOnItemClickListener((parent, view, position, id) -> showTrackInfo(position));
	itemLoader = new ItemLoader(this);

	// All three actions share the manager's broadcast prefix, while the receiver only tests the
	// suffix.
	String prefix = Audio539050_PlaylistManager.getActionPrefix() + "broadcast.";
	IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
	filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
	filter.addAction(prefix + "PLAYLIST_EXPANDED");
	// A broadcast that carries a category matches only if the filter lists that category too, so
	// CATEGORY_DEFAULT is needed here.
	filter.addCategory(Intent.CATEGORY_DEFAULT);
	LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
	// Binding is asynchronous, so a tap before onServiceConnected runs reaches ItemLoader with a
	// null service.
	bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	// The load is started only after the receiver is registered, so the manager's answer cannot go
	// out before anyone listens.
	startService(Audio539050_PlaylistManager.createLoadIntent
		     (this, getString(R.string.playlist_file)));
    }

    @Override
    protected void onDestroy() {
	// Undoes the registration and the binding made in onCreate, so neither outlives the activity.
	LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
	unbindService(cacheConnection);
	super.onDestroy();
    }

    /**
     * Sets the base playlist from the app's settings and expands it from the app's arrays.
     */
    private void expandPlaylist() {
	Playlist base = new Playlist(getString(R.string.playlist_id),
				     getString(R.string.playlist_title));
	// In PlaylistExpander.create every url is baseName + namesPrefix + file name, so this value
	// starts every track url.
	base.baseName = getString(R.string.hits_base_url);
	Audio539050_PlaylistManager.setCurrentPlaylist(base);
	// The intent names the manager class explicitly and passes array resource ids rather than the
	// arrays; FILENAME is the same playlist file that onCreate asks the manager to load.
	startService(new Intent(Audio539050_PlaylistManager.getActionPrefix() + "action.EXPAND",
				null, this, Audio539050_PlaylistManager.class)
		     .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
		     .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
		     .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
		     .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
		     .putExtra(EXTRA + "FILENAME", getString(R.string.playlist_file))
		     .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist() {
	// Clearing first keeps a second broadcast from doubling the list.
	trackNames.clear();
	for (AudioItem track : Audio539050_PlaylistManager.getCurrentPlaylist().tracks)
	    trackNames.add(track.name);
    }

    private void showTrackInfo(int position) {
	// position indexes the manager's tracks directly, because showPlaylist filled the adapter in
	// that same order.
	AudioItem track = Audio539050_PlaylistManager.getCurrentPlaylist().tracks.get(position);
	trackInfoReady = false;
	// Dialog 3 is the indeterminate progress dialog built in onCreateDialog.
	showDialog(3);
	itemLoader.load(cacheService, new LoadItemRequest(track.url),
			new ItemLoadCallback(this, track));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
	// Dialog 2 captures trackInfoText when it is created, and showDialog reuses that instance
	// until removeDialog(2).
	if (id == 2)
	    return new AlertDialog.Builder(this)
		.setMessage(trackInfoText)
		.setPositiveButton(android.R.string.ok, null)
		.create();
	if (id == 3) {
	    ProgressDialog progress = new ProgressDialog(this);
	    progress.setMessage(getString(R.string.status_downloading));
	    progress.setIndeterminate(true);
	    return progress;
	}
	// Other ids go to the Activity default.
	return super.onCreateDialog(id);
    }

    /**
     * The item is loaded, or failed: shows the error, the tags of the cached file, or the name and
     * url alone when nothing was fetched.
     */
    static void onTrackLoaded(Audio539050 audio, AudioItem audioItem, LoadItemRequest request) {
	// There are three outcomes: the error dialog, tags read from the cached file at request.path
	// (TrackInfo.read calls its listener on this same thread), or the item's own fields when no
	// path was set.
	if (audioItem.url.equals(audio.errorText))
	    audio.handler.post(new TrackInfoErrorRunnable(audio));
	else if (request.path != null)
	    TrackInfo.read(request.path, new TrackInfoCallback(audio, audioItem));
	else
	    audio.handler.post(new TrackInfoRunnable(audio, audioItem));
    }

    /**
     * Builds the text of dialog 2 from the track fields, leaving out the empty ones.
     */
    static void buildTrackInfoText(Audio539050 audio) {
	// Example: name "Song", artist "", album null, year "1999", extraInfo "" and url "u" give
	// "Song\n1999\nu".
	StringBuilder text = new StringBuilder();
	for (String field : new String[] { audio.trackName, audio.artistName, audio.albumName,
					   audio.yearText, audio.extraInfo, audio.trackUrl })
	    if (field != null && !field.isEmpty())
		text.append(text.length() > 0 ? "\n" : "").append(field);
	audio.trackInfoText = text.toString();
    }

    /**
     * Drops the previous track's dialog 2, so the next one is built with the new text.
     */
    static void removeTrackInfoDialog(Audio539050 audio) {
	audio.removeDialog(2);
    }

    static void clearErrorText(Audio539050 audio) {
	// Only the field is reset; dialogs already shown are left alone.
	audio.errorText = null;
    }
}
