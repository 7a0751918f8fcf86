/*
 * Tests AudioCacheService under Robolectric against a small HTTP server bound to the loopback
 * address. Each test calls onStartCommand or a public method on the service built in setup. Host
 * then runs the loader, saver and downloader services that the call starts, and delivers the local
 * broadcasts they send, which Host.record lists in order. Every response body names the request
 * path and the current version, so a test can raise version to tell a fresh download from a cached
 * file. Cache files are written with AudioCacheSaver.writeCache and read back with
 * AudioCacheLoader.readCache to check what reached storage.
 */
package com.elrizo.JonitaGandhiSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.elrizo.JonitaGandhiSongs.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes to which the tests append an action, broadcast or extra name, as in ACTION +
     * "DOWNLOAD"; FILENAME alone is a whole extra key.
     */
    static final String ACTION = "com.elrizo.JonitaGandhiSongs.AudioCache.action.";
    static final String BROADCAST = "com.elrizo.JonitaGandhiSongs.AudioCache.broadcast.";
    static final String FILENAME = "com.elrizo.JonitaGandhiSongs.extra.FILENAME";
    static final String EXTRA = "com.elrizo.JonitaGandhiSongs.extra.";
    /**
     * These two are used only as map keys and are never fetched; tests that download build their
     * URI with uri() instead.
     */
    private static final String SONG = "http://host/song.mp3";
    private static final String OTHER_SONG = "http://host/other.mp3";

    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;
    /**
     * What the server answers: its body changes with the version; /error.mp3 is a server error and
     * /page.mp3 an HTML page.
     */
    private int version = 1;

    @Before
    public void startServiceAndServer() throws IOException {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Port 0 lets the system pick a free port, which uri() reads back; the backlog of 0 leaves
        // the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // For /song.mp3 at version 1 the body is "/song.mp3 version 1", 19 bytes, which is the
            // progress maximum checked in the download test.
            byte[] body = (path + " version " + version).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // /error.mp3 answers 500, and /page.mp3 answers 200 with an HTML content type, so each
            // error path is reached by one thing alone; the fixed length lets the client know the
            // body size in advance.
            exchange.sendResponseHeaders(path.equals("/error.mp3") ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServiceAndServer() {
        controller.destroy();
        server.stop(0);
    }

    /**
     * The host is the numeric loopback address, so a request never depends on name lookup.
     */
    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Intent download(String fromUri) {
        return new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", fromUri);
    }

    private static String contentOf(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /**
     * Calls the service directly, then lets Host run each service this started, in turn, and
     * deliver their broadcasts, so the whole chain has finished before a test asserts.
     */
    private void startCommand(Intent intent) throws ClassNotFoundException {
        service.onStartCommand(intent, 0, 1);
        Host.runStartedServices();
    }

    /**
     * Puts a file on storage with one entry, without going through the service, so a later load
     * has something to read.
     */
    private void writeCacheFile(String filename, String fromUri, String path) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath(fromUri, path);
        AudioCacheSaver.writeCache(context, filename, map);
    }

    @Test
    public void saveCacheWritesTheEntriesAndOnlyIfChangedWaitsForAChange() throws Exception {
        List<Intent> saved = Host.record(BROADCAST + "SAVED");
        service.setPriority(SONG, 4);

        // The priority set above makes the map differ from an empty one, so the read-back priority
        // of 4 proves the entry was written.
        startCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(FILENAME, "save.cache"));

        assertEquals(1, saved.size());
        assertEquals("save.cache", saved.get(0).getStringExtra(FILENAME));
        assertEquals(4, AudioCacheLoader.readCache(context, "save.cache").getItem(SONG).priority);

        Intent onlyIfChanged = new Intent(ACTION + "SAVE_CACHE").putExtra(FILENAME, "save.cache")
                .putExtra("com.elrizo.JonitaGandhiSongs.extra.ONLY_IF_CHANGED", true);
        // Nothing changed since the last save, so no second SAVED is sent.
        startCommand(onlyIfChanged);
        assertEquals(1, saved.size());

        // The pause separates the status change in time from the previous save before the next
        // save checks for a change.
        Thread.sleep(5);
        service.setStatus(SONG, CacheStatus.ERROR);
        startCommand(onlyIfChanged);
        assertEquals(2, saved.size());
        assertEquals(CacheStatus.ERROR, AudioCacheLoader.readCache(context, "save.cache").getItem(SONG).status);

        // a change made after the saver wrote the file, but before its SAVED arrived, is still unsaved
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(FILENAME, "save.cache"), 0, 1);
        // The saver is taken from the started-services queue and run by hand, so its file is
        // written while its SAVED broadcast is still waiting in the main looper.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(AudioCacheSaver.class, request).create().get().onHandleIntent(request);
        Thread.sleep(5);
        service.setStatus(SONG, CacheStatus.DOWNLOADED);
        // Delivers the pending SAVED (the third), which must not mark the later DOWNLOADED change
        // as saved; the conditional save then writes again and sends the fourth.
        Host.idle();
        startCommand(onlyIfChanged);
        assertEquals(4, saved.size());
        assertEquals(CacheStatus.DOWNLOADED, AudioCacheLoader.readCache(context, "save.cache").getItem(SONG).status);
    }

    @Test
    public void loadCacheReadsTheCurrentFileOnceThereIsOne() throws Exception {
        List<Intent> errors = Host.record(BROADCAST + "ERROR");
        List<Intent> loaded = Host.record(BROADCAST + "LOADED");
        // No late.cache exists yet, so the load it starts ends in one ERROR and no LOADED.
        service.switchCache("late.cache", false);
        Host.runStartedServices();
        assertEquals(1, errors.size());
        assertTrue(loaded.isEmpty());

        writeCacheFile("late.cache", SONG, "/music/song.mp3");
        startCommand(new Intent(ACTION + "LOAD_CACHE"));

        assertEquals(1, loaded.size());
        assertEquals("/music/song.mp3", service.getFilePath(SONG));
    }

    @Test
    public void switchCacheLoadsTheSavedFileAndMergesTheEntriesSetMeanwhile() throws Exception {
        writeCacheFile("switch.cache", SONG, "/music/song.mp3");
        List<Intent> loaded = Host.record(BROADCAST + "LOADED");

        // The priority set before the queued loader runs has to survive the load, next to the
        // entry read from the file.
        service.switchCache("switch.cache", true);
        service.setPriority(OTHER_SONG, 2);
        Host.runStartedServices();

        assertEquals("switch.cache", loaded.get(0).getStringExtra(FILENAME));
        assertEquals("/music/song.mp3", service.getFilePath(SONG));
        assertEquals(2, service.getItem(OTHER_SONG).priority);
    }

    @Test
    public void mergeAndDeleteLoadTakesTheOldFileIntoTheCurrentCacheAndDeletesIt() throws Exception {
        writeCacheFile("old.cache", SONG, "/music/song.mp3");
        service.switchCache("current.cache", false);
        Host.runStartedServices();
        service.setPriority(OTHER_SONG, 2);
        List<Intent> loaded = Host.record(BROADCAST + "LOADED");

        // The loader is started on its own with the merge flag; the test polls until old.cache is
        // gone, delivering broadcasts on each try.
        Host.start(AudioCacheLoader.class, new Intent(context, AudioCacheLoader.class).putExtra(FILENAME, "old.cache")
                .putExtra("com.elrizo.JonitaGandhiSongs.extra.MERGE_AND_DELETE", true));
        File oldFile = context.getFileStreamPath("old.cache");
        Host.await(() -> !oldFile.exists());

        assertEquals("old.cache", loaded.get(0).getStringExtra(FILENAME));
        assertEquals("/music/song.mp3", service.getFilePath(SONG));
        assertEquals(2, service.getItem(OTHER_SONG).priority);
        // The static registry keeps a map for current.cache that now knows SONG, and holds none
        // for old.cache.
        assertTrue(AudioCacheService.getCacheMap("current.cache").isKnown(SONG));
        assertNull(AudioCacheService.getCacheMap("old.cache"));
    }

    @Test
    public void downloadOfANewUriIsFetchedRelayedShownAndSaved() throws Exception {
        service.switchCache("downloads.cache", false);
        Host.runStartedServices();
        List<Intent> relayed = Host.record(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "SAVED");
        List<Notification> shown = new ArrayList<>();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Progress broadcasts need CATEGORY_DEFAULT in the filter, as Host.record adds; on each
        // one the receiver copies the download notification as shown at that moment.
        IntentFilter progress = new IntentFilter("com.elrizo.JonitaGandhiSongs.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, progress);
        String song = uri("/song.mp3");

        startCommand(download(song));

        // The order checked is DOWNLOADING, then DOWNLOADED with the source URI, then SAVED,
        // because the finished download is written to downloads.cache.
        assertEquals(BROADCAST + "DOWNLOADING", relayed.get(0).getAction());
        assertEquals(BROADCAST + "DOWNLOADED", relayed.get(1).getAction());
        assertEquals(song, relayed.get(1).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(BROADCAST + "SAVED", relayed.get(2).getAction());
        assertTrue(service.isCached(song));
        assertEquals(CacheStatus.DOWNLOADED, service.getItem(song).status);
        assertEquals("/song.mp3 version 1", contentOf(service.getFilePath(song)));
        // After the download the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(AudioCacheLoader.readCache(context, "downloads.cache").isCached(song));
        Notification notification = shown.get(0);
        assertEquals(service.getFileName(song), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(19, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }

    @Test
    public void aCachedUriIsAnsweredFromTheCacheUnlessOverwritten() throws Exception {
        String song = uri("/song.mp3");
        startCommand(download(song));
        List<Intent> inCache = Host.record(BROADCAST + "ALREADY_IN_CACHE");
        // The server now answers version 2, so a refetch would show up in the file's contents.
        version = 2;

        // The cached file still holds version 1 and only ALREADY_IN_CACHE is sent; with OVERWRITE
        // the song is fetched again and no further ALREADY_IN_CACHE is sent.
        assertTrue(service.requestDownload(song));
        Host.runStartedServices();
        assertEquals(1, inCache.size());
        assertEquals("/song.mp3 version 1", contentOf(service.getFilePath(song)));
        assertTrue(shadowOf(service).isForegroundStopped());

        startCommand(download(song).putExtra(EXTRA + "OVERWRITE", true));
        assertEquals(1, inCache.size());
        assertEquals("/song.mp3 version 2", contentOf(service.getFilePath(song)));
    }

    @Test
    public void autoplaySendsTheAutoplayIntentOnceDownloaded() throws Exception {
        // The autoplay PendingIntent is sent as a global broadcast, so the check reads the
        // application's sent broadcasts, not the local ones.
        PendingIntent play = PendingIntent.getBroadcast(context, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);

        startCommand(download(uri("/song.mp3")).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));

        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> "play".equals(intent.getAction())).count());
    }

    @Test
    public void aServerErrorOrAnHtmlPageIsAnError() throws Exception {
        List<Intent> errors = Host.record(BROADCAST + "ERROR");
        String error = uri("/error.mp3");
        String page = uri("/page.mp3");

        startCommand(download(error));
        startCommand(download(page));

        // One ERROR each; the 500 status appears in the first message, and the HTML page leaves no
        // file at its path.
        assertEquals(2, errors.size());
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("500"));
        assertEquals(CacheStatus.ERROR, service.getItem(error).status);
        assertEquals(CacheStatus.ERROR, service.getItem(page).status);
        assertFalse(new File(service.getFilePath(page)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheEntryUnretained() throws Exception {
        String song = uri("/song.mp3");
        startCommand(download(song));
        File file = new File(service.getFilePath(song));
        List<Intent> deleted = Host.record(BROADCAST + "DELETED");

        startCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", song));
        // DELETED is awaited by polling, and afterwards the entry is still known with READY status
        // while the file is gone.
        Host.await(() -> !deleted.isEmpty());

        assertFalse(file.exists());
        assertFalse(service.isCached(song));
        assertEquals(CacheStatus.READY, service.getItem(song).status);
    }

    @Test
    public void aDownloadForACacheSwitchedAwayFromIsWrittenIntoThatCachesFile() throws Exception {
        service.switchCache("first.cache", false);
        Host.runStartedServices();
        String song = uri("/song.mp3");
        List<Intent> downloaded = Host.record(BROADCAST + "DOWNLOADED");
        // The command is sent without running the downloader, and its intent is taken from the
        // queue so the cache can be switched before it runs.
        service.onStartCommand(download(song), 0, 1);
        Intent downloader = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();

        service.switchCache("second.cache", false);
        Host.start(FileDownloader.class, downloader);
        Host.runStartedServices();

        // The finished download lands in first.cache, the cache current when it was requested,
        // while the now-current map does not know the song.
        assertEquals(1, downloaded.size());
        AudioCacheMap first = AudioCacheLoader.readCache(context, "first.cache");
        assertTrue(first.isCached(song));
        assertEquals(CacheStatus.DOWNLOADED, first.getItem(song).status);
        assertFalse(service.isKnown(song));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
