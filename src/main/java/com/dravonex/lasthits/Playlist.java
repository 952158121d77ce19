/*
 * Models a playlist and its two sources. PlaylistFile reads and writes it in a fixed binary order,
 * and PlaylistExpander builds it from four parallel string arrays. Both keep a volatile state that
 * another thread can inspect; for the expander, it can also set CANCELLED to stop work between
 * tracks. The file-based constructor copies a loaded playlist's fields and track list and shares
 * its AudioItem objects.
 */
package com.dravonex.lasthits;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of hits: its id and title, where its tracks are fetched from (baseName + namesPrefix
 * + file name), and its tracks.
 */
final class Playlist {
    final String playlistId;
    final String title;
    /**
     * Empty defaults let the file format write every string field without null checks.
     */
    String baseName = "";
    String resourceTag = "";
    String namesPrefix = "";
    String extraArg = "";
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String playlistId, String title) {
	this.playlistId = playlistId;
	this.title = title;
    }

    /**
     * The playlist read by playlistFile.
     */
    Playlist(PlaylistFile playlistFile, Context context) {
	// Throws NullPointerException when the file holds no loaded playlist.
	this(playlistFile.playlist.playlistId, playlistFile.playlist.title);
	baseName = playlistFile.playlist.baseName;
	resourceTag = playlistFile.playlist.resourceTag;
	namesPrefix = playlistFile.playlist.namesPrefix;
	extraArg = playlistFile.playlist.extraArg;
	// The list is new, but the AudioItem objects, which are immutable, are shared.
	tracks.addAll(playlistFile.playlist.tracks);
    }

    /**
     * A playlist saved in, or read from, an app file. READY means nothing has begun yet.
     */
    static final class PlaylistFile {
	enum State { READY, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

	volatile State state = State.READY;
	/**
	 * The file's modification time in milliseconds since the epoch, set at load; 0 until then.
	 */
	long lastModified;
	private Playlist playlist;

	PlaylistFile() {
	}

	PlaylistFile(Playlist playlist) {
	    this.playlist = playlist;
	}

	boolean isReady() {
	    return state == State.READY;
	}

	/**
	 * Reads the app file name. Throws FileNotFoundException when it is absent and IOException
	 * when it is unreadable, after setting FAILED.
	 */
	void load(Context context, String name) throws IOException {
	    state = State.LOADING;
	    try (DataInputStream in = new DataInputStream
		 (new BufferedInputStream(context.openFileInput(name)))) {
		// Read right after opening, so it describes the file being read.
		lastModified = context.getFileStreamPath(name).lastModified();
		// The field order must match write exactly: id, title, four strings, a count, then four
		// strings per track.
		Playlist loaded = new Playlist(in.readUTF(), in.readUTF());
		loaded.baseName = in.readUTF();
		loaded.resourceTag = in.readUTF();
		loaded.namesPrefix = in.readUTF();
		loaded.extraArg = in.readUTF();
		// The loop stops early when another thread moves state off LOADING; the partial playlist
		// is still kept, and the state stays as that thread set it.
		for (int count = in.readInt(); count > 0 && state == State.LOADING; count--)
		    loaded.tracks.add(new AudioItem(in.readUTF(), in.readUTF(),
						    in.readUTF(), in.readUTF()));
		playlist = loaded;
		// Only a load that ran to the end becomes LOADED.
		if (state == State.LOADING)
		    state = State.LOADED;
	    } catch (IOException e) {
		// A missing file and a corrupt one both leave FAILED; the caller tells them apart by the
		// exception type.
		state = State.FAILED;
		throw e;
	    }
	}

	void write(DataOutputStream out) throws IOException {
	    // Any null field makes writeUTF throw, as does a string whose encoding exceeds 65535
	    // bytes.
	    out.writeUTF(playlist.playlistId);
	    out.writeUTF(playlist.title);
	    out.writeUTF(playlist.baseName);
	    out.writeUTF(playlist.resourceTag);
	    out.writeUTF(playlist.namesPrefix);
	    out.writeUTF(playlist.extraArg);
	    out.writeInt(playlist.tracks.size());
	    for (AudioItem track : playlist.tracks) {
		out.writeUTF(track.name);
		out.writeUTF(track.url);
		out.writeUTF(track.description);
		out.writeUTF(track.type);
	    }
	}
    }

    /**
     * Builds a playlist from four parallel arrays: file names, titles, descriptions and types.
     */
    static final class PlaylistExpander {
	enum State { PENDING, EXPANDING, EXPANDED, CANCELLED }

	volatile State state = State.PENDING;
	String baseName = "";
	String resourceTag = "";
	String namesPrefix = "";
	String extraArg = "";
	private final String playlistId;
	private final String title;
	private String[] files;
	private String[] titles;
	private String[] descriptions;
	private String[] types;

	PlaylistExpander(String playlistId, String title) {
	    this.playlistId = playlistId;
	    this.title = title;
	}

	PlaylistExpander withResources(String[] files, String[] titles,
				       String[] descriptions, String[] types) {
	    this.files = files;
	    this.titles = titles;
	    this.descriptions = descriptions;
	    this.types = types;
	    return this;
	}

	/**
	 * The playlist with one track per file, or null once cancelled.
	 */
	Playlist create() {
	    // Only PENDING moves to EXPANDING; a cancel before create leaves CANCELLED in place.
	    synchronized (this) {
		if (state == State.PENDING)
		    state = State.EXPANDING;
	    }
	    Playlist playlist = new Playlist(playlistId, title);
	    playlist.baseName = baseName;
	    playlist.resourceTag = resourceTag;
	    playlist.namesPrefix = namesPrefix;
	    playlist.extraArg = extraArg;
	    // The arrays are indexed together up to files.length, so the other three need at least
	    // that many entries. With baseName "B/", namesPrefix "p/" and file "a.mp3", the url is
	    // "B/p/a.mp3".
	    for (int i = 0; i < files.length && !isCancelled(); i++)
		playlist.tracks.add(new AudioItem(titles[i], baseName + namesPrefix + files[i],
						  descriptions[i], types[i]));
	    // Checked under the same lock as cancel: a cancel is either seen here, giving null, or
	    // comes after EXPANDED is set and is left to the caller.
	    synchronized (this) {
		if (isCancelled())
		    return null;
		state = State.EXPANDED;
	    }
	    return playlist;
	}

	/**
	 * synchronized pairs with the two blocks in create.
	 */
	synchronized void cancel() {
	    state = State.CANCELLED;
	}

	boolean isCancelled() {
	    return state == State.CANCELLED;
	}
    }
}
