/*
 * Takes the map registered under the filename or, when there is none, parses the saved file; then
 * records the path, pins the entry, marks it DOWNLOADED and writes the whole map back to that
 * file. The setters create the entry if it is missing.
 */
package com.dev.ZegdeWallpapersRingtones;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY as downloaded to PATH in the cache AUDIO_CACHE_FILENAME, which is no longer the
 * current one, and writes that cache's file. Broadcasts SAVED, ERROR, or CANCELLED when there is
 * no such cache, with the request's extras handed back.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dev.ZegdeWallpapersRingtones.extra.AUDIO_CACHE_FILENAME");
        String fromUri = intent.getStringExtra("com.dev.ZegdeWallpapersRingtones.extra.KEY");
        File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // With no registered map and no saved file there is nothing to update, which reports
            // CANCELLED through FileNotFoundException.
            if (cache == null) cache = AudioCacheMap.readFrom(file);
            cache.setPath(fromUri, intent.getStringExtra("com.dev.ZegdeWallpapersRingtones.extra.PATH"));
            // Pinning keeps eviction from deleting the downloaded file.
            cache.setPinned(fromUri, true);
            // On a registered map this also notifies its status listener; a map read from the file
            // has none.
            cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
            cache.writeTo(file);
        } catch (FileNotFoundException e) {
            result = "CANCELLED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, "com.dev.ZegdeWallpapersRingtones.AudioCacheUpdater.broadcast." + result, intent);
    }
}
