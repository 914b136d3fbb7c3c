/*
 * Handles one download request at a time on the IntentService worker thread, streaming the
 * response straight into the target file with an 8 KB buffer. Every event goes through
 * AudioCacheSaver.broadcast, so the listener gets the request extras, and PROGRESS_BYTES and
 * TOTAL_BYTES are put into the request itself so later events carry them too. A stop or an
 * IOException deletes the partly written file.
 */
package com.dev.ZegdeWallpapersRingtones;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH and broadcasts DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED (stopped before the end) or ERROR, each with the request's extras handed back.
 */
public class FileDownloader extends IntentService {
    /**
     * Set on the main thread in onDestroy and read by the worker between chunks, hence volatile.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent request) {
        File file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        broadcast("DOWNLOADING", request);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra("com.dev.ZegdeWallpapersRingtones.extra.ACCEPT_HEADER"));
            // Status 400 and above becomes an IOException whose message holds the code, for
            // example HTTP 404 followed by the server's message.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            // Drops parameters: text/html; charset=utf-8 becomes text/html, and a missing header
            // gives the string null.
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.dev.ZegdeWallpapersRingtones.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable MIME type " + type);
            }

            // Minus one when the server sends no length; PROGRESS then carries -1 as the total.
            long total = connection.getContentLength();
            long progress = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // A stop is seen only after a chunk arrives, so a read that is blocked is not
                    // interrupted.
                    if (stopped) {
                        file.delete();
                        broadcast("CANCELLED", request);
                        return;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    request.putExtra("com.dev.ZegdeWallpapersRingtones.extra.PROGRESS_BYTES", progress);
                    request.putExtra("com.dev.ZegdeWallpapersRingtones.extra.TOTAL_BYTES", total);
                    broadcast("PROGRESS", request);
                }
            }
            broadcast("DOWNLOADED", request);
        } catch (IOException e) {
            file.delete();
            request.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage());
            broadcast("ERROR", request);
        }
    }

    private void broadcast(String event, Intent request) {
        AudioCacheSaver.broadcast(this, "com.dev.ZegdeWallpapersRingtones.FileDownloader.broadcast." + event, request);
    }
}
