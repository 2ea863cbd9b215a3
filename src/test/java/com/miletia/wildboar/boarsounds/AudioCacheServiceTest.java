/*
 * setUp fills the audio body, starts the server on a free port and binds a fresh service through
 * the start. Each test then drives the service by start intents or AudioCacheApi calls, settles,
 * and checks the broadcasts in host.received, the cache files in private storage, the
 * notifications and the autoplay intents sent. tearDown opens any held gate and destroys the
 * services.
 */
package com.miletia.wildboar.boarsounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

// Each job of the service, through the service as the start runs it, against a server on
// 127.0.0.1 that serves *.mp3 as audio, *.html as text/html and /missing* as 404.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String EXTRA = "com.miletia.wildboar.boarsounds.extra.";
    /**
     * Byte i holds i mod 256, so a truncated or reordered copy fails the array comparison.
     */
    final byte[] audio = new byte[150000];
    /**
     * Request paths in arrival order; tests count them to see whether a download reached the
     * network.
     */
    final List<String> requests = new ArrayList<>();
    AudioCacheServiceStart host;
    AudioCacheService service;
    HttpServer server;
    /**
     * volatile because the server's handler thread reads it while the test thread replaces it.
     */
    volatile CountDownLatch gate;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) i;
        }
        // Port 0 takes a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // Example: /missing.mp3 gets the audio body with 404, and /page.html gets
            // <html></html> with 200 and text/html.
            byte[] body = path.endsWith(".mp3") ? audio : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            // Passing body.length sets Content-Length, which the downloader reports as
            // TOTAL_BYTES.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            // With a gate set, half the body is sent and the rest waits for the gate to open.
            exchange.getResponseBody().write(body, 0, body.length / 2);
            exchange.getResponseBody().flush();
            try {
                if (gate != null) {
                    gate.await();
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // For the audio body both halves are 75000 bytes.
            exchange.getResponseBody().write(body, body.length / 2, body.length - body.length / 2);
            exchange.close();
        });
        server.start();
        host = new AudioCacheServiceStart();
        service = host.bind();
    }

    @After
    public void tearDown() {
        // Opens a gate that a failed test left shut, so the server thread is not left waiting.
        if (gate != null) {
            gate.countDown();
        }
        host.stop();
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Matches the action's last part, so SAVED matches ...AudioCache.broadcast.SAVED.
     */
    List<Intent> received(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : host.received) {
            if (intent.getAction().endsWith(".broadcast." + name)) {
                found.add(intent);
            }
        }
        return found;
    }

    AudioCacheMap readPrivate(String filename) throws IOException {
        // A separate map, so reading the file leaves the service's own map untouched.
        AudioCacheMap map = new AudioCacheMap(10, null);
        try (InputStream in = host.application.openFileInput(filename)) {
            map.readFrom(in);
        }
        return map;
    }

    // Writes a cache file that holds one ready key.
    void writePrivate(String filename, String readyKey) throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setReady(readyKey, true);
        // Mode 0 is MODE_PRIVATE.
        try (OutputStream out = host.application.openFileOutput(filename, 0)) {
            map.writeTo(out);
        }
    }

    PendingIntent autoplay(String action) {
        // A broadcast PendingIntent whose action names the file, so autoplayed() can tell which
        // one was sent.
        return PendingIntent.getBroadcast(host.application, 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE);
    }

    boolean autoplayed(String action) {
        // Looks through the app's recorded global broadcasts for the PendingIntent's action.
        for (Intent intent : shadowOf(host.application).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startCreatesChannelAndDestroySavesChanges() throws Exception {
        // After START the audio_cache notification channel exists, which the saver's and updater's
        // notifications use.
        host.send("START");
        NotificationManager manager = host.application.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("audio_cache"));
        service.selectCache("destroy.cache", false);
        host.settle();
        // A change made after selecting, so destroying the service has something unsaved to write.
        service.setItemStatus("http://127.0.0.1/boar.mp3", CacheItem.Status.QUEUED);
        host.stop();
        // Settled after stop, so whatever destroy started has run before the file is read.
        host.settle();
        assertTrue(readPrivate("destroy.cache").contains("http://127.0.0.1/boar.mp3"));
    }

    @Test
    public void downloadsFilesAndSavesWhenTheLastEnds() throws Exception {
        service.selectCache("download.cache", false);
        host.settle();
        for (String name : new String[] {"/a.mp3", "/b.mp3"}) {
            // Each download carries its own autoplay intent, named after the file.
            Intent download = host.intent("DOWNLOAD FROM_URI=" + url(name) + " AUTOPLAY=true");
            download.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay("play" + name));
            gate = new CountDownLatch(1);
            host.application.startService(download);
            // Only startRecorded, not settle, so the test can watch the notification while the
            // server holds back the second half.
            host.startRecorded();
            // Halfway, the notification shows the file's name and the progress.
            Notification notification = null;
            // Polls for up to about 10 seconds, 1000 times 10 ms, idling the main looper each
            // time, until the notification shows progress above 0, which the held-back body keeps
            // below the full size.
            for (int i = 0; i < 1000 && (notification == null
                    || notification.extras.getInt(Notification.EXTRA_PROGRESS) == 0); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                notification = shadowOf(host.application.getSystemService(NotificationManager.class))
                        .getNotification(R.id.audio_download_notification);
            }
            String path = service.getItemPath(url(name));
            // The text is the name of the entry's file, not the URL's name, and the maximum is the
            // 150000-byte Content-Length.
            assertEquals(new File(path).getName(), notification.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(audio.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            // Releases the rest of the body; settle then lets the download finish and the work
            // that follows it run.
            gate.countDown();
            host.settle();
            CacheItem item = service.getItem(url(name));
            assertTrue(item.ready);
            assertEquals(CacheItem.Status.DOWNLOADED, item.status);
            assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
            assertTrue(autoplayed("play" + name));
        }
        // Two SAVED broadcasts: each file finished with no other download running, so each end was
        // the last one and led to a save.
        assertEquals(2, received("DOWNLOADING").size());
        assertEquals(url("/b.mp3"), received("DOWNLOADED").get(1).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(2, received("SAVED").size());
    }

    @Test
    public void cachedFileIsNotDownloadedAgainUnlessOverwritten() throws Exception {
        host.send("DOWNLOAD FROM_URI=" + url("/a.mp3"));
        // The second request for a cached URL makes no network request and reports
        // ALREADY_IN_CACHE.
        host.send("DOWNLOAD FROM_URI=" + url("/a.mp3"));
        assertEquals(1, requests.size());
        assertEquals(url("/a.mp3"), received("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "FROM_URI"));
        // Even a request that downloads nothing leaves the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        // OVERWRITE=true fetches the same URL again.
        host.send("DOWNLOAD FROM_URI=" + url("/a.mp3") + " OVERWRITE=true");
        assertEquals(2, requests.size());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url("/a.mp3")).status);
    }

    @Test
    public void failedDownloadsReportKeyAndMessage() throws Exception {
        // /page.html comes back 200 as text/html and /missing.mp3 comes back 404, and both must
        // end in ERROR.
        for (String name : new String[] {"/page.html", "/missing.mp3"}) {
            host.send("DOWNLOAD FROM_URI=" + url(name));
            // Takes the newest ERROR, since each pass adds one.
            Intent error = received("ERROR").get(received("ERROR").size() - 1);
            assertEquals(url(name), error.getStringExtra(EXTRA + "FILE"));
            assertFalse(error.getStringExtra(EXTRA + "ERROR_MESSAGE").isEmpty());
            assertEquals(CacheItem.Status.ERROR, service.getItem(url(name)).status);
            assertFalse(new File(service.getItemPath(url(name))).exists());
        }
    }

    @Test
    public void noConnectionStartsNoDownload() throws Exception {
        ConnectivityManager manager = host.application.getSystemService(ConnectivityManager.class);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network, the CONNECTIVITY_ACTION broadcast makes ConnectivityChecker
        // record no connection.
        shadowOf(manager).setActiveNetworkInfo(null);
        host.application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.settle();
        try {
            assertFalse(service.download(url("/a.mp3")));
        } finally {
            shadowOf(manager).setActiveNetworkInfo(network);
            host.application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            host.settle();
        }
        assertTrue(requests.isEmpty());
    }

    @Test
    public void deleteRemovesFileAndResetsItem() throws Exception {
        host.send("DOWNLOAD FROM_URI=" + url("/a.mp3"));
        String path = service.getItemPath(url("/a.mp3"));
        host.send("DELETE FROM_URI=" + url("/a.mp3"));
        Intent deleted = received("DELETED").get(0);
        assertEquals(url("/a.mp3"), deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.getItem(url("/a.mp3")).ready);
        assertEquals(CacheItem.Status.READY, service.getItem(url("/a.mp3")).status);

        // A folder that holds a file cannot be deleted.
        File folder = Files.createTempDirectory("undeletable").toFile();
        new File(folder, "inside").createNewFile();
        // Ready is set through the API, but the path only through cacheMap, since AudioCacheApi
        // has no path setter.
        service.setItemReady("folder", true);
        service.cacheMap.setPath("folder", folder.getPath());
        // FileDeleteTask reports false for the folder, and the service answers with ERROR.
        host.send("DELETE FROM_URI=folder");
        Intent error = received("ERROR").get(0);
        assertEquals("folder", error.getStringExtra(EXTRA + "FILE"));
        assertEquals("Unable to delete file " + folder.getPath(), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void saveWritesTheMapOnlyIfChangedWhenAsked() throws Exception {
        service.selectCache("save.cache", false);
        host.settle();
        service.setItemReady("http://127.0.0.1/saved.mp3", true);
        host.send("SAVE_CACHE FILENAME=save.cache");
        assertEquals("save.cache", received("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(readPrivate("save.cache").isCached("http://127.0.0.1/saved.mp3"));
        // Nothing has changed since the save above, so no second SAVED comes.
        host.send("SAVE_CACHE ONLY_IF_CHANGED=true");
        assertEquals(1, received("SAVED").size());
    }

    @Test
    public void selectAndLoadBringItemsBackFromTheFile() throws Exception {
        writePrivate("load.cache", "http://127.0.0.1/loaded.mp3");
        service.selectCache("load.cache", false);
        host.settle();
        assertTrue(service.isCached("http://127.0.0.1/loaded.mp3"));
        assertEquals("load.cache", received("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        // LOAD_CACHE with no name reloads the current file.
        host.send("LOAD_CACHE");
        assertEquals(2, received("LOADED").size());
        assertTrue(service.isCached("http://127.0.0.1/loaded.mp3"));
        // A named file other than the current one becomes current.
        writePrivate("named.cache", "http://127.0.0.1/named.mp3");
        host.send("LOAD_CACHE FILENAME=named.cache");
        assertEquals(3, received("LOADED").size());
        assertTrue(service.isCached("http://127.0.0.1/named.mp3"));
        // The loaded map is the one registered under the file name.
        assertEquals(service.cacheMap, AudioCacheService.getCacheMap("named.cache"));

        service.selectCache("not-there.cache", false);
        host.settle();
        assertEquals(1, received("ERROR").size());
    }

    @Test
    public void mergeAndDeleteTakesTheOldFileIntoTheCurrentMap() throws Exception {
        writePrivate("old.cache", "http://127.0.0.1/old.mp3");
        service.selectCache("current.cache", false);
        host.settle();
        service.setItemReady("http://127.0.0.1/new.mp3", true);
        for (String name : new String[] {"old.cache", "gone.cache"}) {
            // Started directly, once for a file that exists and once for one that does not, both
            // times with MERGE_AND_DELETE.
            host.application.startService(new Intent(host.application, AudioCacheLoader.class)
                    .putExtra(EXTRA + "FILENAME", name)
                    .putExtra(EXTRA + "MERGE_AND_DELETE", true));
            host.settle();
            // Either way, the notfound_ flag for the name ends up set in the AudioCacheService
            // preferences.
            assertTrue(host.application.getSharedPreferences("AudioCacheService", 0)
                    .getBoolean("notfound_" + name, false));
        }
        // The old entries join the current map in place: its own entry stays, and it is still the
        // map registered for current.cache.
        assertTrue(service.isCached("http://127.0.0.1/old.mp3"));
        assertTrue(service.isCached("http://127.0.0.1/new.mp3"));
        assertEquals(service.cacheMap, AudioCacheService.getCacheMap("current.cache"));
        assertFalse(host.application.getFileStreamPath("old.cache").exists());
        // Only one LOADED comes for the whole sequence.
        assertEquals(1, received("LOADED").size());
    }

    @Test
    public void looksUpItems() {
        String key = "http://127.0.0.1/sounds/grunt.mp3";
        // Before any change the key is absent, and getItem gives the empty default.
        assertFalse(service.containsItem(key));
        assertFalse(service.getItem(key).ready);
        service.setItemReady(key, true);
        assertTrue(service.containsItem(key));
        assertTrue(service.isCached(key));
        // An entry made by setItemReady has the default empty path.
        assertEquals("", service.getItemPath(key));
        assertEquals("grunt.mp3", service.getItemName(key));
        assertEquals(service.cacheMap.getDirectory(), service.getCacheDirectory());
    }

    @Test
    public void changesReachBroadcastsAndTheClientListener() {
        List<String> heard = new ArrayList<>();
        service.setStatusListener((key, status) -> heard.add(key + " " + status));
        service.updateItem("k", 3, CacheItem.Status.QUEUED);
        service.setItemStatus("k", CacheItem.Status.CANCELLED);
        // Priority and ready changes, which the listener does not hear.
        service.setItemPriority("k", 5);
        service.setItemReady("k", true);
        // Local broadcasts are delivered on the main looper, so it is idled before they are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("k QUEUED", "k CANCELLED"), heard);
        // Index 1 is the second change, CANCELLED, and each change carries STATUS and FILE.
        Intent change = received("STATUS_CHANGE").get(1);
        assertEquals("CANCELLED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("k", change.getStringExtra(EXTRA + "FILE"));
        assertEquals(5, service.getItem("k").priority);
        assertTrue(service.getItem("k").ready);
    }

    @Test
    public void downloadEndingAfterASwitchIsStoredInItsOwnCache() throws Exception {
        service.selectCache("first.cache", false);
        host.settle();
        // Started while first.cache is current and not settled, so nothing of the download has run
        // when second.cache is selected.
        service.downloadItem(url("/a.mp3"), false, true, autoplay("play9"));
        service.selectCache("second.cache", false);
        host.settle();
        // Read from the file, since first.cache is no longer current: the finished download was
        // stored there anyway, with a real file behind its path.
        CacheItem item = readPrivate("first.cache").getItem(url("/a.mp3"));
        assertTrue(item.ready);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(new File(item.path).exists());
        assertEquals(url("/a.mp3"), received("DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(autoplayed("play9"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void fullMapDropsAnEntryAndDeletesItsFile() throws Exception {
        // Registered before selecting, so that selectCache finds this map with capacity 1 under
        // the name.
        AudioCacheService.registerCache("small.cache", new AudioCacheMap(1, null));
        service.selectCache("small.cache", false);
        File file = File.createTempFile("dropped", ".mp3");
        service.setItemReady("dropped", true);
        service.cacheMap.setPath("dropped", file.getPath());
        // A second key overfills the capacity of 1, so put drops dropped, the only other entry,
        // and deletes its file.
        service.setItemReady("kept", true);
        // settle runs the FileDeleteTask and its callback.
        host.settle();
        assertFalse(file.exists());
        assertFalse(service.containsItem("dropped"));
        Intent deleted = received("DELETED").get(0);
        assertEquals("dropped", deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
    }
}
