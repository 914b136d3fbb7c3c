package com.dev.ZegdeWallpapersRingtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache registered under EXTRA_FILENAME to the app's private file of that name.
 * Broadcasts SAVED, ERROR when it can't write, or CANCELLED when no cache is registered.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "SAVED";
        if (cache == null) {
            result = "CANCELLED";
        } else try {
            cache.writeTo(getFileStreamPath(filename));
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }

        Intent reply = new Intent("com.dev.ZegdeWallpapersRingtones.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
