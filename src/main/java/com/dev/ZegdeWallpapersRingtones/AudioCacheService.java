/*
 * Runs an Android service that tracks remote audio URIs in an AudioCacheMap, starts their
 * downloads, deletes their files, and saves or loads the map under a file name through separate
 * helper services. Work arrives through onStartCommand actions or through bound clients calling
 * the CacheManager methods. Results come back as local broadcasts, which four inner receivers
 * registered in onCreate turn into updates of cacheMap, the pending-download set and the
 * foreground counter, followed by this service's own AudioCache broadcasts. savingFilename,
 * loadingFilename and pendingFilename put saves and loads in order, so a load asked for during a
 * save waits until that save reports back. A static registry keyed by file name holds
 * AudioCacheMap instances that registerCache and getCache expose.
 */
package com.dev.ZegdeWallpapersRingtones;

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
 * Implements CacheManager mostly by delegating to cacheMap; each delegate returns an empty value
 * or does nothing when cacheMap is null, which is the state after onDestroy.
 */
public class AudioCacheService extends Service implements CacheManager {
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    
    /**
     * Name of the save in flight, empty when there is none. startSaver drops a second save of the
     * same name while it is set, and startLoad defers every load while it is non-empty.
     */
    private String savingFilename;
    /**
     * Name of the load in flight. startLoad ignores a repeat request for this name, and loader
     * CANCELLED, FILE_NOT_FOUND and ERROR broadcasts are acted on only when they carry this name.
     */
    private String loadingFilename;
    /**
     * Load deferred by startLoad while a save runs; the saver receiver starts it after the current
     * save reports SAVED, CANCELLED or ERROR.
     */
    private String pendingFilename = "";

    /**
     * Active map. switchToCache and mergeAndDelete replace it, and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap;
    /**
     * Compared with lastSaveTime by hasUnsavedChanges; set by each status change and by each
     * applied load.
     */
    private long lastChangeTime;
    /**
     * Set only when a save reports SAVED, so a cancelled or failed save leaves the changes counted
     * as unsaved.
     */
    private long lastSaveTime;
    /**
     * URIs whose download results this service still waits for; replaced by null once empty, so
     * readers must allow null.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of startForegroundNotification calls not yet matched by finishDownload; the service
     * leaves the foreground when it drops to zero.
     */
    private int activeDownloads;

    LocalBroadcastManager broadcastManager;
    
    /**
     * Size value passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Given to every map the service creates or adopts, so a delete started by the map is
     * announced as DELETED with the path, or as ERROR with a localized message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String fromUri, String toPath, boolean result) {
            if (result) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    
    {
        // Instance initializer, so a map exists even before onCreate; that map has no status
        // listener until onCreate attaches one.
        cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
    }

    /**
     * Name the active map is saved under and loaded from, empty until switchToCache sets it.
     * Downloads are tagged with it, which lets FileDownloaderReceiver tell results for the active
     * map from those for another saved cache.
     */
    String currentFilename = "";
    /**
     * Optional extra listener; cacheStatusListener forwards each status change to it after
     * broadcasting.
     */
    private StatusListener statusListener;
    /**
     * Attached to the active map. Each status change marks unsaved changes, is broadcast as
     * STATUS_CHANGE with the URI, and is then forwarded to statusListener if one is set.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(fromUri, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Each call must be matched by exactly one finishDownload. PROGRESS updates post under the
     * same notification id, so they replace this notification instead of adding another.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }
    
    /**
     * Sends a finished download that belongs to another saved cache to AudioCacheUpdater with its
     * SET_DOWNLOADED action. A null or empty name, URI or path drops the request without any
     * broadcast.
     */
    private void startSetDownloaded(String currentFilename, String fromUri, String toPath, Intent callerIntent) {
        if (currentFilename == null || currentFilename.isEmpty() || 
            fromUri == null || fromUri.isEmpty() || 
            toPath == null || toPath.isEmpty()) return;
        
        Intent intent = new Intent("com.dev.ZegdeWallpapersRingtones.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        
        // The downloader's extras are copied first so AUTOPLAY and AUTOPLAY_INTENT travel on; the
        // three puts below then overwrite any extras of the same key.
        if (callerIntent != null) {
            intent.putExtras(callerIntent.getExtras());
        }
        
        // The parameter shadows the field: this is the cache name carried by the downloader
        // broadcast, not the active one.
        intent.putExtra("com.dev.ZegdeWallpapersRingtones.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.dev.ZegdeWallpapersRingtones.extra.KEY", fromUri);
        intent.putExtra("com.dev.ZegdeWallpapersRingtones.extra.PATH", toPath);
        ContextCompat.startForegroundService(this, intent);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Caches registered by file name

    private static Map<String, AudioCacheMap> sCaches;

    /**
     * Stores cache under filename, or removes the entry when cache is null; an empty name is
     * ignored. The concurrent map is created on the first call, so getCache must allow a null
     * registry.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) return;
        if (sCaches == null) sCaches = new ConcurrentHashMap<>();

        if (cache != null) {
            sCaches.put(filename, cache);
        } else {
            sCaches.remove(filename);
        }
    }

    /**
     * Records a true flag under the key notfound_ followed by the name in the private
     * AudioCacheService preferences; apply writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;

        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sp == null) return;

        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) return;

        editor.putBoolean("notfound_" + filename, true);
        editor.apply();        
    }

    /**
     * The intent carries only the name, so the map is left in the static registry under that name
     * before the saver service starts. A request for the name already being saved is dropped; the
     * saver receiver clears savingFilename when that save ends.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) return;
        
        if (cache == null || filename.equals(savingFilename)) return;
        
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        intent.putExtra(EXTRA_FILENAME, filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for an empty name, before the first registration, or for a name never
     * registered.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && sCaches != null) cache = sCaches.get(filename);
        return cache;
    }

    /**
     * Adopts a map loaded from another file: the active map's entries are merged into it, it
     * becomes the active map under currentFilename, its source file is deleted in the background
     * and marked not found, and its registry entry is dropped. Returns false and changes nothing
     * for an empty name, the current name, or a name with no registered map.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(currentFilename)) {
            return false;
        }

        AudioCacheMap srcCache = getCache(filename);
        if (srcCache == null) return false;

        // Listeners are moved to the adopted map so its deletes and status changes reach this
        // service's broadcasts.
        srcCache.deleteListener = deleteListener;
        srcCache.statusListener = cacheStatusListener;
        // Skipped when the loaded map already is the active one, so a map is never merged into
        // itself.
        if (srcCache != cacheMap && cacheMap != null) {
            srcCache.mergeFrom(cacheMap);
        }
        cacheMap = srcCache;
        // Registered under the current name so getCache(currentFilename) returns the merged map.
        registerCache(currentFilename, cacheMap);
        // getFileStreamPath resolves the name inside the app's private files directory.
        File file = getFileStreamPath(filename);
        String path = file.getAbsolutePath();

        if (file.exists()) {
            // The delete result is not looked at; markNotFound below runs without waiting for it.
            FileDeleter.DeleteCallback callback = new FileDeleter.DeleteCallback() {
                @Override
                public void onDeleted(boolean result) {
                    // Not used.
                }
            };
            FileDeleter deleter = new FileDeleter(callback);
            deleter.execute(path);
        }

        markNotFound(this, filename);
        // sCaches is non-null here, because getCache found srcCache in it.
        sCaches.remove(filename);

        return true;
    }
    
    /**
     * Saves only when a change came after the last successful save, under currentFilename; an
     * empty current name is dropped by startSaver.
     */
    private void saveCurrentIfChanged() {
        if (!hasUnsavedChanges()) return;
        
        startSaver(currentFilename, cacheMap);
    }
    
    ///////////////////////////////////////////////////////////////////////////

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles FileDownloader broadcasts. processingCurrent is true when the download was
         * tagged with the active cache's name; results tagged with another name are still applied
         * when the active map already holds the URI, and otherwise ignored except for a finished
         * download.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            boolean processingCurrent = false;
            String filename = intent.getStringExtra("com.dev.ZegdeWallpapersRingtones.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(currentFilename)) {
                processingCurrent = true;
            }

            // Marks the URI as pending here, but does not add to activeDownloads.
            if ("com.dev.ZegdeWallpapersRingtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;

                // We can ignore partial downloads that are not in the current cache.
                if (!processingCurrent && !cacheMap.containsItem(fromUri)) return;

                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                addPendingDownload(fromUri);
                broadcastDownloading(fromUri, toPath);
            }

            // A finished download can update both the active map and the cache it was tagged with.
            if ("com.dev.ZegdeWallpapersRingtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;

                boolean notInCache = false;

                // When processingCurrent is false but the active map holds the URI, this block and
                // the startSetDownloaded call below both run, so both caches record the file.
                if (processingCurrent || cacheMap.containsItem(fromUri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The entry is pinned before its status becomes DOWNLOADED; deleteItem is what
                    // unpins it again.
                    cacheMap.setPinned(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
    
                    // Autoplay is fired only here for URIs known to the active map; for other URIs
                    // the copied extras carry the request to the updater receiver.
                    boolean autoplay = intent.getBooleanExtra("com.dev.ZegdeWallpapersRingtones.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.dev.ZegdeWallpapersRingtones.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Do nothing
                        }
                    }
                    
                    // Only downloads of the current cache or pending ones end the foreground state.
                    notInCache = !processingCurrent && !isPending(fromUri);
                    
                    // Must be called after isPending was read above, because it removes the URI
                    // that test looks for.
                    removePendingDownload(fromUri);
                    broadcastDownloaded(fromUri, toPath);
                    // Example: a download tagged with another cache, whose URI is in the active
                    // map but not pending here, gives notInCache true, so activeDownloads is left
                    // unchanged.
                    if (!notInCache) finishDownload();                    
                }
                // Hands the result to AudioCacheUpdater for the tagged cache; a missing name or
                // path makes startSetDownloaded drop it.
                if (!processingCurrent) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    startSetDownloaded(filename, fromUri, toPath, intent);
                }
            }

            // Replaces the shared foreground notification with the destination file name and a
            // progress bar; a missing TOTAL_BYTES gives a bar with maximum 0.
            if ("com.dev.ZegdeWallpapersRingtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // We can ignore partial downloads that are not in the current cache.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!processingCurrent && !cacheMap.containsItem(fromUri)) return;

                long progress = intent.getLongExtra("com.dev.ZegdeWallpapersRingtones.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.dev.ZegdeWallpapersRingtones.extra.TOTAL_BYTES", 0);
                String expectedName = intent.getStringExtra(EXTRA_TO_PATH);
                // Only the last path segment is shown, for example dir/a.mp3 becomes a.mp3.
                if (expectedName != null) expectedName = getFileNameOf(expectedName);
                else expectedName = "";
                Notification notification = getNotificationBuilder()
                        .setContentText(expectedName)
                        .setProgress((int) total, (int) progress, false)
                        .build();
                // Posted under the same id as the foreground notification, so the existing
                // notification is updated in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            // Marks the entry CANCELLED; activeDownloads is only decremented for the current cache
            // or a URI pending here.
            if ("com.dev.ZegdeWallpapersRingtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // We can ignore partial downloads that are not in the current cache.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!processingCurrent && !cacheMap.containsItem(fromUri)) return;

                cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                // Only downloads of the current cache or pending ones end the foreground state.
                if (processingCurrent || isPending(fromUri)) {
                    removePendingDownload(fromUri);
                    finishDownload();
                }
            }

            // Marks the entry ERROR, reports it, and releases the foreground count under the same
            // rule as CANCELLED.
            if ("com.dev.ZegdeWallpapersRingtones.FileDownloader.broadcast.ERROR".equals(action)) {
                // We can ignore partial downloads that are not in the current cache.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!processingCurrent && !cacheMap.containsItem(fromUri)) return;

                cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                // A downloader message is rebroadcast under EXTRA_ERROR_MESSAGE, with the URI under
                // EXTRA_FILE. Without one, the generic error with an empty EXTRA_FILE is sent.
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null && errorMessage.length() > 0) {
                    broadcastErrorMessage(fromUri, errorMessage);
                } else {
                    broadcastError();
                }

                // Only downloads of the current cache or pending ones end the foreground state.
                if (processingCurrent || isPending(fromUri)) {
                    removePendingDownload(fromUri);
                    finishDownload();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheSaver reports. Only reports for the name in savingFilename count;
         * every outcome clears it and then starts any load that startLoad deferred.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dev.ZegdeWallpapersRingtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFilename)) return;
                
                // Only a successful save moves lastSaveTime, which makes hasUnsavedChanges false
                // until the next change.
                lastSaveTime = System.currentTimeMillis();
                broadcastSaved(filename);
                
                // Must be cleared before startLoad below, because startLoad defers again while
                // savingFilename is non-empty.
                savingFilename = "";
                
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    // startLoad may return early when the name is already loading, so
                    // pendingFilename is cleared here as well.
                    startLoad(pendingFilename);
                    pendingFilename = "";
                    return;
                }
            }

            if ("com.dev.ZegdeWallpapersRingtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFilename)) return;
                
                // lastSaveTime is not updated, so the changes stay unsaved and the next
                // saveCurrentIfChanged retries.
                broadcastCancelled(filename);
                
                savingFilename = "";

                if (pendingFilename != null && pendingFilename.length() > 0) {
                    startLoad(pendingFilename);
                    pendingFilename = "";
                    return;
                }
            }

            if ("com.dev.ZegdeWallpapersRingtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFilename)) return;

                // Reported as a generic error with an empty EXTRA_FILE.
                broadcastError();
                
                savingFilename = "";
                
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    startLoad(pendingFilename);
                    pendingFilename = "";
                    return;
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheLoader reports. MERGE_AND_DELETE marks loads whose result is merged
         * into the active map and whose file is then deleted; other loads apply only when they
         * match currentFilename.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dev.ZegdeWallpapersRingtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() <= 0) return;

                // The extra defaults to false, so reports without it take the ordinary load path.
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.dev.ZegdeWallpapersRingtones.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    // Only a successful adoption counts as a change and is announced as LOADED.
                    if (mergeAndDelete(filename)) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (!filename.equals(currentFilename)) {
                    // A load of a name that is not current is dropped, but it no longer gates
                    // later loads of that name.
                    if (filename.equals(loadingFilename)) loadingFilename = "";
                    return;
                } else {
                    // read is true, so entries of the map that was active are merged into the
                    // loaded one. If no map is registered under the name, switchToCache installs
                    // an empty one and calls startLoad, which returns at once when loadingFilename
                    // still holds this name, since it is cleared only below.
                    switchToCache(filename, true);

                    // A deferred request for this same name is already satisfied by this load.
                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }

                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
            }

            // Only the load in flight is reported as cancelled; reports for other names are
            // ignored.
            if ("com.dev.ZegdeWallpapersRingtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // For merge-and-delete loads the missing file is just recorded; loadingFilename and
            // the app are left alone. markNotFound ignores a null or empty name.
            if ("com.dev.ZegdeWallpapersRingtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.dev.ZegdeWallpapersRingtones.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

            // Errors of merge-and-delete loads are dropped without any broadcast.
            if ("com.dev.ZegdeWallpapersRingtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.dev.ZegdeWallpapersRingtones.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) return;

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheUpdater reports for downloads handed off by startSetDownloaded.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dev.ZegdeWallpapersRingtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dev.ZegdeWallpapersRingtones.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;

                String toPath = intent.getStringExtra("com.dev.ZegdeWallpapersRingtones.extra.PATH");

                // Fires the autoplay request that the downloader receiver skipped for URIs not in
                // the active map.
                boolean autoplay = intent.getBooleanExtra("com.dev.ZegdeWallpapersRingtones.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.dev.ZegdeWallpapersRingtones.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) try {
                        pendingIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // Do nothing
                    }
                }

                // A URI pending here also holds a foreground count, which is released after
                // DOWNLOADED is broadcast.
                if (isPending(fromUri)) {
                    removePendingDownload(fromUri);
                    broadcastDownloaded(fromUri, toPath);
                    finishDownload();
                    return;
                }

                broadcastDownloaded(fromUri, toPath);
                return;
            }

            if ("com.dev.ZegdeWallpapersRingtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dev.ZegdeWallpapersRingtones.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;

                // CANCELLED and ERROR send nothing to the app; they only release the URI and its
                // foreground count when it is pending here.
                if (isPending(fromUri)) {
                    removePendingDownload(fromUri);
                    finishDownload();
                }
            }

            if ("com.dev.ZegdeWallpapersRingtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dev.ZegdeWallpapersRingtones.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;

                if (isPending(fromUri)) {
                    removePendingDownload(fromUri);
                    finishDownload();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    private FileDownloaderReceiver downloaderReceiver;

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder holding this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Order matters: broadcastManager and notificationManager must be set before the receivers
        // and channel below use them.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // download checks ConnectivityUtil.isConnected, which is given the application context
        // here.
        ConnectivityUtil.context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from API 26; the id audio_cache must match the one used by
        // getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // The channel is kept quiet: hidden on the lock screen, no badge, lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // The map from the instance initializer has only the delete listener, so the status
        // listener is attached here.
        cacheMap.statusListener = cacheStatusListener;

        // Each receiver is created and registered once; the null checks keep a second registration
        // from happening.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.ZegdeWallpapersRingtones.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dev.ZegdeWallpapersRingtones.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dev.ZegdeWallpapersRingtones.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dev.ZegdeWallpapersRingtones.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dev.ZegdeWallpapersRingtones.FileDownloader.broadcast.ERROR");
            // Lets broadcasts that add CATEGORY_DEFAULT match; broadcasts without any category
            // match as well.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.ZegdeWallpapersRingtones.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dev.ZegdeWallpapersRingtones.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dev.ZegdeWallpapersRingtones.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // A fresh receiver starts with no save in flight.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.ZegdeWallpapersRingtones.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dev.ZegdeWallpapersRingtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dev.ZegdeWallpapersRingtones.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dev.ZegdeWallpapersRingtones.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // A fresh receiver starts with no load in flight.
            loadingFilename = "";
        }
        
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.ZegdeWallpapersRingtones.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dev.ZegdeWallpapersRingtones.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dev.ZegdeWallpapersRingtones.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing this before saveCurrentIfChanged means a save still in flight cannot block
            // the final save; that earlier save's report is no longer received.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts the saver for the active map if anything changed since the last successful save.
        saveCurrentIfChanged();

        // Maps stay in the static registry after the service ends, so their listeners are detached
        // to stop callbacks into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // Releases references.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START only brings the service up; nothing else happens.
        if (action.equals("com.dev.ZegdeWallpapersRingtones.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }

        // An empty EXTRA_FILENAME falls back to currentFilename; if both are empty, startSaver
        // drops the request.
        if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED false the save always runs, even with nothing changed.
            boolean onlyIfChanged = intent.getBooleanExtra("com.dev.ZegdeWallpapersRingtones.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                startSave(filename);
            }

            return START_NOT_STICKY;
        }

        // Same name fallback as SAVE_CACHE; startLoad ignores an empty name.
        if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoad(filename);

            return START_NOT_STICKY;
        }

        // SET_ITEM is accepted but does nothing.
        if (action.equals("com.dev.ZegdeWallpapersRingtones.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }

        // The boolean result of download is not reported back to the caller.
        if (action.equals("com.dev.ZegdeWallpapersRingtones.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra("com.dev.ZegdeWallpapersRingtones.extra.OVERWRITE", false);

            boolean autoplay = intent.getBooleanExtra("com.dev.ZegdeWallpapersRingtones.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dev.ZegdeWallpapersRingtones.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoplay, autoplayIntent);

            return START_NOT_STICKY;
        }

        // Deletion results reach the app only through the DELETED or ERROR broadcasts.
        if (action.equals("com.dev.ZegdeWallpapersRingtones.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

            deleteItem(fromUri);

            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Request onRebind() for later clients.
        return true;
    }

    // App was dismissed from Recent Screen
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    ///////////////////////////////////////////////////////////////////////////

    private boolean hasUnsavedChanges() {
        // Example: a status change at time 5000 after a save at 4000 gives true; a save finishing
        // at 6000 makes it false until the next change.
        return lastChangeTime > lastSaveTime;
    }
    
    /**
     * Built once and reused, so values set on it persist: download resets only the content text,
     * and a progress bar set by an earlier PROGRESS stays on the builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    
    /**
     * Replacing an empty set with null keeps isPending at a single null check.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads == null) return;

        pendingDownloads.remove(fromUri);
        if (pendingDownloads.isEmpty()) pendingDownloads = null;
    }
    
    /**
     * Example: two started downloads give a count of 2; the first finish leaves 1 and the service
     * stays in the foreground, the second reaches 0, saves if changed and removes the
     * notification. Extra calls clamp the count at 0.
     */
    private void finishDownload() {
        if (--activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveCurrentIfChanged();
            stopForeground(true);
        }
    }
    
    /**
     * Uses the last forward slash, and the last backslash only when no forward slash is present.
     * Example: dir/a.mp3 gives a.mp3; a trailing separator gives an empty string; a name with no
     * separator is returned unchanged.
     */
    private static String getFileNameOf(String url) {
        if (url == null) return "";

        String fileName;
        
        int separatorPos = url.lastIndexOf('/');
        if (separatorPos < 0) separatorPos = url.lastIndexOf('\\');
        if (separatorPos >= 0) {
            ++separatorPos;
            fileName = url.substring(separatorPos);
        } else fileName = url;
        return fileName;
    }

    /**
     * ArraySet keeps one copy of each URI, so repeated DOWNLOADING reports add nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        
        pendingDownloads.add(fromUri);
    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public String getCacheDirectory() {
        // The getters below return an empty directory, item, name or path, or false, when cacheMap
        // is null.
        if (cacheMap != null) return cacheMap.getDirectory();
        return "";
    }

    @Override
    public CacheItem getItem(String fromUri) {
        if (cacheMap != null) return cacheMap.getItem(fromUri);
        return CacheItem.empty();
    }

    @Override
    public String getItemFilename(String fromUri) {
        if (cacheMap != null) return cacheMap.getFilename(fromUri);
        return "";
    }

    @Override
    public String getItemPath(String fromUri) {
        if (cacheMap != null) return cacheMap.getPath(fromUri);
        return "";
    }

    @Override
    public boolean hasItem(String fromUri) {
        if (cacheMap != null) return cacheMap.containsItem(fromUri);
        return false;
    }

    @Override
    public boolean isCached(String fromUri) {
        if (cacheMap != null) return cacheMap.containsFile(fromUri);
        return false;
    }

    @Override
    public void setItemPinned(String fromUri, boolean pinned) {
        if (cacheMap != null) cacheMap.setPinned(fromUri, pinned);
    }

    @Override
    public void setItemValue(String fromUri, int value) {
        if (cacheMap != null) cacheMap.setValue(fromUri, value);
    }

    @Override
    public void setItemStatusWithValue(String fromUri, int value, CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setValueWithStatus(fromUri, value, status);
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setStatus(fromUri, status);
    }

    @Override
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // isPending accepts null, so this test can run before the argument checks.
        if (isPending(fromUri)) return true;

        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // An entry whose file is missing on disk falls through to a new download.
        if (!overwrite && cacheMap.containsFile(fromUri)) {
            String destinationPath = cacheMap.getPath(fromUri);
            if (new File(destinationPath).exists()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, destinationPath);
                return true;
            }
        }

        // Offline requests return before the entry status or foreground count changes.
        if (!ConnectivityUtil.isConnected()) return false;

        // Counted only once a download will start, so every count is matched by finishDownload.
        Notification notification = getNotificationBuilder().setContentText("").build();
        startForegroundNotification(notification);
        
        // The status listener broadcasts this as STATUS_CHANGE and marks the cache as changed.
        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

        File destinationDirectory = new File(cacheMap.getDirectory());
        // Creates any missing parent directories; the result is not checked.
        destinationDirectory.mkdirs();

        // Reserve file name before download is complete
        String path = cacheMap.createPath(fromUri);
        cacheMap.setPath(fromUri, path);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        // The path just reserved in the map is the one passed to the downloader.
        intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
        intent.putExtra("com.dev.ZegdeWallpapersRingtones.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.dev.ZegdeWallpapersRingtones.extra.AUTOPLAY", autoplay);
        // Tags the download with the active cache name, which FileDownloaderReceiver compares with
        // currentFilename to set processingCurrent.
        intent.putExtra("com.dev.ZegdeWallpapersRingtones.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.dev.ZegdeWallpapersRingtones.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null) intent.putExtra("com.dev.ZegdeWallpapersRingtones.extra.AUTOPLAY_INTENT", pendingIntent);
        // The downloader is always told not to overwrite, whatever the overwrite argument was.
        intent.putExtra("com.dev.ZegdeWallpapersRingtones.extra.OVERWRITE", false);
        ArrayList<String> forbiddenTypes = new ArrayList<>();
        forbiddenTypes.add("text/html");
        intent.putStringArrayListExtra("com.dev.ZegdeWallpapersRingtones.extra.UNACCEPTABLE_MIME_TYPES", forbiddenTypes);
         
        // Started as a plain service; this service is already in the foreground from the call
        // above.
        startService(intent);
        // Pending is recorded after startService, inside the same call, so the downloader's
        // reports for this URI find it.
        addPendingDownload(fromUri);

        return true;
    }

    @Override
    public boolean startDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    @Override
    public boolean deleteItem(String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        if (!cacheMap.containsFile(fromUri)) {
            return false;
        }

        String path = cacheMap.getPath(fromUri);
        // An entry with no path counts as deleted and is left unchanged.
        if (path == null || path.length() <= 0) {
            return true;
        }

        // A file that is already gone is unpinned and set to READY at once, without a DELETED
        // broadcast.
        boolean deleted = !new File(path).exists();
        if (deleted) {
            cacheMap.setPinned(fromUri, false);
            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
            return true;
        }

        final AudioCacheMap map = cacheMap;

        // Runs after the asynchronous delete finishes, perhaps after onDestroy has cleared
        // cacheMap. On success the entry is unpinned in the map it was deleted from, set back
        // to READY and announced with the removed path.
        FileDeleter.DeleteCallback callback = new FileDeleter.DeleteCallback() {
            @Override
            public void onDeleted(boolean result) {
                if (result) {
                    map.setPinned(fromUri, false);
                    map.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastDeleted(fromUri, path);
                } else {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                }
            }
        };

        FileDeleter deleter = new FileDeleter(callback);
        // The path is passed to FileDeleter, which reports back through the callback above.
        deleter.execute(path);

        return true;
    }

    /**
     * Sent by download when an existing cached file is reused instead of downloaded.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used before removing a URI, to decide whether a result also releases a foreground count.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    ///////////////////////////////////////////////////////////////////////////

    public static final String ACTION_SAVE_CACHE = "com.dev.ZegdeWallpapersRingtones.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.dev.ZegdeWallpapersRingtones.AudioCache.action.LOAD_CACHE";

    /**
     * Carries EXTRA_FILE with the URI, or an empty string for generic errors, and
     * EXTRA_ERROR_MESSAGE when there is a message.
     */
    public static final String ACTION_ERROR = "com.dev.ZegdeWallpapersRingtones.AudioCache.broadcast.ERROR";
    public static final String ACTION_STATUS_CHANGE = "com.dev.ZegdeWallpapersRingtones.AudioCache.broadcast.STATUS_CHANGE";

    final private static String ACTION_LOADED = "com.dev.ZegdeWallpapersRingtones.AudioCache.broadcast.LOADED";

    final private static String ACTION_SAVED = "com.dev.ZegdeWallpapersRingtones.AudioCache.broadcast.SAVED";
    final private static String ACTION_CANCELLED = "com.dev.ZegdeWallpapersRingtones.AudioCache.broadcast.CANCELLED";

    public static final String EXTRA_FILENAME = "com.dev.ZegdeWallpapersRingtones.extra.FILENAME";
    /**
     * Holds the URI in STATUS_CHANGE and ERROR broadcasts.
     */
    public static final String EXTRA_FILE = "com.dev.ZegdeWallpapersRingtones.extra.FILE";

    /**
     * Holds the status enum name, so receivers can convert it back with valueOf.
     */
    public static final String EXTRA_STATUS = "com.dev.ZegdeWallpapersRingtones.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE = "com.dev.ZegdeWallpapersRingtones.extra.ERROR_MESSAGE";

    public static final String EXTRA_TO_PATH = "com.dev.ZegdeWallpapersRingtones.extra.TO_PATH";
    public static final String ACTION_DOWNLOADED = "com.dev.ZegdeWallpapersRingtones.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_ALREADY_IN_CACHE = "com.dev.ZegdeWallpapersRingtones.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_DELETED = "com.dev.ZegdeWallpapersRingtones.AudioCache.broadcast.DELETED";
    public static final String ACTION_DOWNLOADING = "com.dev.ZegdeWallpapersRingtones.AudioCache.broadcast.DOWNLOADING";
    public static final String EXTRA_FROM_URI = "com.dev.ZegdeWallpapersRingtones.extra.FROM_URI";

    /**
     * Starts the AudioCacheLoader service for filename unless that name is already loading. During
     * a save it only records the name, and a later request replaces an earlier deferred one.
     */
    void startLoad(String filename) {
        if (filename == null || filename.length() <= 0) return;

        if (filename.equals(loadingFilename)) return;

        // A load asked for while a save runs waits in pendingFilename until that save reports back.
        if (savingFilename != null && savingFilename.length() > 0) {
            pendingFilename = filename;
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Set before the service starts so the loader receiver can match its reports.
        loadingFilename = filename;
        startService(intent);

        // A deferred name that is now loading no longer needs to wait.
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * Saves the active map without checking for changes; startSaver still drops an empty name or
     * one already being saved.
     */
    void startSave(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * With a registered map under filename, adopts it and, when read is true, merges the previous
     * active map into it. Without one, installs and registers an empty map and asks the loader to
     * fill it. currentFilename is updated in both cases.
     */
    void switchToCache(String filename, boolean read) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            registerCache(filename, cacheMap);
            startLoad(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = cacheStatusListener;
            // With read false the adopted map is used as it is, and entries only in the previous
            // map are left behind.
            if (read && cacheMap != null && newCache != cacheMap) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }

        currentFilename = filename;
    }

    /**
     * Sends the status as its enum name under EXTRA_STATUS and the URI under EXTRA_FILE.
     */
    final void broadcastStatusChanged(String fromUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reported with the saved name once the saver confirms.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error without a URI or message; EXTRA_FILE is an empty string.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to one URI, with a message for display.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(AudioCacheService.EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Also sent for results that come from the updater.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The removed path travels under EXTRA_TO_PATH, the same key used for download destinations.
     */
    final void broadcastDeleted(String fromUri, String deletedPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, deletedPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports that a download has begun for a URI this service accepts.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }
}
