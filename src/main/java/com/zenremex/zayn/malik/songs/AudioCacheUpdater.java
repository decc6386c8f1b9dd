package com.zenremex.zayn.malik.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

// Records a download that ended for a cache file other than the current one: marks KEY downloaded
// at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one in the file), saves
// the file and broadcasts SAVED, or ERROR, with the extras that it was started with.
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must go to the foreground.
        startForeground(3, new NotificationCompat.Builder(this, "audio_cache")
         .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        String filename = workIntent.getStringExtra("com.zenremex.zayn.malik.songs.extra.AUDIO_CACHE_FILENAME");
        String key = workIntent.getStringExtra("com.zenremex.zayn.malik.songs.extra.KEY");
        String path = workIntent.getStringExtra("com.zenremex.zayn.malik.songs.extra.PATH");
        String action = "com.zenremex.zayn.malik.songs.AudioCacheUpdater.broadcast.ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                if (file.exists()) {
                    map.readFrom(file);
                }
            }
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.writeTo(file);
            action = "com.zenremex.zayn.malik.songs.AudioCacheUpdater.broadcast.SAVED";
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(workIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
