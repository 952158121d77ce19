/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread.
 * The loaded or expanded result is kept in a static current playlist. A CANCEL request is caught
 * in onStartCommand on the main thread as soon as it is delivered. That path sets a cancelled
 * flag, marks the live file or expander as cancelled and stops the service. Each step records a
 * PlaylistStatus in a field and in SharedPreferences, so static helpers can check progress without
 * a service instance. Results go out as local broadcasts carrying the filename, the playlist id or
 * the status name.
 */
package com.dravonex.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio539050_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance and is shared through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read or cancelled from onStartCommand and onDestroy on the
     * main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Mirrored into SharedPreferences by setStatus; broadcastError and the not-loaded broadcast
     * send this field's name.
     */
    private volatile PlaylistStatus status;
    
    public Audio539050_PlaylistManager() {
super("Audio539050_PlaylistManager");
status = PlaylistStatus.UNKNOWN;
    }
    
    static Intent createLoadIntent(Context context, String filename) {
Intent loadIntent = (new Intent
	("com.dravonex.lasthits.Audio539050.PlaylistManager.action.LOAD",
	 null, context, Audio539050_PlaylistManager.class));
loadIntent.putExtra
    ("com.dravonex.lasthits.PlaylistManager.extra.FILENAME", filename);
// A max age of 0 makes loadPlaylist accept a saved playlist of any age, unlike the one-day default
// used when the extra is absent.
loadIntent.putExtra
    ("com.dravonex.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS",
     0L);
return loadIntent;
    }
    
    private Playlist loadPlaylist(String filename, long maxAge) {
Playlist playlist = null;
playlistFile = new Playlist.PlaylistFile();
if (playlistFile != null) {
    try {
	// The time is taken before loading, so the age is measured from when the request started.
	long now = System.currentTimeMillis();
	playlistFile.load(this, filename);
	// After loading, a file that is ready or failed makes this return null without setting a
	// status, so the caller's LOADING status stays.
	if ((playlistFile.isReady()
	     || playlistFile.state == Playlist.PlaylistFile.State.FAILED))
	    return playlist;
	// With maxAge of one day, a file saved two hours earlier is FRESH; a lastModified in the
	// future gives a negative age and is STALE.
	long age = now - playlistFile.lastModified;
	// A non-positive maxAge accepts a saved playlist of any age.
	if (maxAge <= 0L || age >= 0L && age <= maxAge) {
	    playlist = new Playlist(playlistFile, this);
	    setStatus(PlaylistStatus.FRESH);
	    AudioService.playlistLoaded(playlist);
	} else
	    setStatus(PlaylistStatus.STALE);
    } catch (FileNotFoundException e) {
	setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
	e.printStackTrace();
	setStatus(PlaylistStatus.ERROR_LOADING);
    }
}
return playlist;
    }
    
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
PlaylistStatus status = PlaylistStatus.UNKNOWN;
SharedPreferences sharedPreferences
    = context.getSharedPreferences
    ("com.dravonex.lasthits.Audio539050.PlaylistManager", Context.MODE_PRIVATE);
if (sharedPreferences != null
    && sharedPreferences.contains("STATUS"))
    status
	= PlaylistStatus.valueOf(sharedPreferences.getString
				     ("STATUS",
				      PlaylistStatus.UNKNOWN.name()));
return status;
    }
    
    public static String getActionPrefix() {
return "com.dravonex.lasthits.Audio539050.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist,
			      String filename) {
// A null playlist, or a null or empty filename, skips to the ERROR_SAVING status and the error
// broadcast at the end.
if (playlist != null && filename != null && !"".equals(filename)) {
    setStatus(PlaylistStatus.SAVING);
    playlistFile = new Playlist.PlaylistFile(playlist);
    if (playlistFile == null)
	return;
    try {
	playlistFile.state = Playlist.PlaylistFile.State.SAVING;
	DataOutputStream dataOutputStream = null;
	try {
	    dataOutputStream
		= (new DataOutputStream
		   (new BufferedOutputStream
		    (openFileOutput(filename, Context.MODE_PRIVATE))));
	    playlistFile.write(dataOutputStream);
	    playlistFile.state
		= Playlist.PlaylistFile.State.SAVED;
	} catch (IOException ioe) {
	    playlistFile.state = Playlist.PlaylistFile.State.FAILED;
	    // The state is marked FAILED before rethrowing; the outer catch then falls through to
	    // ERROR_SAVING.
	    throw ioe;
	} finally {
	    if (dataOutputStream != null) {
		try {
		    // The nested finally closes the stream even if flush throws.
		    dataOutputStream.flush();
		} finally {
		    dataOutputStream.close();
		}
	    }
	}
	setStatus(PlaylistStatus.SAVED);
	Intent playlistSavedIntent = new Intent();
	playlistSavedIntent.setAction
	    ("com.dravonex.lasthits.Audio539050.PlaylistManager.broadcast.PLAYLIST_SAVED");
	playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	playlistSavedIntent.putExtra
	    ("com.dravonex.lasthits.PlaylistManager.extra.FILENAME",
	     filename);
	broadcaster.sendBroadcast(playlistSavedIntent);
	// Returning here keeps a successful save from reaching the error status and broadcast below.
	return;
    } catch (IOException ioe) {
	ioe.printStackTrace();
    }
}
setStatus(PlaylistStatus.ERROR_SAVING);
broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus status) {
this.status = status;
SharedPreferences sharedPreferences
    = getSharedPreferences("com.dravonex.lasthits.Audio539050.PlaylistManager",
			   Context.MODE_PRIVATE);
if (sharedPreferences != null) {
    SharedPreferences.Editor editor = sharedPreferences.edit();
    if (editor != null) {
	editor.putString("STATUS", status.name());
	// commit writes synchronously, so the static status readers see the new value once this
	// returns.
	editor.commit();
    }
}
    }
    
    private void broadcastError(String filename, String playlistId) {
Intent intent = new Intent();
intent.setAction
    ("com.dravonex.lasthits.Audio539050.PlaylistManager.broadcast.ERROR");
intent.addCategory(Intent.CATEGORY_DEFAULT);
// The status comes from the field, so setStatus must run before this call; null filename or id
// extras are left out.
intent.putExtra("com.dravonex.lasthits.PlaylistManager.extra.STATUS",
		status.name());
if (filename != null)
    intent.putExtra("com.dravonex.lasthits.PlaylistManager.extra.FILENAME",
		    filename);
if (playlistId != null)
    intent.putExtra("com.dravonex.lasthits.PlaylistManager.extra.PLAYLIST_ID",
		    playlistId);
broadcaster.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
// These helpers read the persisted status, so they reflect the last value written by any instance,
// even after the service has stopped.
PlaylistStatus status = getStoredStatus(context);
return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
PlaylistStatus status = getStoredStatus(context);
return (status == PlaylistStatus.LOADING
	|| status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
PlaylistStatus status = getStoredStatus(context);
return (status == PlaylistStatus.SAVING
	|| status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
super.onCreate();
// onHandleIntent and its helpers broadcast through this, so it must be set before any intent is
// handled.
broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
// While the status is SAVING the file state is left alone, so an ongoing save is not marked
// cancelled; a load or save otherwise in flight is.
if (status != PlaylistStatus.SAVING && playlistFile != null
    && ((playlistFile.state
	 == Playlist.PlaylistFile.State.LOADING)
	|| (playlistFile.state
	    == Playlist.PlaylistFile.State.SAVING)))
    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
if (playlistExpander != null
    && ((playlistExpander.state
	 == Playlist.PlaylistExpander.State.EXPANDING)
	|| (playlistExpander.state
	    == Playlist.PlaylistExpander.State.PENDING)))
    playlistExpander.cancel();
super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
if (intent != null) {
    String action = intent.getAction();
    if ("com.dravonex.lasthits.Audio539050.PlaylistManager.action.LOAD"
	.equals(action)) {
	setStatus(PlaylistStatus.LOADING);
	String filename
	    = intent.getStringExtra("com.dravonex.lasthits.PlaylistManager.extra.FILENAME");
	// When the extra is absent, the max age defaults to one day.
	long maxAge
	    = intent.getLongExtra("com.dravonex.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS",
				  DateUtils.DAY_IN_MILLIS);
	// A missing or empty filename fails at once with ERROR_LOADING, before any file access.
	if (filename == null || "".equals(filename)) {
	    setStatus(PlaylistStatus.ERROR_LOADING);
	    broadcastError(filename, null);
	} else {
	    Playlist playlist = loadPlaylist(filename, maxAge);
	    // Results are only reported when nothing was cancelled and the file is not ready;
	    // otherwise the request ends as CANCELLED_LOADING.
	    if (!(cancelled
		  || (playlistFile != null && playlistFile.isReady())
		  || (playlistExpander != null
		      && playlistExpander.isCancelled()))) {
		// The status name tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
		// still LOADING after the early return in loadPlaylist.
		if (playlist == null) {
		    Intent notLoadedIntent = new Intent();
		    notLoadedIntent.setAction
			("com.dravonex.lasthits.Audio539050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    notLoadedIntent.putExtra
			("com.dravonex.lasthits.PlaylistManager.extra.STATUS",
			 status.name());
		    notLoadedIntent.putExtra
			("com.dravonex.lasthits.PlaylistManager.extra.FILENAME",
			 filename);
		    broadcaster.sendBroadcast(notLoadedIntent);
		    return;
		}
		if (playlist != null) {
		    Intent loadIntent = new Intent();
		    loadIntent.setAction
			("com.dravonex.lasthits.Audio539050.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    // The current playlist is published before the broadcast, so receivers can fetch it
		    // through getCurrentPlaylist.
		    currentPlaylist = playlist;
		    loadIntent.putExtra
			("com.dravonex.lasthits.PlaylistManager.extra.FILENAME",
			 filename);
		    loadIntent.putExtra
			("com.dravonex.lasthits.PlaylistManager.extra.PLAYLIST_ID",
			 playlist.playlistId);
		    broadcaster.sendBroadcast(loadIntent);
		}
		return;
	    }
	    setStatus(PlaylistStatus.CANCELLED_LOADING);
	    broadcastError(filename, null);
	}
    } else if (("com.dravonex.lasthits.Audio539050.PlaylistManager.action.EXPAND"
		.equals(action))) {
	setStatus(PlaylistStatus.EXPANDING);
	// Expansion always starts from the current playlist; without one the request fails with
	// ERROR_EXPANDING and no id.
	Playlist base = currentPlaylist;
	if (base != null) {
	    String playlistId = base.playlistId;
	    // The four array ids default to 0, which is no valid resource, and getStringArray throws
	    // NotFoundException for it, so callers must supply all four.
	    int filesResId
		= (intent.getIntExtra
		   ("com.dravonex.lasthits.PlaylistManager.extra.FILES_RES_ID",
		    0));
	    int titlesResId
		= (intent.getIntExtra
		   ("com.dravonex.lasthits.PlaylistManager.extra.TITLES_RES_ID",
		    0));
	    int descriptionsResId
		= (intent.getIntExtra
		   ("com.dravonex.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		    0));
	    int trackTypesResId
		= (intent.getIntExtra
		   ("com.dravonex.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		    0));
	    String filename
		= intent.getStringExtra("com.dravonex.lasthits.PlaylistManager.extra.FILENAME");
	    // Only an empty filename turns saving off; a null filename keeps the extra, and
	    // savePlaylist then reports ERROR_SAVING.
	    boolean saveAfterExpanding
		= ("".equals(filename)
		   ? false
		   : (intent.getBooleanExtra
		      ("com.dravonex.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		       false)));
	    Playlist expanded = null;
	    if (cancelled) {
		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		broadcastError(null, base.playlistId);
	    } else {
		Resources resources = getResources();
		if (resources != null) {
		    playlistExpander
			= new Playlist.PlaylistExpander(base.playlistId,
							base.title);
		    if (playlistExpander != null) {
			String[] fileNames
			    = resources.getStringArray(filesResId);
			String[] fileTitles
			    = resources.getStringArray(titlesResId);
			String[] fileDescriptions
			    = (resources
			       .getStringArray(descriptionsResId));
			String[] fileTypes
			    = (resources
			       .getStringArray(trackTypesResId));
			// The expander copies the base playlist's naming fields before create builds the
			// expanded playlist.
			playlistExpander.baseName = base.baseName;
			playlistExpander.resourceTag = base.resourceTag;
			playlistExpander.namesPrefix = base.namesPrefix;
			playlistExpander.extraArg = base.extraArg;
			expanded = playlistExpander.withResources(fileNames,
								  fileTitles,
								  fileDescriptions,
								  fileTypes).create();
		    }
		}
	    }
	    // Cancellation is checked first, so a cancelled expander reports CANCELLED_EXPANDING even
	    // if create returned a playlist.
	    if (playlistExpander != null && playlistExpander.isCancelled()) {
		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		broadcastError(null, playlistId);
	    } else if (expanded != null) {
		setStatus(PlaylistStatus.EXPANDED);
		// AudioService is told about the base playlist, then the expanded one replaces it as
		// current before the broadcast.
		AudioService.playlistExpanded(base);
		Intent expandedIntent = new Intent();
		expandedIntent.setAction
		    ("com.dravonex.lasthits.Audio539050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = expanded;
		expandedIntent.putExtra
		    ("com.dravonex.lasthits.PlaylistManager.extra.PLAYLIST_ID",
		     expanded.playlistId);
		broadcaster.sendBroadcast(expandedIntent);
		// The save runs on the same worker thread after the broadcast, moving the status on to
		// SAVING and then SAVED or ERROR_SAVING.
		if (saveAfterExpanding)
		    savePlaylist(expanded, filename);
	    } else {
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, playlistId);
	    }
	} else {
	    setStatus(PlaylistStatus.ERROR_EXPANDING);
	    broadcastError(null, null);
	}
    } else if (("com.dravonex.lasthits.Audio539050.PlaylistManager.action.SAVE"
		.equals(action))) {
	setStatus(PlaylistStatus.SAVING);
	// Saves whatever playlist is current; a null playlist or filename ends as ERROR_SAVING.
	savePlaylist(currentPlaylist,
		     intent.getStringExtra("com.dravonex.lasthits.PlaylistManager.extra.FILENAME"));
    }
}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
if (intent != null
    && ("com.dravonex.lasthits.Audio539050.PlaylistManager.action.CANCEL"
	.equals(intent.getAction()))) {
    // This runs on the main thread when the intent is delivered, so it takes effect while the
    // worker is still busy with an earlier request.
    cancelled = true;
    if (playlistFile != null)
	playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
    if (playlistExpander != null)
	playlistExpander.cancel();
    stopSelf();
}
// The CANCEL intent is still passed on and queued, but onHandleIntent has no branch for it.
return super.onStartCommand(intent, flags, startId);
    }
}
