package com.dev.ZegdeWallpapersRingtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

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
        // Started with startForegroundService, so it must show a notification at once.
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dev.ZegdeWallpapersRingtones.extra.AUDIO_CACHE_FILENAME");
        String fromUri = intent.getStringExtra("com.dev.ZegdeWallpapersRingtones.extra.KEY");
        File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) cache = AudioCacheMap.readFrom(file);
            cache.setPath(fromUri, intent.getStringExtra("com.dev.ZegdeWallpapersRingtones.extra.PATH"));
            cache.setPinned(fromUri, true);
            cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
            cache.writeTo(file);
        } catch (FileNotFoundException e) {
            result = "CANCELLED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }

        Intent reply = new Intent("com.dev.ZegdeWallpapersRingtones.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
