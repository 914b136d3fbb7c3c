/*
 * Each test works through the CacheManager returned by binding and checks what the program
 * reports: local broadcasts collected in received, the foreground notification, downloaded files
 * in the cache directory and cache files in app-private storage. waitUntil ties the pieces
 * together by alternately idling the main looper and running services the code started, so helper
 * services and main-thread callbacks complete before assertions read their results; await and
 * statuses then inspect the broadcasts.
 */
package com.dev.ZegdeWallpapersRingtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Drives AudioCacheService as Android would: each recorded start is built into its service, and
 * the main looper is idled for broadcasts. A local HTTP server serves the downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Shared prefix of the program's actions and extras.
     */
    private static final String PREFIX = "com.dev.ZegdeWallpapersRingtones.";

    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private CacheManager manager;
    /**
     * Filled on the main thread by the receiver; await removes what it returns, while statuses
     * only reads.
     */
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;
    private String acceptHeader;
    /**
     * Held responses block on this latch; tearDown also counts it down so a held server thread can
     * finish before the server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The LocalBroadcastManager singleton would keep receivers from earlier tests.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Listing CATEGORY_DEFAULT lets the filter match broadcasts that carry it; only AudioCache
        // actions are collected, not the helper services' own events.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "STATUS_CHANGE", "LOADED", "SAVED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            // The HTML type carries a parameter, so it reaches the MIME check only after
            // FileDownloader strips that parameter.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            byte[] body = ("bytes of " + path).getBytes();
            // Paths under /missing get 404 but still a body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            // The first 4 bytes are flushed before any hold, so a held download shows progress 4
            // of 18, the length of bytes of /held.mp3.
            exchange.getResponseBody().write(body, 0, 4);
            exchange.getResponseBody().flush();
            // A held response waits halfway until the test releases it.
            try {
                if (path.startsWith("/held")) release.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.getResponseBody().write(body, 4, body.length - 4);
            exchange.close();
        });
        server.start();

        app.startService(new Intent(PREFIX + "AudioCache.action.START").setClass(app, AudioCacheService.class));
        // startService only records the intent; building the service from that record and calling
        // create and startCommand is what runs it.
        controller = Robolectric.buildService(AudioCacheService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        service = controller.get();
        // The binder hands back the service itself as its CacheManager, as
        // startsBindsAndSavesOnDestroy checks.
        manager = ((ServiceBinder<CacheManager>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Delivers an intent to the running AudioCacheService, as Android does. */
    private void start(Intent intent) {
        // The same controller is reused, so the intent reaches the service instance created in
        // setUp.
        controller.withIntent(intent.setClass(app, AudioCacheService.class)).startCommand(0, 1);
    }

    /** Plays Android's part: each service that the program started is built with its intent. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws ClassNotFoundException {
        // Each recorded start is taken off the list, so it runs once; services started while these
        // run are picked up by the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        }
    }

    private void waitUntil(BooleanSupplier condition) throws Exception {
        // Up to 1000 rounds with 10 ms sleeps, about ten seconds plus the work itself; each round
        // runs posted main-thread work, such as local broadcasts and FileDeleter results, then any
        // newly started services.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Waits for the next AudioCache broadcast of that action and takes it off the list. */
    private Intent await(String action) throws Exception {
        // Matches on the action's last segment; only the first match is removed, so two DOWNLOADED
        // broadcasts are taken one call at a time.
        waitUntil(() -> received.stream().anyMatch(i -> i.getAction().endsWith("." + action)));
        Intent intent = received.stream().filter(i -> i.getAction().endsWith("." + action)).findFirst().get();
        received.remove(intent);
        return intent;
    }

    private List<String> statuses(String fromUri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received) {
            // Statuses come back in the order the broadcasts arrived.
            if (intent.getAction().endsWith("STATUS_CHANGE") && fromUri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) {
                statuses.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return statuses;
    }

    private long startedOf(Class<?> cls) {
        // Counts only starts still on the recorded list, since runStartedServices takes each one
        // off.
        return shadowOf(app).getAllStartedServices().stream()
                .filter(i -> i.getComponent().getClassName().equals(cls.getName())).count();
    }

    private File fileWithChild(String name) throws Exception {
        File directory = new File(manager.getCacheDirectory(), name);
        // File.delete cannot remove a directory with a child inside, which makes deleting this
        // path fail.
        new File(directory, "child").mkdirs();
        return directory;
    }

    @Test
    public void startsBindsAndSavesOnDestroy() throws Exception {
        assertSame(service, manager);
        // The audio_cache channel used by the foreground notification has to exist once the
        // service is created.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));

        service.switchToCache("start", false);
        manager.setItemStatus("u", CacheItem.Status.READY);
        // Destroying the service saves the current cache, and waitUntil lets the started saver
        // write it.
        controller.destroy();
        waitUntil(() -> app.getFileStreamPath("start").exists());
    }

    @Test
    public void downloadsIntoTheCurrentCache() throws Exception {
        service.switchToCache("downloads", false);
        String a = url("/a.mp3"), b = url("/held.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // b stalls after its first 4 bytes, so the notification can be checked mid-download.
        assertTrue(manager.startDownload(b));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        waitUntil(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && "held.mp3".equals(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)))
                    && shown.extras.getInt(Notification.EXTRA_PROGRESS) == 4
                    && shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == "bytes of /held.mp3".length();
        });
        // a is requested by intent, with autoplay, while b is still held.
        start(new Intent(PREFIX + "AudioCache.action.DOWNLOAD").putExtra(AudioCacheService.EXTRA_FROM_URI, a)
                .putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay));
        // Only now can b finish.
        release.countDown();

        // The two downloads finish in no fixed order, so each URI is read from its broadcast.
        for (int i = 0; i < 2; i++) {
            Intent downloaded = await("DOWNLOADED");
            String uri = downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            String path = downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
            assertEquals(new File(manager.getCacheDirectory()), new File(path).getParentFile());
            assertEquals("bytes of /" + new File(path).getName(), new String(Files.readAllBytes(new File(path).toPath())));
            // Each download goes through exactly these statuses, and finishing pins the entry.
            assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
            assertTrue(manager.getItem(uri).pinned);
        }
        assertEquals("audio/*", acceptHeader);
        // The autoplay PendingIntent was sent.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "autoplay".equals(i.getAction())));
        // After the last download the cache is saved and the service leaves the foreground.
        await("SAVED");
        assertTrue(shadowOf(service).isForegroundStopped());
        AudioCacheMap saved = AudioCacheMap.readFrom(app.getFileStreamPath("downloads"));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(a).status);
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(b).status);
    }

    @Test
    public void downloadsThatStartNothingOrFail() throws Exception {
        String a = url("/a.mp3");
        // A second request for a pending URI starts no second downloader.
        manager.startDownload(a);
        manager.startDownload(a);
        assertEquals(1, startedOf(FileDownloader.class));
        String path = await("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH);

        // Once the file is cached, a request is answered with ALREADY_IN_CACHE and the same path,
        // leaves the entry READY and starts nothing.
        assertTrue(manager.startDownload(a));
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(CacheItem.Status.READY, manager.getItem(a).status);
        assertEquals(0, startedOf(FileDownloader.class));
        assertTrue(shadowOf(service).isForegroundStopped());

        // One reply is HTML and one is 404; each error message must name the cause, the entry
        // becomes ERROR and no file is left behind.
        for (String[] bad : new String[][] {{url("/page.html"), "text/html"}, {url("/missing.mp3"), "404"}}) {
            manager.startDownload(bad[0]);
            Intent error = await("ERROR");
            assertEquals(bad[0], error.getStringExtra(AudioCacheService.EXTRA_FILE));
            assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains(bad[1]));
            assertEquals(CacheItem.Status.ERROR, manager.getItem(bad[0]).status);
            assertFalse(new File(manager.getItemPath(bad[0])).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());

        // Without an active network startDownload refuses and returns false.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(manager.startDownload(url("/b.mp3")));
    }

    @Test
    public void finishesADownloadForACacheNoLongerCurrent() throws Exception {
        service.switchToCache("old", false);
        String c = url("/c.mp3");
        manager.startDownload(c);
        // Switching away before the download ends means the result is written into the old cache's
        // file, not into the new current one.
        service.switchToCache("new", false);

        String path = await("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        CacheItem item = AudioCacheMap.readFrom(app.getFileStreamPath("old")).getItem(c);
        assertEquals(path, item.path);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        assertFalse(manager.hasItem(c));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesAnItemsFile() throws Exception {
        File file = new File(manager.getCacheDirectory(), "d.mp3");
        file.getParentFile().mkdirs();
        file.createNewFile();
        // cacheMap is reached directly because CacheManager has no path setter.
        service.cacheMap.setPath("d", file.getPath());
        manager.setItemStatusWithValue("d", 1, CacheItem.Status.DOWNLOADED);
        manager.setItemPinned("d", true);
        // Deleting a local file needs no network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        // Deleting by intent removes the file, unpins the entry and sets it back to READY.
        start(new Intent(PREFIX + "AudioCache.action.DELETE").putExtra(AudioCacheService.EXTRA_FROM_URI, "d"));
        assertEquals(file.getPath(), await("DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(manager.getItem("d").pinned);
        assertEquals(CacheItem.Status.READY, manager.getItem("d").status);

        File stuck = fileWithChild("stuck");
        service.cacheMap.setPath("s", stuck.getPath());
        // deleteItem returns true once the delete is started; the failure arrives later as ERROR
        // with the URI and the formatted unable_to_delete_file message.
        assertTrue(manager.deleteItem("s"));
        Intent error = await("ERROR");
        assertEquals("s", error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals(app.getString(R.string.unable_to_delete_file, stuck.getPath()), error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));

        // A URI with no entry gives false.
        assertFalse(manager.deleteItem("unknown"));

        // A delete that finishes after the service is destroyed still reports its result.
        File late = new File(manager.getCacheDirectory(), "late.mp3");
        late.createNewFile();
        service.cacheMap.setPath("late", late.getPath());
        assertTrue(manager.deleteItem("late"));
        controller.destroy();
        assertEquals(late.getPath(), await("DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void keepsItemStateAndBroadcastsStatusChanges() throws Exception {
        // Only status changes broadcast STATUS_CHANGE; pinning, value and path changes send
        // nothing.
        manager.setItemStatusWithValue("i", 4, CacheItem.Status.QUEUED);
        manager.setItemStatus("i", CacheItem.Status.CANCELLED);
        manager.setItemPinned("i", true);
        service.cacheMap.setPath("i", manager.getCacheDirectory() + "/i.mp3");

        CacheItem item = manager.getItem("i");
        assertEquals(4, item.value);
        assertEquals(CacheItem.Status.CANCELLED, item.status);
        assertTrue(item.pinned);
        // hasItem asks whether an entry exists and isCached whether it has a path: j has only a
        // value, so it exists without being cached.
        assertTrue(manager.hasItem("i") && manager.isCached("i"));
        assertEquals("i.mp3", manager.getItemFilename("i"));
        assertEquals(manager.getCacheDirectory() + "/i.mp3", manager.getItemPath("i"));
        manager.setItemValue("j", 2);
        assertTrue(manager.hasItem("j") && !manager.isCached("j"));
        assertFalse(manager.hasItem("k"));

        // LocalBroadcastManager delivers on the main looper, so it is idled before statuses are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("QUEUED", "CANCELLED"), statuses("i"));
    }

    @Test
    public void evictsTheLeastRecentlyUsedUnpinnedItem() throws Exception {
        File file = new File(manager.getCacheDirectory(), "old.mp3");
        file.getParentFile().mkdirs();
        file.createNewFile();
        File stuck = fileWithChild("stuck");
        manager.setItemPinned("pinned", true);
        service.cacheMap.setPath("file", file.getPath());
        service.cacheMap.setPath("stuck", stuck.getPath());
        // With pinned, file and stuck the loop brings the map to one over the default size, so
        // exactly one entry is evicted: pinned is least recently used but skipped, and file goes.
        // The later one more entry then evicts stuck, whose directory cannot be deleted.
        for (int i = 0; i < AudioCacheService.defaultCacheSize() - 2; i++) manager.setItemValue("u" + i, i);

        assertTrue(manager.hasItem("pinned") && !manager.hasItem("file") && manager.hasItem("stuck"));
        // The file is deleted in the background, and DELETED arrives once the main looper runs the
        // result.
        assertEquals(file.getPath(), await("DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(file.exists());

        manager.setItemValue("one more", 0);
        assertFalse(manager.hasItem("stuck"));
        assertEquals(app.getString(R.string.unable_to_delete_file, stuck.getPath()),
                await("ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void savesTheCacheToAFile() throws Exception {
        service.switchToCache("saved", false);
        manager.setItemStatus("s1", CacheItem.Status.DOWNLOADED);
        manager.setItemValue("s2", 7);
        start(new Intent(AudioCacheService.ACTION_SAVE_CACHE));
        // A save without a filename and one naming the current cache start only one saver.
        start(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "saved"));
        assertEquals(1, startedOf(AudioCacheSaver.class));
        assertEquals("saved", await("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        AudioCacheMap saved = AudioCacheMap.readFrom(app.getFileStreamPath("saved"));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem("s1").status);
        assertEquals(7, saved.getItem("s2").value);

        // With nothing changed since the save, ONLY_IF_CHANGED starts no saver; one waitUntil
        // round runs anything pending first.
        start(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        waitUntil(() -> true);
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void loadsAndSwitchesToACacheFile() throws Exception {
        AudioCacheMap songs = new AudioCacheMap(10, null);
        songs.setPath("x", "/music/x.mp3");
        songs.setValueWithStatus("x", 3, CacheItem.Status.DOWNLOADED);
        songs.setPinned("x", true);
        songs.writeTo(app.getFileStreamPath("songs"));

        // The loader only runs inside await, so y is set before the file is read; afterwards both
        // remain, x from the file and y from before.
        service.switchToCache("songs", true);
        manager.setItemValue("y", 5);
        assertEquals("songs", await("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        CacheItem x = manager.getItem("x");
        assertEquals("/music/x.mp3", x.path);
        assertEquals(CacheItem.Status.DOWNLOADED, x.status);
        assertTrue(x.pinned);
        assertEquals(3, x.value);
        assertEquals(5, manager.getItem("y").value);

        // A load asked for while a save runs waits for it; with no name the current one reloads.
        start(new Intent(AudioCacheService.ACTION_SAVE_CACHE));
        start(new Intent(AudioCacheService.ACTION_LOAD_CACHE));
        assertEquals(0, startedOf(AudioCacheLoader.class));
        await("SAVED");
        await("LOADED");
        // y survives the reload.
        assertEquals(5, manager.getItem("y").value);

        // Loading a missing file as the current cache reports ERROR.
        start(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "missing"));
        await("ERROR");
    }

    @Test
    public void mergesAndDeletesACacheFile() throws Exception {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setValue("m", 1);
        other.writeTo(app.getFileStreamPath("other"));
        manager.setItemValue("k", 2);

        // Loader intents are started directly with MERGE_AND_DELETE, one for an existing file and
        // one for a missing one.
        for (String name : new String[] {"other", "gone"}) {
            app.startService(new Intent(app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, name)
                    .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));
        }
        assertEquals("other", await("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(manager.hasItem("m") && manager.hasItem("k"));
        // Afterwards the loaded file is gone and the AudioCacheService preferences hold a
        // notfound_ flag for both names.
        waitUntil(() -> !app.getFileStreamPath("other").exists()
                && app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_gone", false));
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other", false));
        // A missing file in merge mode is not reported as an error.
        assertTrue(received.stream().noneMatch(i -> i.getAction().endsWith("ERROR")));
    }
}
