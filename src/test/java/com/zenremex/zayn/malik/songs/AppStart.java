package com.zenremex.zayn.malik.songs;

import android.content.Intent;

import com.zenremex.zayn.malik.songs.Playlist.PlaylistExpander;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app's services under Robolectric, which plays Android's part here (see README):
 * mvn test -Dtest=AppStart -Durl=AUDIO_URL -Dplaylist=FILE_NAME
 * It downloads the audio URL into the cache and saves the cache, expands the app's arrays into
 * the playlist file and loads it back, then prints every local broadcast that the services sent.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	private static final String APP = "com.zenremex.zayn.malik.songs.";
	private static final String[][] BROADCASTS = {
		{APP + "AudioCache.broadcast.", "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
				"LOADED", "CANCELLED", "SAVED", "ERROR"},
		{APP + "FileDownloader.broadcast.", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR"},
		{APP + "AudioCacheSaver.broadcast.", "SAVED", "ERROR"},
		{APP + "AudioCacheLoader.broadcast.", "LOADED", "FILE_NOT_FOUND", "ERROR"},
		{APP + "AudioCacheUpdater.broadcast.", "SAVED", "ERROR"},
		{Audio485476_PlaylistManager.getActionPrefix() + "broadcast.", "PLAYLIST_SAVED", "PLAYLIST_LOADED",
				"PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}};

	@Test
	public void start() throws Exception {
		String url = System.getProperty("url");
		String playlist = System.getProperty("playlist");
		if ((url == null) || (playlist == null)) {
			throw new IllegalArgumentException("Give -Durl=AUDIO_URL -Dplaylist=FILE_NAME");
		}
		List<String> actions = new ArrayList<String>();
		for (String[] group : BROADCASTS) {
			for (String name : Arrays.asList(group).subList(1, group.length)) {
				actions.add(group[0] + name);
			}
		}
		ServiceHost host = new ServiceHost(actions.toArray(new String[0]));

		host.start(new Intent(APP + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
				.putExtra(APP + "extra.FROM_URI", url));
		host.start(new Intent(APP + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
				.putExtra(APP + "extra.FILENAME", "audio_cache"));

		String extra = "com.zenremex.zayn.malik.songs.PlaylistManager.extra.";
		Audio485476_PlaylistManager.setLastPlaylist(new PlaylistExpander(playlist, "resources").build());
		host.start(new Intent(Audio485476_PlaylistManager.getActionPrefix() + "action.EXPAND", null, host.app,
				Audio485476_PlaylistManager.class)
				.putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(extra + "SAVE_AFTER_EXPANDING", true).putExtra(extra + "FILENAME", playlist));
		host.start(Audio485476_PlaylistManager.createLoadIntent(host.app, playlist));

		for (Intent broadcast : host.broadcasts) {
			System.out.println(broadcast.getAction() + " " + broadcast.getExtras());
		}
		host.close();
	}
}
