/*
 * Drives Audio485476_PlaylistManager through ServiceHost with save, load, expand and cancel
 * intents, and checks the status from readStatus, the local broadcasts, the saved files, and the
 * static last playlist shared with AudioService.playlist. setUp resets both statics, so each test
 * starts from the one-track playlist built by first(). describe flattens a playlist into one
 * string, so playlists are compared by their field values rather than by identity. Several tests
 * save a file first and then load it, expand it or cancel around it.
 */
package com.zenremex.zayn.malik.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zenremex.zayn.malik.songs.Playlist.PlaylistExpander;
import com.zenremex.zayn.malik.songs.Playlist.PlaylistFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extras use this fixed prefix, while actions use the one the manager reports.
	 */
	private static final String EXTRA = "com.zenremex.zayn.malik.songs.PlaylistManager.extra.";
	private static final String PREFIX = Audio485476_PlaylistManager.getActionPrefix();
	private ServiceHost host;

	@Before
	public void setUp() {
		host = new ServiceHost(PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR",
				PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
				PREFIX + "broadcast.PLAYLIST_EXPANDED");
		Audio485476_PlaylistManager.setLastPlaylist(first());
		AudioService.playlist = null;
	}

	@After
	public void tearDown() {
		host.close();
	}

	private static Playlist first() {
		PlaylistExpander expander = new PlaylistExpander("id1", "source1");
		expander.tag = "tag1";
		expander.title = "title1";
		expander.description = "description1";
		expander.trackType = "audio";
		// The four parallel arrays give one track: file "f", title "t", description "d", type
		// "audio/mpeg".
		return expander.expand(new String[] {"f"}, new String[] {"t"}, new String[] {"d"}, new String[] {"audio/mpeg"}).build();
	}

	private static String describe(Playlist playlist) {
		// Playlist fields are joined with no separator; only tracks are separated by '|'.
		StringBuilder text = new StringBuilder(playlist.id + playlist.source + playlist.tag + playlist.title
				+ playlist.description + playlist.trackType);
		for (Playlist.Track track : playlist.tracks) {
			text.append('|').append(track.file + track.title + track.description + track.trackType);
		}
		return text.toString();
	}

	private Intent intent(String action) {
		return new Intent(PREFIX + "action." + action, null, host.app, Audio485476_PlaylistManager.class);
	}

	private void save(String filename) throws Exception {
		host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", filename));
	}

	private Intent load(String filename) throws Exception {
		// Returns the newest recorded broadcast, which is the load's answer, whether that is
		// loaded, not loaded or an error.
		host.start(Audio485476_PlaylistManager.createLoadIntent(host.app, filename));
		return host.broadcasts.get(host.broadcasts.size() - 1);
	}

	private PlaylistStatus status() {
		return Audio485476_PlaylistManager.readStatus(host.app);
	}

	@Test
	public void savesTheLastPlaylist() throws Exception {
		save("list");
		assertEquals(PlaylistStatus.SAVED, status());
		assertEquals("list", host.sent("PLAYLIST_SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
		PlaylistFile file = new PlaylistFile();
		file.load(host.app, "list");
		// Reads the file back through PlaylistFile, so the check covers what was written to disk.
		assertEquals(describe(first()), describe(new Playlist(file, host.app)));
	}

	@Test
	public void loadsASavedPlaylist() throws Exception {
		save("list");
		// Cleared so that the playlist checked afterwards can only have come from the file.
		Audio485476_PlaylistManager.setLastPlaylist(null);
		Intent loaded = load("list");
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
		assertEquals("list", loaded.getStringExtra(EXTRA + "FILENAME"));
		assertEquals("id1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals(describe(first()), describe(Audio485476_PlaylistManager.getLastPlaylist()));
		// A load installs the same instance in AudioService.
		assertSame(Audio485476_PlaylistManager.getLastPlaylist(), AudioService.playlist);
	}

	@Test
	public void loadReportsMissingStaleBrokenAndUnnamedFiles() throws Exception {
		assertEquals("NOT_FOUND", load("missing").getStringExtra(EXTRA + "STATUS"));

		// createLoadIntent keeps the default maximum age of one day.
		save("old");
		RandomAccessFile old = new RandomAccessFile(host.app.getFileStreamPath("old"), "rw");
		// writeLong puts eight big-endian bytes at the start of the file, a time 2 × 86400000 ms,
		// or 48 hours, in the past.
		old.writeLong(System.currentTimeMillis() - 2 * 86400000L);
		old.close();
		assertEquals("STALE", load("old").getStringExtra(EXTRA + "STATUS"));

		// Mode 0 is MODE_PRIVATE; three bytes cannot be loaded as a playlist.
		OutputStream broken = host.app.openFileOutput("broken", 0);
		broken.write(new byte[] {1, 2, 3});
		broken.close();
		assertEquals("ERROR_LOADING", load("broken").getStringExtra(EXTRA + "STATUS"));

		// An empty name gives a broadcast.ERROR rather than PLAYLIST_NOT_LOADED.
		Intent error = load("");
		assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
		assertEquals("ERROR_LOADING", error.getStringExtra(EXTRA + "STATUS"));
		assertEquals(0, host.sent("PLAYLIST_LOADED").size());
	}

	@Test
	public void expandsTheArraysAndSavesTheResult() throws Exception {
		// The track arrays come from resources, while the id, tag, title, description and type
		// stay those of the playlist from first(), as the assertions below show.
		host.start(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded"));
		Playlist expanded = Audio485476_PlaylistManager.getLastPlaylist();
		assertSame(expanded, AudioService.playlist);
		assertEquals("id1", host.sent("PLAYLIST_EXPANDED").get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
		assertEquals(titles.length, expanded.tracks.size());
		// Index 2 expects each resource array to hold at least three entries.
		assertEquals(titles[2], expanded.tracks.get(2).title);
		assertEquals(host.app.getResources().getStringArray(R.array.playlist_files)[2], expanded.tracks.get(2).file);
		assertEquals("tag1title1description1audio", expanded.tag + expanded.title + expanded.description + expanded.trackType);
		assertEquals(PlaylistStatus.SAVED, status());
		// Exactly one save, the one asked for by SAVE_AFTER_EXPANDING.
		assertEquals(1, host.sent("PLAYLIST_SAVED").size());
		load("expanded");
		assertEquals(describe(expanded), describe(Audio485476_PlaylistManager.getLastPlaylist()));
	}

	@Test
	public void expandWithoutAPlaylistAndSaveWithoutANameFail() throws Exception {
		Audio485476_PlaylistManager.setLastPlaylist(null);
		host.start(intent("EXPAND"));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
		assertEquals("ERROR_EXPANDING", host.sent("broadcast.ERROR").get(0).getStringExtra(EXTRA + "STATUS"));

		Audio485476_PlaylistManager.setLastPlaylist(first());
		save("");
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
		// Index 1 is the second error, after the failed expand above.
		assertEquals("ERROR_SAVING", host.sent("broadcast.ERROR").get(1).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelEndsALoadOrAnExpandStartedAfterIt() throws Exception {
		save("list");
		cancelBefore(Audio485476_PlaylistManager.createLoadIntent(host.app, "list"), PlaylistStatus.CANCELLED_LOADING);
		cancelBefore(intent("EXPAND"), PlaylistStatus.CANCELLED_EXPANDING);
		assertEquals(0, host.sent("PLAYLIST_LOADED").size() + host.sent("PLAYLIST_EXPANDED").size());
	}

	/**
	 * Uses its own controller instead of ServiceHost, so that CANCEL (start id 1) and the job
	 * (start id 2) are both queued before idle runs them in order. Counting errors first checks
	 * that exactly one new ERROR, carrying the cancelled status, was sent. The controller is
	 * destroyed here because host.close does not track it.
	 */
	private void cancelBefore(Intent job, PlaylistStatus cancelled) {
		int errors = host.sent("broadcast.ERROR").size();
		ServiceController<Audio485476_PlaylistManager> controller =
				Robolectric.buildService(Audio485476_PlaylistManager.class).create();
		controller.withIntent(intent("CANCEL")).startCommand(0, 1);
		controller.withIntent(job).startCommand(0, 2);
		ServiceHost.idle(controller.get());
		assertEquals(cancelled, status());
		assertEquals(errors + 1, host.sent("broadcast.ERROR").size());
		assertEquals(cancelled.name(), host.sent("broadcast.ERROR").get(errors).getStringExtra(EXTRA + "STATUS"));
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		controller.destroy();
	}
}
