package com.zenremex.zayn.malik.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

// Downloads FROM_URI to TO_PATH. It broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED or ERROR,
// each with the extras that the download was started with.
public class FileDownloader extends IntentService {

    // The least time between two PROGRESS broadcasts.
    private static final long PROGRESS_INTERVAL_MILLISECS = 500;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        broadcaster.sendBroadcast(result(workIntent, "DOWNLOADING"));
        File file = new File(workIntent.getStringExtra("com.zenremex.zayn.malik.songs.extra.TO_PATH"));
        HttpURLConnection connection = null;
        String error;
        try {
            connection = (HttpURLConnection)new URL(workIntent.getStringExtra("com.zenremex.zayn.malik.songs.extra.FROM_URI")).openConnection();
            String accept = workIntent.getStringExtra("com.zenremex.zayn.malik.songs.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            ArrayList<String> unacceptableTypes = workIntent.getStringArrayListExtra("com.zenremex.zayn.malik.songs.extra.UNACCEPTABLE_MIME_TYPES");
            if (code < 200 || code >= 300) {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            }
            else if (type != null && unacceptableTypes != null
             && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                error = "Unacceptable content type " + type;
            }
            else {
                long total = connection.getContentLengthLong();
                long progress = 0;
                long lastProgressTime = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                        progress += n;
                        if (System.currentTimeMillis() - lastProgressTime >= PROGRESS_INTERVAL_MILLISECS) {
                            lastProgressTime = System.currentTimeMillis();
                            broadcaster.sendBroadcast(progress(workIntent, progress, total));
                        }
                    }
                }
                finally {
                    in.close();
                    out.close();
                }
                broadcaster.sendBroadcast(progress(workIntent, progress, total));
                broadcaster.sendBroadcast(result(workIntent, "DOWNLOADED"));
                return;
            }
        }
        catch (IOException e) {
            file.delete();
            error = e.toString();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        Intent errorIntent = result(workIntent, "ERROR");
        errorIntent.putExtra("com.zenremex.zayn.malik.songs.extra.ERROR_MESSAGE", error);
        broadcaster.sendBroadcast(errorIntent);
    }

    private Intent progress(Intent workIntent, long progress, long total) {
        Intent intent = result(workIntent, "PROGRESS");
        intent.putExtra("com.zenremex.zayn.malik.songs.extra.PROGRESS_BYTES", progress);
        intent.putExtra("com.zenremex.zayn.malik.songs.extra.TOTAL_BYTES", total);
        return intent;
    }

    // Makes a broadcast of the given kind with the extras that the download was started with.
    private Intent result(Intent workIntent, String kind) {
        Intent intent = new Intent("com.zenremex.zayn.malik.songs.FileDownloader.broadcast." + kind);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(workIntent);
        return intent;
    }
}
