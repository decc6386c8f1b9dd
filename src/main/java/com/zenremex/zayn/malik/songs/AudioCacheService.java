/*
 * Keeps a map of cached audio downloads for one named cache file inside an Android service, starts
 * downloads into it, saves and loads the map through helper services, and reports changes as local
 * broadcasts under AudioCache.broadcast actions. Clients reach it by binding or by start intents.
 * queueDownload starts FileDownloader, puts the service in the foreground and marks the key
 * pending. Four inner receivers, registered in onCreate, turn the downloader, updater, saver and
 * loader broadcasts into map updates and re-broadcasts. The pending set and activeDownloads are
 * shared by queueDownload and those receivers, while savingFile and loadingFile hold the one save
 * and one load in flight, so duplicate requests and unrelated results are dropped. saveFile puts
 * the map in a static registry under its file name before starting the saver, and setCurrentFile
 * and the loader handler take maps out of that registry.
 */
package com.zenremex.zayn.malik.songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches audio files.
 */
public class AudioCacheService extends Service implements CacheListener {
	/**
	 * Static registry of maps keyed by cache file name, shared by every instance of this class. It
	 * is created on the first registerCacheMap call with a non-empty key, so getCacheMap returns
	 * null until then. ConcurrentHashMap does not accept null values, which is why
	 * registerCacheMap removes the entry instead of storing a null map.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts the downloads that queueDownload started. A terminal broadcast for a
     * pending or current key takes one off. The value is clamped at 0, and reaching 0 saves the
     * cache and leaves the foreground state.
     */
    private int activeDownloads;
    /**
     * Keys whose download is in flight, added by queueDownload or by a DOWNLOADING broadcast. Each
     * handler that removes a key sets the field back to null once the set is empty, and addPending
     * recreates it. Code must therefore go through isPending or check for null before use.
     */
    private Set<String> pendingDownloads;
    /**
     * In-process broadcast bus obtained in onCreate. Every outgoing AudioCache broadcast and every
     * receiver registration goes through it, so all traffic stays inside this app's process.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private CacheListener.StatusListener statusListener;
    // Marks the cache as changed, broadcasts status changes and forwards them.
    private CacheListener.StatusListener itemListener = new CacheListener.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            // hasChanged compares this timestamp with lastSaveTime, so a status change made after
            // the last completed save makes the next saveIfChanged start a save.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.zenremex.zayn.malik.songs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum constant name, a String. The key goes in FILE, the
            // same extra that the error broadcasts use for the key.
            intent.putExtra("com.zenremex.zayn.malik.songs.extra.STATUS", status.name());
            intent.putExtra("com.zenremex.zayn.malik.songs.extra.FILE", key);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Both fields hold milliseconds from System.currentTimeMillis. lastSaveTime is set only when
     * the saver reports SAVED for the file in savingFile. Both start at 0, so a fresh service
     * reports no change.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Name of the cache file the current map belongs to. It starts empty and is set by
     * setCurrentFile. queueDownload stamps it on each download, so the downloader receiver can
     * tell whether a result belongs to this map.
     */
    String currentFile = "";
    /**
     * Name of the file whose save is running, or empty. saveFile refuses a second save of the same
     * name while it is set, and the saver receiver ignores results for any other name.
     */
    private String savingFile;
    /**
     * Name of the file whose load is running, or empty. loadFile refuses a repeat load of the same
     * name, and cancel, error and not-found results are acted on only when they match it.
     */
    private String loadingFile;
    /**
     * File to load once the running save ends. The saver receiver loads it after SAVED, CANCELLED
     * or ERROR and then clears it. loadFile also clears it when asked to load that same name.
     */
    private String queuedFile = "";
    /**
     * Receives the outcome of deletes reported by the map. Success goes out as a DELETED broadcast
     * with key and path; failure goes out as an ERROR broadcast whose message is the
     * unable_to_delete_file string formatted with the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            }
            else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Java runs field initializers in order, so mapListener is already set when this map is built.
     * The status listener is attached later, in onCreate, and onCreate replaces this map only if
     * it is null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    // This class receives broadcasts from the file downloader.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        // This method is called by the system when a broadcast Intent is matched by this class'
        // intent filters
        @Override
        public void onReceive(Context context, Intent intent) {
            // An Intent broadcast.
            String action = intent.getAction();
            // queueDownload stores currentFile in this extra, so isCurrent is true when the
            // download was started for the cache file in use now, even if the map has since lost
            // the entry. A missing extra gives false.
            String cacheKey = intent.getStringExtra("com.zenremex.zayn.malik.songs.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = cacheKey != null && cacheKey.equals(AudioCacheService.this.currentFile);
            String key;

            if ("com.zenremex.zayn.malik.songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // A download is in progress.
                key = intent.getStringExtra("com.zenremex.zayn.malik.songs.extra.FROM_URI");
                // Only keys that belong to the current file, or that the map knows, are tracked;
                // other DOWNLOADING events are ignored. A null or empty FROM_URI is skipped in
                // every branch of this receiver.
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(key))) {
                    String path = intent.getStringExtra("com.zenremex.zayn.malik.songs.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                    // The key joins the pending set without raising activeDownloads, so a download
                    // started outside queueDownload is finished through the same path. Example:
                    // with the count at 0, DOWNLOADING for key C adds C. DOWNLOADED for C then
                    // lowers the count to -1, the clamp sets it to 0, the cache is saved if
                    // changed, and stopForeground runs.
                    AudioCacheService.this.addPending(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.zenremex.zayn.malik.songs.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.zenremex.zayn.malik.songs.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.zenremex.zayn.malik.songs.extra.TO_PATH", path);
                    // Clients get their own DOWNLOADING broadcast with the source key and target
                    // path, sent only after the map status and pending set are updated.
                    AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.zenremex.zayn.malik.songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // A download has ended.
                key = intent.getStringExtra("com.zenremex.zayn.malik.songs.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Stays false when the key is neither current nor in the map, so the updater
                    // branch below never touches the counter.
                    boolean isPending = false;
                    if (isCurrent || AudioCacheService.this.cacheMap.contains(key)) {
                        final String path = intent.getStringExtra("com.zenremex.zayn.malik.songs.extra.TO_PATH");
                        // The map is marked downloaded and given DOWNLOADED status before the
                        // DOWNLOADED broadcast goes out, so a client handling that broadcast reads
                        // the updated map.
                        AudioCacheService.this.cacheMap.setDownloaded(key, true);
                        AudioCacheService.this.cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.zenremex.zayn.malik.songs.extra.AUTOPLAY", false)) {
                            // Send an Intent to start automatic playback.
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.zenremex.zayn.malik.songs.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This must run before the key is removed below, or isPending would
                        // already be false. A result for the current cache file counts even when
                        // the key was not in the pending set.
                        isPending = isCurrent || AudioCacheService.this.isPending(key);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                // An empty set is replaced by null. isPending treats null as no
                                // pending keys, and addPending builds a new set.
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        // Clients hear of the download before the count drops, so this broadcast
                        // goes out ahead of any save that reaching zero starts.
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        if (isPending) {
                            AudioCacheService.this.activeDownloads--;
                            // Example: two queued downloads give a count of 2; the first
                            // DOWNLOADED leaves 1 and the second reaches 0. The clamp absorbs
                            // extra terminal events for keys that never raised the count.
                            // stopForeground(true) also removes the download notification.
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // The download was queued for a different cache file than the current one, and
                    // the current map has no entry for it. It is handed to AudioCacheUpdater, which
                    // records it in that file. The original extras are copied first, so AUTOPLAY
                    // and AUTOPLAY_INTENT reach the updater's SAVED handler below. All three
                    // strings must be non-empty, or the result is dropped.
                    else if (!isCurrent) {
                        // Not the current cache.
                        String path = intent.getStringExtra("com.zenremex.zayn.malik.songs.extra.TO_PATH");
                        if (cacheKey != null && !cacheKey.isEmpty()
                         && path != null && !path.isEmpty()) {
                            // The intent names AudioCacheUpdater as its component, so only that
                            // service receives it.
                            Intent updaterIntent = new Intent("com.zenremex.zayn.malik.songs.AudioCacheUpdater.action.SET_DOWNLOADED",
                             null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.zenremex.zayn.malik.songs.extra.AUDIO_CACHE_FILENAME", cacheKey);
                            updaterIntent.putExtra("com.zenremex.zayn.malik.songs.extra.KEY", key);
                            updaterIntent.putExtra("com.zenremex.zayn.malik.songs.extra.PATH", path);
                            // ContextCompat uses startForegroundService on Android O and later and
                            // plain startService below it.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                // DOWNLOADED handling ends here; the checks below serve the other downloader
                // actions.
                return;
            }
            if ("com.zenremex.zayn.malik.songs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress is being reported.
                key = intent.getStringExtra("com.zenremex.zayn.malik.songs.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(key))) {
                    // Missing byte counts default to 0. Both are cast to int for the notification,
                    // and setProgress takes the maximum first. For example, 2,000,000 of 5,000,000
                    // bytes becomes setProgress(5000000, 2000000, false), a bar at 40 percent.
                    long progress = intent.getLongExtra("com.zenremex.zayn.malik.songs.extra.PROGRESS_BYTES", 0);
                    long progressTotal = intent.getLongExtra("com.zenremex.zayn.malik.songs.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.zenremex.zayn.malik.songs.extra.TO_PATH");
                    // Show the download progress in the notification.
                    String filename = "";
                    if (path != null) {
                        // The file name is the part after the last '/', or after the last
                        // backslash when there is no '/'. For example, "/cache/audio/a1.mp3" gives
                        // "a1.mp3". A name without separators is used as is, and a missing path
                        // leaves the text empty.
                        int i = path.lastIndexOf('/');
                        if (i < 0) {
                            i = path.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            filename = path.substring(i + 1);
                        }
                        else {
                            filename = path;
                        }
                    }
                    // The shared builder is changed in place, so the text and progress set here
                    // stay on it for later builds, including the one in queueDownload.
                    Notification notification = AudioCacheService.this.getNotificationBuilder()
                     .setContentText(filename)
                     .setProgress((int)progressTotal, (int)progress, false)
                     .build();
                    // Posting under the same id that startForeground used replaces the foreground
                    // notification instead of adding a second one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification,
                     notification);
                }
                return;
            }
            if ("com.zenremex.zayn.malik.songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Cancelled.
                key = intent.getStringExtra("com.zenremex.zayn.malik.songs.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(key))) {
                    // A cancelled key gets CANCELLED status even when it was not pending. Only a
                    // current or pending key changes the pending set and the counter.
                    AudioCacheService.this.cacheMap.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                    if (isCurrent || AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        // Uses the same zero handling as DOWNLOADED: at zero the map is saved if
                        // it changed and the notification goes away.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.zenremex.zayn.malik.songs.FileDownloader.broadcast.ERROR".equals(action)) {
                // Error.
                key = intent.getStringExtra("com.zenremex.zayn.malik.songs.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(key))) {
                    AudioCacheService.this.cacheMap.setStatus(key, CacheItem.CacheStatus.ERROR);
                    String message = intent.getStringExtra("com.zenremex.zayn.malik.songs.extra.ERROR_MESSAGE");
                    // A non-empty message is sent in ERROR_MESSAGE, with the key in FILE. Otherwise
                    // the generic error goes out with an empty FILE.
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.zenremex.zayn.malik.songs.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.zenremex.zayn.malik.songs.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.zenremex.zayn.malik.songs.extra.FILE", key);
                        AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        AudioCacheService.this.broadcastError();
                    }
                    // As for a cancel, only a current or pending key gives up its place in the
                    // count.
                    if (isCurrent || AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // This class receives broadcasts from AudioCacheUpdater.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        // This method is called by the system when a broadcast Intent is matched by this class'
        // intent filters
        @Override
        public void onReceive(Context context, Intent intent) {
            // An Intent broadcast.
            String action = intent.getAction();
            String key;

            if ("com.zenremex.zayn.malik.songs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // A hash entry has been updated.
                key = intent.getStringExtra("com.zenremex.zayn.malik.songs.extra.KEY");
                // The updater reports the key in KEY and the stored path in PATH. Clients still
                // receive them as FROM_URI and TO_PATH in the DOWNLOADED broadcast.
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.zenremex.zayn.malik.songs.extra.PATH");
                    // Autoplay works as in the downloader receiver: it fires only when AUTOPLAY is
                    // true and a PendingIntent is present, and cancellation is ignored.
                    if (intent.getBooleanExtra("com.zenremex.zayn.malik.songs.extra.AUTOPLAY", false)) {
                        // Send an Intent to start automatic playback.
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.zenremex.zayn.malik.songs.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A pending key is removed and gives up one count before the zero check. A key
                    // that was never pending here is only re-broadcast, and the count is left
                    // alone.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            if ("com.zenremex.zayn.malik.songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled.
                key = intent.getStringExtra("com.zenremex.zayn.malik.songs.extra.KEY");
                // Updater cancels for keys not pending here are ignored. Neither this nor the
                // error case produces an AudioCache broadcast; they only give up the key's place
                // in the count.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
                return;
            }
            if ("com.zenremex.zayn.malik.songs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Error.
                key = intent.getStringExtra("com.zenremex.zayn.malik.songs.extra.KEY");
                // Handled the same way as the updater cancel above.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    // This class receives broadcasts from AudioCacheSaver.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        // This method is called by the system when a broadcast Intent is matched by this class'
        // intent filters
        @Override
        public void onReceive(Context context, Intent intent) {
            // An Intent broadcast.
            String action = intent.getAction();
            String filename;

            if ("com.zenremex.zayn.malik.songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Saving completed.
                filename = intent.getStringExtra("com.zenremex.zayn.malik.songs.extra.FILENAME");
                // Results for any file other than the one saveFile started are ignored. A null
                // FILENAME never matches.
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    // The time is taken when the result arrives, so hasChanged afterwards reports
                    // only changes made after this moment.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.zenremex.zayn.malik.songs.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.zenremex.zayn.malik.songs.extra.FILENAME", filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    // Clearing savingFile lets the next saveFile for this name start. Any load
                    // that waited for the save is then started.
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
                return;
            }
            if ("com.zenremex.zayn.malik.songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Cancelled.
                filename = intent.getStringExtra("com.zenremex.zayn.malik.songs.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    // A cancelled save re-broadcasts CANCELLED with the file name and leaves
                    // lastSaveTime as it was, so hasChanged still reports the unsaved change. It
                    // then clears savingFile and starts any queued load, as SAVED does.
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
                return;
            }
            if ("com.zenremex.zayn.malik.songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Error.
                filename = intent.getStringExtra("com.zenremex.zayn.malik.songs.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    // A failed save sends the generic error with an empty FILE. As with a cancel,
                    // lastSaveTime is untouched, so a later saveIfChanged tries again.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            }
        }
    }

    // This class receives broadcasts from AudioCacheLoader.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        // This method is called by the system when a broadcast Intent is matched by this class'
        // intent filters
        @Override
        public void onReceive(Context context, Intent intent) {
            // An Intent broadcast.
            String action = intent.getAction();
            String filename;

            if ("com.zenremex.zayn.malik.songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Loading completed.
                filename = intent.getStringExtra("com.zenremex.zayn.malik.songs.extra.FILENAME");
                // LOADED needs a non-empty FILENAME; a null or empty one is ignored in all three
                // cases below.
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.zenremex.zayn.malik.songs.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded map into the current one and delete its file.
                        boolean didSet = false;
                        // A merge of the current file into itself is skipped; the merge runs only
                        // for a different file.
                        if (!filename.equals(AudioCacheService.this.currentFile)) {
                            // The loaded map is looked up in the static registry under its file
                            // name. If nothing is registered there, nothing changes and no LOADED
                            // broadcast is sent.
                            AudioCacheMap tmpCacheMap = AudioCacheService.getCacheMap(filename);
                            if (tmpCacheMap != null) {
                                // The loaded map takes over this service's listeners, since it
                                // becomes the current map below.
                                tmpCacheMap.mapListener = AudioCacheService.this.mapListener;
                                tmpCacheMap.statusListener = AudioCacheService.this.itemListener;

                                // merge is called on the loaded map with the current map as its
                                // argument. This happens only when they are different objects and
                                // a current map exists.
                                if (tmpCacheMap != AudioCacheService.this.cacheMap
                                 && AudioCacheService.this.cacheMap != null) {
                                    // Merge the maps.
                                    tmpCacheMap.merge(AudioCacheService.this.cacheMap);
                                }

                                // Switch to using a map from the list.
                                AudioCacheService.this.cacheMap = tmpCacheMap;
                                // The merged map is stored under the current file name, so the
                                // next save of currentFile writes it there.
                                AudioCacheService.registerCacheMap(AudioCacheService.this.currentFile,
                                 AudioCacheService.this.cacheMap);

                                // Delete the old file.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted in the background with an
                                // empty callback, so a failed delete is not reported.
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onFinished(boolean fileSuccess) {
                                        }
                                    }).execute(path);
                                }
                                // Recording the name as not found makes isNotFound true for it.
                                // Removing it from the registry drops the map that was merged
                                // away.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(filename);
                                }
                                didSet = true;
                            }
                        }
                        // lastChangeTime is bumped so the merged result counts as unsaved, and
                        // clients get LOADED with the loaded file's name.
                        if (didSet) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(AudioCacheService.this.currentFile)) {
                        // Loaded a current file.
                        AudioCacheService.this.setCurrentFile(filename, true);
                        if (filename.equals(AudioCacheService.this.queuedFile)) {
                            AudioCacheService.this.queuedFile = "";
                        }
                        // The change time is bumped so the loaded data counts as unsaved.
                        // loadingFile is cleared only after the LOADED broadcast.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFile = "";
                    }
                    else if (filename.equals(AudioCacheService.this.loadingFile)) {
                        // A finished load for a file that is no longer current only clears
                        // loadingFile. Its map is not adopted and no LOADED broadcast is sent.
                        AudioCacheService.this.loadingFile = "";
                    }
                }
                return;
            }
            if ("com.zenremex.zayn.malik.songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Cancelled.
                filename = intent.getStringExtra("com.zenremex.zayn.malik.songs.extra.FILENAME");
                // Only the load in progress is reported as cancelled; the merge flag is not
                // checked here.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFile = "";
                }
                return;
            }
            if ("com.zenremex.zayn.malik.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // No saved file found.
                filename = intent.getStringExtra("com.zenremex.zayn.malik.songs.extra.FILENAME");
                // For a merge load, a missing file is recorded through markNotFound, which ignores
                // a null or empty name, and no error is broadcast.
                if (intent.getBooleanExtra("com.zenremex.zayn.malik.songs.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
                return;
            }
            if ("com.zenremex.zayn.malik.songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Error.
                filename = intent.getStringExtra("com.zenremex.zayn.malik.songs.extra.FILENAME");
                // Errors from merge loads are dropped. Other errors are reported only for the load
                // in progress.
                if (!intent.getBooleanExtra("com.zenremex.zayn.malik.songs.extra.MERGE_AND_DELETE", false)
                 && filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }

    // Registers a cache map for use by any AudioCacheService instance.
    public static void registerCacheMap(String key, AudioCacheMap map) {
        // A null or empty key is ignored, so this method registers nothing under an empty name. A
        // null map removes the entry for the key.
        if (key != null && key.length() > 0) {
            if (AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (map != null) {
                AudioCacheService.cacheMaps.put(key, map);
            }
            else {
                AudioCacheService.cacheMaps.remove(key);
            }
        }
    }

    // Returns an AudioCacheMap from the registered maps, if it exists.
    public static AudioCacheMap getCacheMap(String key) {
        // Returns null for a null or empty key, before anything has been registered, or when no
        // map is stored under the key.
        if (key != null && key.length() > 0 && AudioCacheService.cacheMaps != null) {
            return AudioCacheService.cacheMaps.get(key);
        }
        return null;
    }

    // Returns true if saved audio data was not found for the given file name.
    static boolean isNotFound(Context context, String key) {
        // Unlike markNotFound, this calls length() on the key directly, so the key must not be
        // null. An empty key returns false.
        if (key.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                // The flag lives in the private "AudioCacheService" preferences under "notfound_"
                // plus the key, and defaults to false.
                return sharedPreferences.getBoolean("notfound_" + key, false);
            }
        }
        return false;
    }

    // Records that saved audio data was not found for the given file name.
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so isNotFound sees the flag right away.
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    // Saves the current file if its data has changed.
    private void saveIfChanged() {
        // Saves currentFile only when lastChangeTime is later than lastSaveTime; otherwise nothing
        // is started.
        if (hasChanged()) {
            saveFile(currentFile, cacheMap);
        }
    }


    // Saves a file.
    private void saveFile(String cacheKey, AudioCacheMap map) {
        // The method returns without starting anything for a null or empty key, a null map, or a
        // save already running for the same key. A request for a different key while a save runs
        // goes ahead and replaces savingFile.
        if (cacheKey == null || cacheKey.length() <= 0 || map == null || cacheKey.equals(savingFile)) {
            return;
        }

        // Start the saver service.
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the file name, so the map is first put in the static registry
        // under that name.
        AudioCacheService.registerCacheMap(cacheKey, map);
        intent.putExtra("com.zenremex.zayn.malik.songs.extra.FILENAME", cacheKey);
        // savingFile is set before the service starts, so a second request for the same key that
        // arrives meanwhile is refused.
        savingFile = cacheKey;
        ContextCompat.startForegroundService(this, intent);
    }

    // Loads a file.
    final void loadFile(String cacheKey) {
        // Uses the same guards as saveFile, applied to loadingFile: a repeat load of the name in
        // progress is refused, while a different name replaces loadingFile.
        if (cacheKey == null || cacheKey.length() <= 0 || cacheKey.equals(loadingFile)) {
            return;
        }

        // Start the loader service.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.zenremex.zayn.malik.songs.extra.FILENAME", cacheKey);
        loadingFile = cacheKey;
        startService(intent);

        // Loading the queued file directly removes it from the queue, so the saver receiver will
        // not load it a second time.
        if (cacheKey.equals(queuedFile)) {
            queuedFile = "";
        }
    }

    // Returns a CacheItem for the given cache key.
    public final CacheItem getItem(String cacheKey) {
        if (cacheMap != null) {
            return cacheMap.getItem(cacheKey);
        }
        // With no map, as after onDestroy, an empty item is returned instead of null.
        return CacheItem.empty();
    }

    // Returns true if the cache map has an entry for the given cache key.
    public final boolean isLoaded(String cacheKey) {
        if (cacheMap != null) {
            // Reports whether the map has an entry, not whether the file is downloaded; isInCache
            // answers that.
            return cacheMap.contains(cacheKey);
        }
        return false;
    }

    // Returns true if the key's audio data is in the cache.
    public final boolean isInCache(String cacheKey) {
        if (cacheMap != null) {
            // Reads the map's downloaded flag only. Unlike queueDownload, it does not check
            // whether the file exists on disk.
            return cacheMap.isDownloaded(cacheKey);
        }
        return false;
    }

    // Returns the filesystem path for the given cache key.
    public final String getCachePath(String cacheKey) {
        if (cacheMap != null) {
            return cacheMap.getPath(cacheKey);
        }
        // Returns an empty string rather than null when there is no map.
        return "";
    }

    // Returns true if the cache has data that has not yet been saved.
    private boolean hasChanged() {
        // Example: a change at time 1000 and a save reported at 1500 give false; a further change
        // at 2000 gives true. Both values start at 0, so a new service reports false.
        return lastChangeTime > lastSaveTime;
    }

    // Sets the current cache and listener only if they are different than the current values.
    final void setCurrentFile(String key, boolean copy) {
        // An empty key finds no registered map, so a new map is made but neither registered nor
        // loaded, because both calls ignore empty names, and currentFile becomes empty.
        AudioCacheMap tmpCacheMap = AudioCacheService.getCacheMap(key);
        if (tmpCacheMap == null) {
            // A fresh map gets both listeners and is registered before loadFile starts the loader,
            // so the name resolves to this map while the load runs.
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = itemListener;
            AudioCacheService.registerCacheMap(key, cacheMap);
            // Load the cache map from disk.
            loadFile(key);
        }
        else {
            // An existing map takes over this service's listeners. With copy set, merge is called
            // on it with the previous map as argument, unless they are the same object.
            tmpCacheMap.mapListener = mapListener;
            tmpCacheMap.statusListener = itemListener;

            if (copy) {
                if (cacheMap != null && tmpCacheMap != cacheMap) {
                    tmpCacheMap.merge(cacheMap);
                }
            }

            // Switch to using a map from the list.
            cacheMap = tmpCacheMap;
        }
        // currentFile changes only after loadFile has been started, so during that call it still
        // names the previous file.
        currentFile = key;
    }

    // Sets whether the file for a cache key has been downloaded.
    public final void setMerged(String key, boolean downloaded) {
        if (cacheMap != null) {
            // Passes the downloaded flag straight to the current map; nothing happens when there
            // is no map.
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    // Sets the given status for a cache key.
    public final void setStatus(String cacheKey, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            // Does nothing when there is no map, as after onDestroy.
            cacheMap.setStatus(cacheKey, status);
        }
    }

    // Sets a progress value for a cache key.
    public final void setProgress2(String cacheKey, int percent) {
        if (cacheMap != null) {
            // Passes percent on to the map unchanged; the range is not checked here.
            cacheMap.setProgress(cacheKey, percent);
        }
    }

    // Adds an audio file to the cache.
    public final boolean download(String key) {
        // Queues without overwrite or autoplay, so an existing downloaded file is reported as
        // already in the cache instead of being fetched again.
        return queueDownload(key, false, false, null);
    }

    // Starts downloading the given URI into the cache.
    public final boolean queueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent intent) {
        // A key that is already pending returns true without a second download or count increase.
        // A null key is never pending and falls through to the checks below.
        if (isPending(key)) {
            // Already pending.
            return true;
        }

        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                // Without overwrite, a key marked downloaded whose file is still on disk gets
                // READY status and an ALREADY_IN_CACHE broadcast. The method then returns true
                // without starting a download or changing the count. A missing file falls through
                // to a fresh download.
                if (!overwrite) {
                    if (cacheMap.isDownloaded(key)) {
                        // Check for the file.
                        final String to = cacheMap.getPath(key);
                        File file = new File(to);
                        if (file.exists()) {
                            // File is in the cache.
                            cacheMap.setStatus(key, CacheItem.CacheStatus.READY);

                            // Broadcast an "already in cache" Intent.
                            Intent doneIntent = new Intent();
                            doneIntent.setAction("com.zenremex.zayn.malik.songs.AudioCache.broadcast.ALREADY_IN_CACHE");
                            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            doneIntent.putExtra("com.zenremex.zayn.malik.songs.extra.FROM_URI", key);
                            doneIntent.putExtra("com.zenremex.zayn.malik.songs.extra.TO_PATH", to);
                            broadcastManager.sendBroadcast(doneIntent);
                            return true;
                        }
                    }
                }
                // With no network, false is returned and nothing is changed, not even the status.
                if (NetworkChecker.isAvailable()) {
                    // The status goes to QUEUED, the directory is created if missing, and the key
                    // gets a file name before its path is read for TO_PATH.
                    cacheMap.setStatus(key, CacheItem.CacheStatus.QUEUED);

                    // Create the audio data directory.
                    File cacheDir = new File(cacheMap.getDirectory());
                    cacheDir.mkdirs();

                    // Assign a file name for the key.
                    cacheMap.setFileName(key, cacheMap.createFileName(key));

                    Intent downloadIntent = new Intent(this, FileDownloader.class);

                    downloadIntent.putExtra("com.zenremex.zayn.malik.songs.extra.FROM_URI", key);
                    downloadIntent.putExtra("com.zenremex.zayn.malik.songs.extra.TO_PATH", cacheMap.getPath(key));
                    downloadIntent.putExtra("com.zenremex.zayn.malik.songs.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.zenremex.zayn.malik.songs.extra.AUTOPLAY", autoplay);
                    // FileDownloaderReceiver compares AUDIO_CACHE_FILENAME on each downloader
                    // broadcast with currentFile to decide whether the result belongs to this map.
                    downloadIntent.putExtra("com.zenremex.zayn.malik.songs.extra.AUDIO_CACHE_FILENAME", currentFile);
                    downloadIntent.putExtra("com.zenremex.zayn.malik.songs.extra.TIMESTAMP", System.currentTimeMillis());
                    if (intent != null) {
                        downloadIntent.putExtra("com.zenremex.zayn.malik.songs.extra.AUTOPLAY_INTENT", intent);
                    }
                    downloadIntent.putExtra("com.zenremex.zayn.malik.songs.extra.OVERWRITE", overwrite);
                    ArrayList<String> unacceptableTypes = new ArrayList<String>();
                    unacceptableTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.zenremex.zayn.malik.songs.extra.UNACCEPTABLE_MIME_TYPES",
                     unacceptableTypes);
                    // This keeps the service from being killed. The counter goes up, and the
                    // service goes to the foreground, only for a download that starts.
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    // startForeground runs for every started download and reuses the shared
                    // builder. The key is added to the pending set right after the downloader
                    // starts, so a repeat call for the same key returns early at the top.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    startService(downloadIntent);
                    // Add it to the list.
                    addPending(key);
                    return true;
                }
            }
        }
        // Reached when there is no map, the key is null or empty, or the network check fails.
        return false;
    }

    // Deletes the cache entry for the given cache key.
    public final boolean deleteCache(final String key) {
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                // Returns false unless the map marks the key as downloaded.
                if (cacheMap.isDownloaded(key)) {
                    // Delete the file.
                    final String path = cacheMap.getPath(key);
                    // A downloaded key with a null or empty path still returns true, although
                    // nothing is deleted or changed.
                    if (path != null && path.length() > 0) {
                        File deleteFile = new File(path);
                        if (deleteFile.exists()) {
                            // An existing file is deleted in the background and true is returned
                            // at once. The map is updated, and DELETED or ERROR is broadcast, only
                            // when the callback runs.
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onFinished(boolean success) {
                                    if (success) {
                                        AudioCacheService.this.cacheMap.setDownloaded(key, false);
                                        AudioCacheService.this.cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                                        AudioCacheService.this.broadcastDeleted(key, path);
                                    }
                                    else {
                                        AudioCacheService.this.broadcastErrorMessage(key,
                                         AudioCacheService.this.getString(
                                          R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                            return true;
                        }
                        // If the file is already gone, the map is corrected at once to not
                        // downloaded with READY status, and no broadcast is sent.
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                    }

                    return true;
                }
            }
        }
        return false;
    }

    // Returns true if a download for the given key is pending.
    final boolean isPending(String key) {
        // A null set or a null key gives false.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * LOADED and CANCELLED broadcasts name a cache file in FILENAME. DOWNLOADED and DELETED below
     * carry the source key and path in FROM_URI and TO_PATH.
     */
    final void broadcastLoaded(final String cacheKey) {
        // Broadcast an Intent.
        Intent intent = new Intent();
        intent.setAction("com.zenremex.zayn.malik.songs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenremex.zayn.malik.songs.extra.FILENAME", cacheKey);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String cacheKey) {
        // Broadcast an Intent.
        Intent intent = new Intent();
        intent.setAction("com.zenremex.zayn.malik.songs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenremex.zayn.malik.songs.extra.FILENAME", cacheKey);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String uri, final String path) {
        // Broadcast an Intent.
        Intent intent = new Intent();
        intent.setAction("com.zenremex.zayn.malik.songs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenremex.zayn.malik.songs.extra.FROM_URI", uri);
        intent.putExtra("com.zenremex.zayn.malik.songs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String uri, final String path) {
        // Broadcast an Intent.
        Intent intent = new Intent();
        intent.setAction("com.zenremex.zayn.malik.songs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenremex.zayn.malik.songs.extra.FROM_URI", uri);
        intent.putExtra("com.zenremex.zayn.malik.songs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        // Broadcast an Intent.
        Intent intent = new Intent();
        intent.setAction("com.zenremex.zayn.malik.songs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error carries an empty FILE, so it is not tied to a key.
        // broadcastErrorMessage sends the same action with a message and the key.
        intent.putExtra("com.zenremex.zayn.malik.songs.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String id, String message) {
        // Broadcast an Intent.
        Intent intent = new Intent();
        intent.setAction("com.zenremex.zayn.malik.songs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenremex.zayn.malik.songs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.zenremex.zayn.malik.songs.extra.FILE", id);
        broadcastManager.sendBroadcast(intent);
    }

    private void addPending(String uri) {
        if (pendingDownloads == null) {
            // ArraySet keeps entries in compact arrays, and add ignores duplicates, so a key
            // re-reported by DOWNLOADING is stored once.
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once and reused for every notification. The "audio_cache" channel is the one
            // onCreate creates on Android O and later. setOnlyAlertOnce keeps repeated progress
            // updates from alerting again, and setOngoing keeps the user from swiping it away.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
             .setContentTitle(getString(R.string.status_downloading))
             .setCategory(NotificationCompat.CATEGORY_SERVICE)
             .setSmallIcon(android.R.drawable.stat_sys_download)
             .setTicker("")
             .setOnlyAlertOnce(true)
             .setOngoing(true)
             .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O; below that, NotificationCompat ignores the channel
        // id. The channel has low importance, is hidden on the lock screen, and has no badge,
        // lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channel
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache",
              name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map, so this replaces it only when it is
        // missing or is the shared EMPTY map. Either way the status listener is attached here,
        // which the initializer did not do.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // Create a new cache map.
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = itemListener;

        // Register to receive download updates from the download service.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.zenremex.zayn.malik.songs.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.zenremex.zayn.malik.songs.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.zenremex.zayn.malik.songs.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.zenremex.zayn.malik.songs.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.zenremex.zayn.malik.songs.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        // Register to receive save updates from the saver service.
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.zenremex.zayn.malik.songs.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.zenremex.zayn.malik.songs.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.zenremex.zayn.malik.songs.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            // savingFile, like loadingFile below, is reset when its receiver is registered, so no
            // save or load is treated as running at start.
            savingFile = "";
        }

        // Register to receive load updates from the loader service.
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.zenremex.zayn.malik.songs.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.zenremex.zayn.malik.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.zenremex.zayn.malik.songs.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.zenremex.zayn.malik.songs.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFile = "";
        }

        // Register to receive update results from the updater service.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.zenremex.zayn.malik.songs.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.zenremex.zayn.malik.songs.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.zenremex.zayn.malik.songs.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Clean up.

        if (downloaderReceiver != null) {
            // Receivers are removed first, so results from the helper services, including the
            // final save started below, no longer reach this instance.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here lets the final saveIfChanged below start even if an earlier
            // save of the same file had not reported back.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        // Listeners are detached from the map, which may stay in the static registry, and the
        // field is set to null, so later calls such as getItem return their no-map defaults.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Process an Intent that has been sent by the startService() method.
        String action = intent.getAction();
        String filename;
        // Every start intent must carry an action, since equals is called on it directly. START
        // and SET_ITEM do nothing beyond starting the service.
        if (action.equals("com.zenremex.zayn.malik.songs.AudioCache.action.START")) {
            // Start the service.
        }
        else if ("com.zenremex.zayn.malik.songs.AudioCache.action.SET_ITEM".equals(action)) {
            // Not handled.
        }
        else if ("com.zenremex.zayn.malik.songs.AudioCache.action.SAVE_CACHE".equals(action)) {
            // Save the cache.
            filename = intent.getStringExtra("com.zenremex.zayn.malik.songs.extra.FILENAME");
            // An empty FILENAME falls back to currentFile. If both are empty, saveCache gets the
            // empty name and saveFile ignores it.
            if ((filename == null || filename.length() == 0)
             && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.zenremex.zayn.malik.songs.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save runs unconditionally, still subject to saveFile's
            // guards.
            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        }
        else if ("com.zenremex.zayn.malik.songs.AudioCache.action.LOAD_CACHE".equals(action)) {
            // Load the cache.
            filename = intent.getStringExtra("com.zenremex.zayn.malik.songs.extra.FILENAME");
            // A missing FILENAME loads currentFile instead. When both are empty, loadFile ignores
            // the call.
            if ((filename == null || filename.length() == 0)
             && currentFile != null && currentFile.length() > 0) {
                loadFile(currentFile);
            }
            else {
                loadFile(filename);
            }
        }
        else if ("com.zenremex.zayn.malik.songs.AudioCache.action.DOWNLOAD".equals(action)) {
            // Set an audio file to download.
            queueDownload(intent.getStringExtra("com.zenremex.zayn.malik.songs.extra.FROM_URI"),
             intent.getBooleanExtra("com.zenremex.zayn.malik.songs.extra.OVERWRITE", false),
             intent.getBooleanExtra("com.zenremex.zayn.malik.songs.extra.AUTOPLAY", false),
             intent.getParcelableExtra("com.zenremex.zayn.malik.songs.extra.AUTOPLAY_INTENT"));
        }
        else if ("com.zenremex.zayn.malik.songs.AudioCache.action.DELETE".equals(action)) {
            // Delete the cache entry for the given cache key.
            deleteCache(intent.getStringExtra("com.zenremex.zayn.malik.songs.extra.FROM_URI"));
        }
        // With START_NOT_STICKY, the system does not restart a killed service just to redeliver
        // these intents.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Saves the current map under the given name without checking hasChanged; saveFile's guards
     * still apply.
     */
    final void saveCache(final String cacheKey) {
        saveFile(cacheKey, cacheMap);
    }
}
