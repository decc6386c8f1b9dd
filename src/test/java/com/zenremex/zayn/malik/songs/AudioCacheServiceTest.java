package com.zenremex.zayn.malik.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String CACHE = "com.zenremex.zayn.malik.songs.AudioCache.";
    static final String EXTRA = "com.zenremex.zayn.malik.songs.extra.";
    private ServiceHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        host = new ServiceHost(CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED", CACHE + "broadcast.ERROR",
         CACHE + "broadcast.DELETED", CACHE + "broadcast.STATUS_CHANGE");
        service = host.start(action("START"));
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Intent action(String name) {
        return new Intent(CACHE + "action." + name, null, host.app, AudioCacheService.class);
    }

    private Intent last(String action) {
        List<Intent> sent = host.sent(action);
        return sent.get(sent.size() - 1);
    }

    // Gives the current map a downloaded entry whose file exists.
    private File downloaded(String key) throws Exception {
        service.cacheMap.setFileName(key, service.cacheMap.createFileName(key));
        service.setMerged(key, true);
        File file = new File(service.getCachePath(key));
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    @Test
    public void savesCacheFiles() throws Exception {
        downloaded("k");
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
        assertEquals("saved", last("broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals(1, host.sent("broadcast.SAVED").size());
        Thread.sleep(2);
        service.setStatus("k", CacheItem.CacheStatus.READY);
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals(2, host.sent("broadcast.SAVED").size());

        AudioCacheMap saved = new AudioCacheMap(null);
        saved.readFrom(host.app.getFileStreamPath("saved"));
        assertEquals(service.getCachePath("k"), saved.getPath("k"));
        assertTrue(saved.isDownloaded("k"));
    }

    @Test
    public void loadsAndSwitchesToCacheFiles() throws Exception {
        File file = downloaded("k");
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
        AudioCacheService.registerCacheMap("saved", null);
        host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
        assertTrue(AudioCacheService.getCacheMap("saved").isDownloaded("k"));

        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "other"));
        AudioCacheService.registerCacheMap("other", null);
        service.setCurrentFile("other", false);
        host.runStarted();
        assertEquals("other", last("broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isInCache("k"));
        assertEquals(file.getPath(), service.getCachePath("k"));

        // The current file is saved when the service is destroyed.
        downloaded("k2");
        service.onDestroy();
        host.runStarted();
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.readFrom(host.app.getFileStreamPath("other"));
        assertTrue(saved.isDownloaded("k2"));
    }

    @Test
    public void loadOfAMissingFileFails() throws Exception {
        service.setCurrentFile("missing", false);
        host.runStarted();
        assertEquals(1, host.sent("broadcast.ERROR").size());
        assertEquals(0, host.sent("broadcast.LOADED").size());
    }

    @Test
    public void mergesAnotherFileAndDeletesIt() throws Exception {
        service.setCurrentFile("current", false);
        host.runStarted();
        downloaded("k1");
        File mine = downloaded("k2");
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFileName("k2", other.createFileName("k2"));
        other.setDownloaded("k2", true);
        File theirs = new File(other.getPath("k2"));
        theirs.createNewFile();
        other.writeTo(host.app.getFileStreamPath("other"));

        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other")
         .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertEquals("other", last("broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isInCache("k1"));
        // The loaded file's entry is kept, and the current map's file for the same key is deleted.
        assertEquals(theirs.getPath(), service.getCachePath("k2"));
        assertFalse(mine.exists());
        assertEquals(mine.getPath(), last("broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("current"));
        host.until(() -> !host.app.getFileStreamPath("other").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "other"));
    }

    @Test
    public void deletesADownloadedFile() throws Exception {
        File file = downloaded("k");
        host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", "k"));
        host.until(() -> !host.sent("broadcast.DELETED").isEmpty());
        assertEquals("k", last("broadcast.DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isInCache("k"));
        assertEquals(CacheItem.CacheStatus.READY, service.getItem("k").status);

        // A directory that holds a file can't be deleted.
        File directory = downloaded("d");
        directory.delete();
        new File(directory, "inside").mkdirs();
        host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", "d"));
        host.until(() -> !host.sent("broadcast.ERROR").isEmpty());
        assertEquals("d", last("broadcast.ERROR").getStringExtra(EXTRA + "FILE"));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, directory.getPath()),
         last("broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isInCache("d"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void servesBoundClients() throws Exception {
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(action("START"))).getService();
        assertSame(service, bound);
        bound.setStatus("k", CacheItem.CacheStatus.QUEUED);
        host.until(() -> !host.sent("broadcast.STATUS_CHANGE").isEmpty());
        assertEquals("k", last("broadcast.STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", last("broadcast.STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        bound.setProgress2("k", 40);
        assertEquals(40, bound.getItem("k").progress);
        assertTrue(bound.isLoaded("k"));
        assertFalse(bound.isInCache("k"));
        bound.setMerged("k", true);
        assertTrue(bound.isInCache("k"));
    }
}
