package com.zenremex.zayn.malik.songs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

// The entries of an audio cache by key (the audio URI). A setter makes the entry for a key that
// the map does not hold yet.
public class AudioCacheMap {

    // Told when the map has deleted an entry's file.
    public interface MapListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    // A map with no entries and no listener.
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public CacheListener.StatusListener statusListener;
    public MapListener mapListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    public final boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    // Returns the entry for the key, or an empty item when there is none.
    public final CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    // Sets the status and tells the status listener.
    public final void setStatus(String key, CacheItem.CacheStatus status) {
        item(key).status = status;
        CacheListener.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public final void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public final boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public final void setProgress(String key, int percent) {
        item(key).progress = percent;
    }

    public final void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    // Returns a new file name for the key's audio data, so that each download has a file of its
    // own.
    public final String createFileName(String key) {
        return UUID.randomUUID().toString();
    }

    // Returns the directory of the audio files. On Android, java.io.tmpdir is the app's cache
    // directory.
    public final String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    // Returns the path of the key's audio file, or an empty string when it has no file name.
    public final String getPath(String key) {
        String fileName = getItem(key).fileName;
        if (fileName == null || fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), fileName).getPath();
    }

    // Takes the other map's entries that this map lacks. Where both hold a key with different
    // downloaded files, this map keeps its own and the other's file is deleted.
    public final void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem ours = items.get(key);
            if (ours == null) {
                CacheItem copy = item(key);
                copy.fileName = theirs.fileName;
                copy.downloaded = theirs.downloaded;
                copy.status = theirs.status;
                copy.progress = theirs.progress;
            }
            else if (ours.downloaded && theirs.downloaded && !ours.fileName.equals(theirs.fileName)) {
                String path = new File(getDirectory(), theirs.fileName).getPath();
                boolean success = new File(path).delete();
                if (mapListener != null) {
                    mapListener.onDeleteResult(key, path, success);
                }
            }
        }
    }

    // Writes the entries to a file: their count, then each key, file name and downloaded flag.
    final void writeTo(File file) throws IOException {
        Map<String, CacheItem> entries = new HashMap<String, CacheItem>(items);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().fileName);
                out.writeBoolean(entry.getValue().downloaded);
            }
        }
        finally {
            out.close();
        }
    }

    // Reads the entries that writeTo wrote into this map.
    final void readFrom(File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = item(in.readUTF());
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
            }
        }
        finally {
            in.close();
        }
    }
}
