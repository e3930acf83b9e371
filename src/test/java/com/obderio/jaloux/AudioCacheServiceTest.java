/*
 * drives AudioCacheService under Robolectric against a local HttpServer that serves a 40000-byte
 * song, an HTML page, and a song that stalls after 1000 bytes. Robolectric does not run the
 * services the code under test starts. deliverAll therefore takes each started intent from the
 * shadow application, builds the named service and waits for its stopSelf, while await idles the
 * main looper so local broadcasts reach the receiver. Every broadcast lands in received, and last
 * picks the newest one by name. tearDown destroys every built controller and clears the static map
 * registry for both file names, so no test sees another test's map.
 */
package com.obderio.jaloux;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * every extra name shares this prefix, while cache actions and broadcasts share CACHE.
     */
    private static final String X = "com.obderio.jaloux.extra.";
    private static final String CACHE = "com.obderio.jaloux.AudioCache.";
    /**
     * setUp fills it with (byte) i, so the values run 0..127 then -128..-1 and repeat every 256
     * bytes; any misplaced chunk then fails the array comparison.
     */
    private static final byte[] SONG = new byte[40000];

    /**
     * holds the slow reply between its two parts; tearDown opens it so a handler thread never
     * waits out its ten seconds after a test ends.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final List<Intent> received = new ArrayList<>();
    /**
     * every controller that build made, in build order, so tearDown can destroy them all;
     * saveThenLoadGivesTheSameItems removes index 0, the first service, to destroy it early.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    /**
     * volatile because the HttpServer handler thread writes it and the test thread reads it.
     */
    private volatile String acceptHeader;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
        // port 0 gives a free port, which url reads back; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/music/song.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            reply(exchange, "audio/mpeg", SONG, SONG.length);
        });
        // first is -1, so the whole page goes out in one write; its content type is what the
        // download must refuse.
        server.createContext("/page.mp3", exchange -> reply(exchange, "text/html; charset=utf-8", "<html/>".getBytes(), -1));
        // only 1000 of the 40000 bytes go out before the handler waits on slowRelease, which
        // leaves a download running for the cancel test.
        server.createContext("/slow.mp3", exchange -> reply(exchange, "audio/mpeg", SONG, 1000));
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(CACHE + "broadcast." + name);
        }
        // FileDownloader's progress broadcast has its own prefix and is caught too, so
        // last("PROGRESS") can find it.
        filter.addAction("com.obderio.jaloux.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // built with a null intent and only created, not started; the tests call onStartCommand on
        // it directly.
        service = build(AudioCacheService.class, null);
    }

    @After
    public void tearDown() {
        // opened first so a stalled /slow.mp3 reply can finish before the services are destroyed
        // and the server stops.
        slowRelease.countDown();
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // registers null under both file names the tests use, so the next test's service cannot
        // pick up a map this test left in static state.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("other.dat", null);
        // a delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    /**
     * sends the first `first` bytes, then the rest once slowRelease opens.
     */
    private void reply(HttpExchange exchange, String type, byte[] body, int first) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // the declared length is always the full body, even when only part is sent at first, so
        // the client expects all 40000 bytes and keeps reading while the handler waits.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // a first below 0 or at least body.length sends everything in one write; e.g.
            // /music/song.mp3 passes 40000, equal to the length, so its reply is not split.
            if (first >= 0 && first < body.length) {
                out.write(body, 0, first);
                // flushed so the first 1000 bytes reach the client while the handler blocks.
                out.flush();
                try {
                    // the result of the wait is ignored: after ten seconds the rest is sent
                    // anyway.
                    slowRelease.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // the interrupt flag is set again, and the rest of the body is still written.
                    Thread.currentThread().interrupt();
                }
                out.write(body, first, body.length - first);
            } else {
                out.write(body);
            }
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private <T extends Service> T build(Class<T> type, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        controllers.add(controller);
        return controller.get();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // polls for up to ten seconds and idles the main looper before each check, so posted
        // broadcasts are delivered; on timeout it throws AssertionError, so the test fails instead
        // of hanging.
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    /**
     * hands every intent the services started to a new instance of the named service; an
     * IntentService works on its own worker thread and calls stopSelf(startId) when done.
     */
    @SuppressWarnings("unchecked")
    private void deliverAll() throws Exception {
        // started intents are taken in start order, and any service that a delivered service
        // starts joins the queue and runs in this same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // a fresh instance is built for each intent and kept for tearDown; Class.forName needs
            // the component, so each started intent must be explicit.
            Service target = build((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent);
            // every intent gets startId 1, so the wait below matches the stopSelf call for this
            // intent.
            target.onStartCommand(intent, 0, 1);
            await(() -> shadowOf(target).getStopSelfId() == 1);
        }
    }

    private Intent cacheIntent(String action, String uri) {
        // an explicit intent to AudioCacheService, as the screen sends it, with the uri in
        // FROM_URI.
        return new Intent(CACHE + "action." + action, null, app, AudioCacheService.class).putExtra(X + "FROM_URI", uri);
    }

    private Intent last(String name) {
        // searches from the end so the newest match wins, and returns null when none came;
        // endsWith matches both the cache prefix and FileDownloader's prefix.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().endsWith("broadcast." + name)) {
                return received.get(i);
            }
        }
        return null;
    }

    /**
     * the screen opens the shared cache file; there is none yet.
     */
    private void openCache() throws Exception {
        service.setCurrentFile("audio_cache.dat", false);
        // runs the load that setCurrentFile starts, so the map is in place before the test goes
        // on.
        deliverAll();
    }

    @Test
    public void downloadThenAlreadyInCacheThenDelete() throws Exception {
        openCache();
        String uri = url("/music/song.mp3");
        // with startId 1 the item is QUEUED and the service is in the foreground before any
        // download runs.
        service.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 1);
        assertEquals(CacheItem.State.QUEUED, service.cacheMap.getState(uri));
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        // runs the FileDownloader that the service started, then the AudioCacheSaver that follows
        // it.
        deliverAll();
        assertEquals("audio/*", acceptHeader);
        String path = service.getFilePath(uri);
        assertEquals(path, last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertEquals(service.getCachePath("song.mp3"), path);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        // the last progress broadcast reports the full 40000 bytes as TOTAL_BYTES.
        assertEquals(SONG.length, last("PROGRESS").getLongExtra(X + "TOTAL_BYTES", 0));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
        assertTrue(service.isCached(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
        // the map was saved through AudioCacheSaver.
        assertEquals("audio_cache.dat", last("SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(service.getFileStreamPath("audio_cache.dat").exists());

        // a second DOWNLOAD of the cached uri is answered with ALREADY_IN_CACHE and starts no
        // service, as the null next started service shows.
        service.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 2);
        await(() -> last("ALREADY_IN_CACHE") != null);
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(app).getNextStartedService());

        // DELETE removes the file but keeps the item, with its status back to READY.
        service.onStartCommand(cacheIntent("DELETE", uri), 0, 3);
        await(() -> last("DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);
    }

    @Test
    public void downloadForAnotherCacheFileGoesThroughUpdater() throws Exception {
        openCache();
        String uri = url("/music/song.mp3");
        service.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 1);
        // the screen switches to another cache file before the download ends.
        service.setCurrentFile("other.dat", false);
        // the result is written to audio_cache.dat although the service now holds other.dat, so
        // the uri is missing from the current map but present when the file is read back.
        deliverAll();
        assertEquals(uri, last("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertFalse(service.hasItem(uri));
        // a map read straight from the file, apart from the service.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.read(app, "audio_cache.dat");
        assertTrue(saved.isCached(uri));
        assertEquals(CacheItem.State.DOWNLOADED, saved.getState(uri));
        assertTrue(new File(saved.getFilePath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void saveThenLoadGivesTheSameItems() throws Exception {
        openCache();
        AudioCacheMap map = service.cacheMap;
        // 1.mp3 gets a full cached entry and 2.mp3 only a queued status, so the reload shows which
        // fields survive.
        map.setFilePath("http://a/1.mp3", AudioCacheMap.getFilePath() + "/1.mp3");
        map.setIsCached("http://a/1.mp3", true);
        map.setItemStatus("http://a/1.mp3", CacheItem.Status.DOWNLOADED);
        service.setState("http://a/1.mp3", CacheItem.State.PAUSED);
        service.setPosition("http://a/1.mp3", 61000);
        map.setItemStatus("http://a/2.mp3", CacheItem.Status.QUEUED);
        service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE"), 0, 1);
        deliverAll();
        assertEquals("audio_cache.dat", last("SAVED").getStringExtra(X + "FILENAME"));

        // a new service instance, as after a restart, loads the file.
        controllers.remove(0).destroy();
        // drops what the first service started, so openCache below delivers only the new load.
        shadowOf(app).clearStartedServices();
        // unregistered so the new service cannot find the first map under this name and has to
        // read the file.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        service = build(AudioCacheService.class, null);
        openCache();
        assertEquals("audio_cache.dat", last("LOADED").getStringExtra(X + "FILENAME"));
        CacheItem first = service.getCacheItem("http://a/1.mp3");
        // the filename is the last part of the stored path; the paused state and the position
        // 61000 come back too.
        assertEquals("1.mp3", first.filename);
        assertTrue(first.saved);
        assertEquals(CacheItem.Status.DOWNLOADED, first.status);
        assertEquals(CacheItem.State.PAUSED, first.state);
        assertEquals(61000, first.position);
        // 2.mp3 comes back with state QUEUED and not cached.
        assertEquals(CacheItem.State.QUEUED, service.cacheMap.getState("http://a/2.mp3"));
        assertFalse(service.isCached("http://a/2.mp3"));
    }

    @Test
    public void changeWhileSavingIsWrittenByTheNextSave() throws Exception {
        openCache();
        service.cacheMap.setItemStatus("http://a/1.mp3", CacheItem.Status.QUEUED);
        service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE"), 0, 1);
        // the saver is run by hand so the test can act between the file being written and SAVED
        // reaching the service.
        Intent save = shadowOf(app).getNextStartedService();
        AudioCacheSaver saver = build(AudioCacheSaver.class, save);
        saver.onStartCommand(save, 0, 1);
        // unlike await, this loop does not idle the main looper, so SAVED is not delivered until
        // await runs below.
        do {
            Thread.sleep(5);
        } while (shadowOf(saver).getStopSelfId() != 1);
        // the file is written, and an item changes before SAVED reaches the service.
        service.cacheMap.setItemStatus("http://a/2.mp3", CacheItem.Status.QUEUED);
        await(() -> last("SAVED") != null);
        // an ONLY_IF_CHANGED save must still write, because the change made during the first save
        // counts as unsaved.
        service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true), 0, 2);
        deliverAll();
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.read(app, "audio_cache.dat");
        assertTrue(saved.hasItem("http://a/2.mp3"));
    }

    @Test
    public void loadOfAnotherCacheFileIsAnnouncedAndCanRepeat() throws Exception {
        openCache();
        AudioCacheMap other = new AudioCacheMap(null);
        other.setItemStatus("http://a/1.mp3", CacheItem.Status.QUEUED);
        // written straight to other.dat, not through the service.
        other.write(app, "other.dat");
        Intent load = new Intent(CACHE + "action.LOAD_CACHE").putExtra(X + "FILENAME", "other.dat");
        service.onStartCommand(load, 0, 1);
        deliverAll();
        assertEquals("other.dat", last("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(AudioCacheService.getCacheMap("other.dat").hasItem("http://a/1.mp3"));
        // loading another file registers its map under that name and leaves the service's own map
        // without its items.
        assertFalse(service.hasItem("http://a/1.mp3"));
        service.onStartCommand(load, 0, 2);
        // the same intent starts AudioCacheLoader again instead of being dropped as already done.
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void deletionEndingAfterDestroyIsStillAnnounced() throws Exception {
        String uri = "http://a/1.mp3";
        // there is no openCache here; a real empty file at the cache path becomes the item's file,
        // set on the service's map directly.
        File file = new File(service.getCachePath("1.mp3"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        service.cacheMap.setFilePath(uri, file.getPath());
        service.cacheMap.setIsCached(uri, true);
        service.onStartCommand(cacheIntent("DELETE", uri), 0, 1);
        // the screen closes and the service goes before the deletion ends.
        controllers.remove(0).destroy();
        // DELETED still arrives after the destroy, and the file is gone.
        await(() -> last("DELETED") != null);
        assertFalse(file.exists());
    }

    @Test
    public void htmlReplyIsRefusedWithError() throws Exception {
        String uri = url("/page.mp3");
        service.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 1);
        // the path is taken before the download, so the check below can confirm nothing remains
        // there after the refusal.
        String path = service.getFilePath(uri);
        deliverAll();
        assertTrue(last("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(uri, last("ERROR").getStringExtra(X + "FILE"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
        assertFalse(service.isCached(uri));
        assertFalse(new File(path).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        service.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 1);
        // built and started by hand instead of through deliverAll, whose wait for stopSelf would
        // sit behind the stalled reply.
        Intent download = shadowOf(app).getNextStartedService();
        FileDownloader downloader = build(FileDownloader.class, download);
        downloader.onStartCommand(download, 0, 1);
        // PROGRESS after the first 1000 bytes shows the download is running.
        await(() -> last("PROGRESS") != null);
        assertEquals(CacheItem.State.DOWNLOADING, service.cacheMap.getState(uri));

        // as the screen's abort sends it.
        Intent cancel = new Intent("com.obderio.jaloux.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(X + "FROM_URI", uri);
        // CANCEL goes to the same instance with startId 2; the stalled reply is released only
        // afterwards, so the running download meets the cancel.
        downloader.onStartCommand(cancel, 0, 2);
        slowRelease.countDown();
        await(() -> shadowOf(downloader).getStopSelfId() == 2);
        assertEquals("CANCELLED", last("STATUS_CHANGE").getStringExtra(X + "STATUS"));
        assertEquals(CacheItem.State.NONE, service.cacheMap.getState(uri));
        assertNull(last("DOWNLOADED"));
        // no partial file stays at the download's TO_PATH.
        assertFalse(new File(download.getStringExtra(X + "TO_PATH")).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mergeFoldsAnotherCacheFileInAndDeletesIt() throws Exception {
        openCache();
        service.cacheMap.setItemStatus("http://a/1.mp3", CacheItem.Status.QUEUED);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFilePath("http://a/2.mp3", "2.mp3");
        other.setIsCached("http://a/2.mp3", true);
        other.write(app, "Audio452224_cache.dat");

        // as the screen starts it once bound.
        Intent merge = new Intent(service, AudioCacheLoader.class)
                .putExtra(X + "FILENAME", "Audio452224_cache.dat")
                .putExtra(X + "MERGE_AND_DELETE", true);
        // started through the service's own context.
        service.startService(merge);
        deliverAll();
        assertEquals("Audio452224_cache.dat", last("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(service.hasItem("http://a/1.mp3"));
        assertTrue(service.isCached("http://a/2.mp3"));
        // merging keeps the service's own map as the one registered for audio_cache.dat, now
        // holding items from both files.
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat") == service.cacheMap);
        assertNull(AudioCacheService.getCacheMap("Audio452224_cache.dat"));
        // the merged name is marked not found; its file is deleted later, so the last check polls.
        assertTrue(AudioCacheService.isMarkedNotFound(service, "Audio452224_cache.dat"));
        File file = service.getFileStreamPath("Audio452224_cache.dat");
        await(() -> !file.exists());
    }
}
