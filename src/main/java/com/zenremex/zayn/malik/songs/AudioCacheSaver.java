package com.zenremex.zayn.malik.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Writes the AudioCacheMap registered under FILENAME to the app's private file of that name,
// then broadcasts SAVED or ERROR with FILENAME. AudioCacheService starts it in the foreground.
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must go to the foreground.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
         .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        String filename = workIntent.getStringExtra("com.zenremex.zayn.malik.songs.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "com.zenremex.zayn.malik.songs.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.writeTo(getFileStreamPath(filename));
                action = "com.zenremex.zayn.malik.songs.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenremex.zayn.malik.songs.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
