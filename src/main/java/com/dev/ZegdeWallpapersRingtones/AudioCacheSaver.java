/*
 * Saves a registered cache on the IntentService worker thread and reports the result as a local
 * broadcast; startForeground and broadcast are static so the other helper services call them too,
 * the updater for its notification and the loader, updater and downloader for their results.
 */
package com.dev.ZegdeWallpapersRingtones;

import android.app.IntentService;
import android.app.Service;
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
        startForeground(this);
    }

    /**
     * The saver and the updater are started with startForegroundService, so they must show a
     * notification at once.
     */
    static void startForeground(Service service) {
        // Every caller shows its notification under the same id and the audio_cache channel, so
        // each replaces the one before instead of stacking.
        service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    /**
     * Sends a result to AudioCacheService with the request's extras handed back.
     */
    static void broadcast(Service service, String action, Intent request) {
        Intent intent = new Intent(action);
        // With CATEGORY_DEFAULT added, a receiver matches only if its filter lists that category
        // too.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras travel back, so the receiver can tell which file or URI the result
        // belongs to.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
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
        broadcast(this, "com.dev.ZegdeWallpapersRingtones.AudioCacheSaver.broadcast." + result, intent);
    }
}
