/*
 * Drives the app-ad download path end to end under Robolectric. An order started through
 * AdOrderManager reaches the download engine, which fetches from the shared ad server or from
 * small local HttpServer instances, and every status update reaches the listener added before each
 * test. Tests then check the bytes on disk against the stub files, and look into DownloadEngine's
 * store, dao and tasks to check what was persisted or restored. Each order gets its own url, so
 * store entries and collected events from different tests stay apart.
 */
package com.calvilio.union.ad.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.calvilio.union.ad.TestHost;
import com.calvilio.union.ad.app.AdAppManager;
import com.calvilio.union.ad.download.core.DownloadEngine;
import com.calvilio.union.ad.download.core.DownloadInfo;
import com.calvilio.union.ad.download.core.DownloadRunnable;
import com.calvilio.union.ad.download.model.DownloadRecord;
import com.calvilio.union.ad.managers.AdOrderManager;
import com.calvilio.union.ad.vo.AdAppInfo;
import com.calvilio.union.ad.vo.AdOrderInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import adserver.AdServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppDownloadTest {
    /**
     * Shared by every test; set once per class and used for file urls, md5 values and sizes.
     */
    private static AdServer server;
    /**
     * Download workers add to this list while the test thread streams it, hence a copy-on-write
     * list. JUnit makes a new instance per test, so each test starts with an empty list.
     */
    private final List<DownloadInfo> events = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void serve() {
        server = TestHost.server();
    }

    @Before
    public void listen() {
        // The manager is a singleton, so listeners from earlier tests stay registered, but each
        // one feeds its own test's list.
        DownloadManager.getInstance().addListener(events::add);
    }

    @Test
    public void appAdDownloadsApkIntoDownloadFolder() throws Exception {
        // Wi-Fi first, since on a mobile network the task pauses instead of downloading (see
        // mobileNetworkPausesTaskUntilWifi).
        TestHost.network(ConnectivityManager.TYPE_WIFI);
        AdOrderInfo order = appOrder("app1", "game.apk", server.md5("game.apk"));
        AdOrderManager.getInstance().startAd(order, false);
        String url = order.getAdAppInfo().getDownloadUrl();
        // Status 103 is the event this test waits for as "download done"; event returns the first
        // match or null.
        TestHost.waitFor("download done", () -> event(url, 103) != null);
        assertArrayEquals(served("game.apk"), Files.readAllBytes(apk("app1").toPath()));
        // At least one progress event (status 101) must report the full served size as downloaded.
        assertTrue(events.stream().anyMatch(i -> i.status == 101 && i.downloadedSize == server.size("game.apk")));
        // A finished download leaves no record behind in the store.
        assertFalse(DownloadEngine.getInstance().store.dao.contains(url));
    }

    @Test
    public void wrongMd5EndsInChecksumFailure() throws Exception {
        TestHost.network(ConnectivityManager.TYPE_WIFI);
        AdOrderInfo order = appOrder("app3", "game.apk", "00000000000000000000000000000000");
        AdOrderManager.getInstance().startAd(order, false);
        String url = order.getAdAppInfo().getDownloadUrl();
        // With a wrong md5 the task ends in status 113, carrying error code 212.
        TestHost.waitFor("checksum failure", () -> event(url, 113) != null);
        assertEquals(212, event(url, 113).error.code);
        // Neither the final apk nor its ".tmp" partial file may remain after a checksum failure.
        assertFalse(apk("app3").exists());
        assertFalse(new File(apk("app3").getPath() + ".tmp").exists());
    }

    @Test
    public void mobileNetworkPausesTaskUntilWifi() throws Exception {
        TestHost.network(ConnectivityManager.TYPE_MOBILE);
        AdOrderInfo order = appOrder("app4", "puzzle.apk", server.md5("puzzle.apk"));
        AdOrderManager.getInstance().startAd(order, false);
        String url = order.getAdAppInfo().getDownloadUrl();
        // The pause is status 106, with error code 211 on the event.
        TestHost.waitFor("paused", () -> events.stream().anyMatch(i -> url.equals(i.url) && i.status == 106
                && i.error != null && i.error.code == 211));
        // The paused state is persisted, not only reported.
        assertEquals(106, DownloadEngine.getInstance().store.dao.find(url).getInfo().status);
        assertFalse(apk("app4").exists());
        // Only the network changes here; nothing calls startAd again, so the same task has to
        // resume on its own.
        TestHost.network(ConnectivityManager.TYPE_WIFI);
        TestHost.waitFor("resumed download done", () -> event(url, 103) != null);
        assertArrayEquals(served("puzzle.apk"), Files.readAllBytes(apk("app4").toPath()));
    }

    @Test
    public void unfinishedRecordIsRestoredAfterRestart() throws Exception {
        TestHost.network(ConnectivityManager.TYPE_WIFI);
        // left by a killed process: half the file on disk, and finished records with and without their file
        byte[] bytes = served("puzzle.apk");
        // apkDir is where downloads land; it may not exist yet in a fresh test environment.
        File dir = new File(AdAppManager.getInstance().apkDir);
        dir.mkdirs();
        // A partial download lives in "<name>.tmp". Here the first half of the file is written,
        // matching downloadedSize below.
        Files.write(new File(dir, "app5.apk.tmp").toPath(), Arrays.copyOf(bytes, bytes.length / 2));
        DownloadRecord half = new DownloadRecord(server.fileUrl("puzzle.apk") + "?half", "app5.apk", dir,
                server.md5("puzzle.apk"), bytes.length);
        half.getInfo().status = 101;
        half.getInfo().downloadedSize = bytes.length / 2;
        half.elapsedTime = 1000;
        // No app6.apk is written, so this finished record points at a file that is missing.
        DownloadRecord done = new DownloadRecord(server.fileUrl("game.apk") + "?gone", "app6.apk", dir, null, 1);
        done.getInfo().status = 103;
        // This finished record's file is on disk, so it should survive the restore.
        Files.write(new File(dir, "app9.apk").toPath(), bytes);
        DownloadRecord kept = new DownloadRecord(server.fileUrl("puzzle.apk") + "?kept", "app9.apk", dir, null, bytes.length);
        kept.getInfo().status = 103;
        // half a file whose server ignores Range and sends all of it again
        HttpServer whole = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        whole.createContext("/", ex -> {
            // Always answers 200 with the whole body. Resuming from half of N bytes and appending
            // would give 1.5N bytes, so the assertion on app8 checks that the engine replaces the
            // half instead.
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        whole.start();
        Files.write(new File(dir, "app8.apk.tmp").toPath(), Arrays.copyOf(bytes, bytes.length / 2));
        DownloadRecord ignored = new DownloadRecord("http://127.0.0.1:" + whole.getAddress().getPort() + "/app8.apk",
                "app8.apk", dir, server.md5("puzzle.apk"), bytes.length);
        ignored.getInfo().status = 101;
        ignored.getInfo().downloadedSize = bytes.length / 2;
        ignored.elapsedTime = 1000;
        DownloadEngine engine = DownloadEngine.getInstance();
        // The records go straight into the store, bypassing startAd, as a killed process would
        // leave them.
        for (DownloadRecord record : new DownloadRecord[]{half, done, kept, ignored}) {
            engine.store.save(record);
        }
        // the restart, as initialize does it
        engine.tasks = new HashMap<>();
        engine.restoreTasks();
        TestHost.waitFor("restored download done", () -> event(half.url, 103) != null);
        assertArrayEquals(bytes, Files.readAllBytes(apk("app5").toPath()));
        // The finished record without its file is dropped from the store.
        assertFalse(engine.store.dao.contains(done.url));
        // The finished record with its file stays both in the store and among the tasks.
        assertTrue(engine.store.dao.contains(kept.url));
        assertTrue(engine.tasks.containsKey(kept.url));
        TestHost.waitFor("whole file replaced the half", () -> event(ignored.url, 103) != null);
        assertArrayEquals(bytes, Files.readAllBytes(apk("app8").toPath()));
        whole.stop(0);
    }

    @Test
    public void ejectedStoragePausesItsDownloadsAndMountResumesThem() throws Exception {
        TestHost.network(ConnectivityManager.TYPE_WIFI);
        // a server that holds its first answer, so the download is still running when storage goes
        byte[] bytes = served("game.apk");
        // Held at zero until the test has paused the task, so the server's first answer waits.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", ex -> {
            try {
                release.await();
                ex.sendResponseHeaders(200, bytes.length);
                ex.getResponseBody().write(bytes);
            } catch (Exception e) {
                // the paused task hung up
            }
            ex.close();
        });
        slow.start();
        AdOrderInfo order = appOrder("app7", "game.apk", server.md5("game.apk"));
        // Replaces the url built by appOrder, so the download goes to the held server.
        String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/app7.apk";
        order.getAdAppInfo().setDownloadUrl(url);
        AdOrderManager.getInstance().startAd(order, false);
        // Status 101 shows the task is running before the storage goes away.
        TestHost.waitFor("downloading", () -> event(url, 101) != null);

        DownloadManager manager = DownloadManager.getInstance();
        Uri dir = Uri.fromFile(new File(AdAppManager.getInstance().apkDir));
        // The receiver is called directly, with an eject intent whose data is the apk directory's
        // Uri.
        manager.storageReceiver.onReceive(manager.context, new Intent(Intent.ACTION_MEDIA_EJECT, dir));
        TestHost.waitFor("paused", () -> event(url, 106) != null);
        assertEquals(106, DownloadEngine.getInstance().store.dao.find(url).getInfo().status);
        // Lets the held handler answer, so the paused worker can finish and exit.
        release.countDown();
        DownloadRunnable task = DownloadEngine.getInstance().tasks.get(url);
        // Mounting only after the old worker has stopped keeps the resumed run from overlapping
        // it.
        TestHost.waitFor("worker stopped", () -> !task.isRunning());
        manager.storageReceiver.onReceive(manager.context, new Intent(Intent.ACTION_MEDIA_MOUNTED, dir));
        TestHost.waitFor("resumed download done", () -> event(url, 103) != null);
        assertArrayEquals(bytes, Files.readAllBytes(apk("app7").toPath()));
        slow.stop(0);
    }

    /**
     * Events are kept in arrival order, so this returns the earliest one with that status for that
     * url.
     */
    private DownloadInfo event(String url, int status) {
        return events.stream().filter(i -> i.status == status && url.equals(i.url)).findFirst().orElse(null);
    }

    /** An app order pointing at a served apk; the query keeps each test's url apart. */
    private static AdOrderInfo appOrder(String appId, String apk, String md5) {
        AdAppInfo app = new AdAppInfo();
        app.setAppId(appId);
        app.setName(appId);
        app.setPackageName("com.example." + appId);
        app.setDownloadUrl(server.fileUrl(apk) + "?" + appId);
        app.setMd5(md5);
        app.setSize(server.size(apk));
        AdOrderInfo order = new AdOrderInfo();
        order.setAdOrderId("o-" + appId);
        order.setAdType(1);
        order.setChannelAdType(1);
        order.setContentId(appId);
        order.setAdAppInfo(app);
        return order;
    }

    private static File apk(String appId) {
        // The expected final file, apkDir/<appId>.apk; its partial form adds ".tmp".
        return new File(AdAppManager.getInstance().apkDir, appId + ".apk");
    }

    private static byte[] served(String name) throws Exception {
        // Reads the same stub files the ad server serves, relative to the working directory.
        return Files.readAllBytes(new File("stubs/adserver/files", name).toPath());
    }
}
