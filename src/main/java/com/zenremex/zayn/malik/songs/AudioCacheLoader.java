package com.zenremex.zayn.malik.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Reads the app's private file FILENAME into an AudioCacheMap, registers the map under that name
// and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        String filename = workIntent.getStringExtra("com.zenremex.zayn.malik.songs.extra.FILENAME");
        String action = "com.zenremex.zayn.malik.songs.AudioCacheLoader.broadcast.ERROR";
        if (filename != null && filename.length() > 0) {
            AudioCacheMap map = new AudioCacheMap(null);
            try {
                map.readFrom(getFileStreamPath(filename));
                AudioCacheService.registerCacheMap(filename, map);
                action = "com.zenremex.zayn.malik.songs.AudioCacheLoader.broadcast.LOADED";
            }
            catch (FileNotFoundException e) {
                action = "com.zenremex.zayn.malik.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenremex.zayn.malik.songs.extra.FILENAME", filename);
        intent.putExtra("com.zenremex.zayn.malik.songs.extra.MERGE_AND_DELETE",
         workIntent.getBooleanExtra("com.zenremex.zayn.malik.songs.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
