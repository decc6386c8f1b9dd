package com.zenremex.zayn.malik.songs;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, source, tag, title, description and track type, and its tracks.
 * Audio485476_PlaylistManager loads it from a PlaylistFile, makes it with a PlaylistExpander
 * and writes it with a PlaylistFile.
 */
public class Playlist {

	/** One track of a playlist. */
	public static class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String trackType;

		Track(String file, String title, String description, String trackType) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	public String id;
	public String source;
	public String tag;
	public String title;
	public String description;
	public String trackType;
	public final List<Track> tracks = new ArrayList<Track>();

	private Playlist(String id, String source) {
		this.id = id;
		this.source = source;
	}

	/**
	 * Makes a Playlist from a file that has been loaded.
	 * @param file A PlaylistFile whose load has read the whole file.
	 * @param context The Context that the file was loaded with.
	 */
	Playlist(PlaylistFile file, Context context) {
		this(file.playlist.id, file.playlist.source);
		tag = file.playlist.tag;
		title = file.playlist.title;
		description = file.playlist.description;
		trackType = file.playlist.trackType;
		tracks.addAll(file.playlist.tracks);
	}

	/**
	 * Reads a Playlist from, and writes it to, a file in the app's private files directory.
	 * The file holds the time of writing, the playlist's fields and its tracks.
	 */
	public static class PlaylistFile {

		public enum PlaylistFileState { LOADING, LOADED, WRITING, WRITTEN, FAILED, CANCELLED }

		/** Set to CANCELLED by another thread to stop a load. */
		volatile PlaylistFileState state;

		/** The time, in System.currentTimeMillis(), at which the file was written. */
		long timestamp;

		private final Playlist playlist;
		private volatile boolean valid;

		/** Creates a PlaylistFile to load. */
		PlaylistFile() {
			this(new Playlist((String)null, null));
		}

		/** Creates a PlaylistFile that writes the given Playlist. */
		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/** @return true once a load has read the whole file. */
		boolean isValid() {
			return valid;
		}

		/**
		 * Loads the playlist from the app's private file of the given name.
		 * @throws java.io.FileNotFoundException if there is no such file.
		 * @throws IOException if the file can't be read.
		 */
		void load(Context context, String name) throws IOException {
			state = PlaylistFileState.LOADING;
			DataInputStream in = null;
			try {
				in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)));
				timestamp = in.readLong();
				playlist.id = readString(in);
				playlist.source = readString(in);
				playlist.tag = readString(in);
				playlist.title = readString(in);
				playlist.description = readString(in);
				playlist.trackType = readString(in);
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					if (state == PlaylistFileState.CANCELLED) {
						return;
					}
					playlist.tracks.add(new Track(readString(in), readString(in), readString(in), readString(in)));
				}
				valid = true;
				state = PlaylistFileState.LOADED;
			} catch (IOException ioe) {
				state = PlaylistFileState.FAILED;
				throw ioe;
			} finally {
				if (in != null) {
					in.close();
				}
			}
		}

		/** Writes the time of writing, the playlist's fields and its tracks. */
		void write(DataOutputStream out) throws IOException {
			timestamp = System.currentTimeMillis();
			out.writeLong(timestamp);
			writeString(out, playlist.id);
			writeString(out, playlist.source);
			writeString(out, playlist.tag);
			writeString(out, playlist.title);
			writeString(out, playlist.description);
			writeString(out, playlist.trackType);
			out.writeInt(playlist.tracks.size());
			for (Track track : playlist.tracks) {
				writeString(out, track.file);
				writeString(out, track.title);
				writeString(out, track.description);
				writeString(out, track.trackType);
			}
		}

		private static String readString(DataInputStream in) throws IOException {
			return in.readBoolean() ? in.readUTF() : null;
		}

		private static void writeString(DataOutputStream out, String value) throws IOException {
			out.writeBoolean(value != null);
			if (value != null) {
				out.writeUTF(value);
			}
		}
	}

	/**
	 * Makes a Playlist with a track from each position of the arrays of files, titles,
	 * descriptions and track types. It can be cancelled from another thread.
	 */
	public static class PlaylistExpander {

		public enum ExpanderState { STARTING, RUNNING, FINISHED, CANCELLED }

		volatile ExpanderState state = ExpanderState.STARTING;
		String tag;
		String title;
		String description;
		String trackType;

		private final Playlist playlist;
		private volatile boolean cancelled;

		PlaylistExpander(String id, String source) {
			playlist = new Playlist(id, source);
		}

		void cancel() {
			cancelled = true;
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return cancelled;
		}

		/**
		 * Adds a track for each position of the arrays, and stops when cancelled.
		 * @return This expander.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = ExpanderState.RUNNING;
			int count = Math.min(Math.min(files.length, titles.length), Math.min(descriptions.length, trackTypes.length));
			for (int i = 0; (i < count) && !cancelled; i++) {
				playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			state = cancelled ? ExpanderState.CANCELLED : ExpanderState.FINISHED;
			return this;
		}

		/** @return The Playlist with this expander's fields and tracks. */
		Playlist build() {
			playlist.tag = tag;
			playlist.title = title;
			playlist.description = description;
			playlist.trackType = trackType;
			return playlist;
		}
	}
}
