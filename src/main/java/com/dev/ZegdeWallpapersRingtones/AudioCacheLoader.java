/*
 * Runs on the IntentService worker thread: parses a saved cache file with AudioCacheMap.readFrom,
 * hands the new map to AudioCacheService.registerCache, then broadcasts the outcome through
 * AudioCacheSaver.broadcast, which copies every request extra onto the result.
 */
package com.dev.ZegdeWallpapersRingtones;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file named by EXTRA_FILENAME into a new map and registers it under that
 * name. Broadcasts LOADED, FILE_NOT_FOUND or ERROR, handing MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(getFileStreamPath(filename)));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, "com.dev.ZegdeWallpapersRingtones.AudioCacheLoader.broadcast." + result, intent);
    }
}
