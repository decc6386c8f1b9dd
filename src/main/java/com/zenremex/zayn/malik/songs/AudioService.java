package com.zenremex.zayn.malik.songs;

/**
 * Holds the Playlist that playback is to use. Audio485476_PlaylistManager hands it each
 * playlist that it loads or expands.
 */
public class AudioService {

	/** The playlist that playback is to use, or null if none was loaded or expanded. */
	static volatile Playlist playlist;

	/**
	 * Called when a playlist has been loaded from a file.
	 * @param loaded The loaded Playlist.
	 */
	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/**
	 * Called when a playlist has been expanded.
	 * @param expanded The expanded Playlist.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
