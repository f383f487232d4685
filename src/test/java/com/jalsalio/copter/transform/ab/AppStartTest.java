/*
 * Follows the SDK's start-up through UnionAdSDK.onAppCreate and the ad server's startup reports.
 * The first report carries ids from the manifest. A stored app order and its paused download come
 * back after in-memory state is wiped. A missing app id ends in a long toast and no report. The
 * single test relies on its own order: it counts startup events, so the second onAppCreate must
 * report and the third must not.
 */
package com.jalsalio.copter.transform.ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.ConnectivityManager;
import android.widget.Toast;

import com.calvilio.union.ad.TestHost;
import com.calvilio.union.ad.UnionAdSDK;
import com.calvilio.union.ad.app.AdAppManager;
import com.calvilio.union.ad.db.StorageHelper;
import com.calvilio.union.ad.download.DownloadManager;
import com.calvilio.union.ad.download.core.DownloadEngine;
import com.calvilio.union.ad.managers.AdOrderManager;
import com.calvilio.union.ad.shortcut.AppUtil;
import com.calvilio.union.ad.vo.AdAppInfo;
import com.calvilio.union.ad.vo.AdOrderInfo;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void serve() {
        TestHost.server();
    }

    private static long startups() {
        // Counts every startup report the shared server has recorded so far.
        return TestHost.server().events().stream().filter(e -> "startup".equals(e.get("action"))).count();
    }

    @Test
    public void startReportsManifestIdsRestoresStoredOrdersAndNeedsAnAppId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Nothing in the test triggers this first report; it comes from the application's own
        // start.
        TestHost.waitFor("startup report", () -> startups() > 0);
        Map<String, String> startup = TestHost.server().events().get(0);
        assertEquals("10001", startup.get("channelAppId"));
        assertEquals(app.getPackageName(), startup.get("channelPkg"));

        // An app ad whose download waits for Wi-Fi when the app is closed.
        TestHost.network(ConnectivityManager.TYPE_MOBILE);
        AdOrderInfo order = new AdOrderInfo();
        order.setAdOrderId("o-stored");
        order.setAdType(1);
        order.setContentId("app-stored");
        AdAppInfo appInfo = new AdAppInfo();
        appInfo.setAppId("app-stored");
        appInfo.setPackageName("com.example.stored");
        appInfo.setDownloadUrl(TestHost.server().fileUrl("game.apk"));
        order.setAdAppInfo(appInfo);
        AdOrderManager manager = AdOrderManager.getInstance();
        manager.addOrder(order);
        manager.startAd(order, false);
        // The url appearing in the store shows the paused download has been persisted.
        TestHost.waitFor("download paused", () -> DownloadEngine.getInstance().store.dao.contains(appInfo.getDownloadUrl()));

        // A new process starts with no orders, apps or listeners in memory and no database open.
        manager.adOrders.clear();
        manager.context = null;
        StorageHelper.getInstance().database = null;
        AdAppManager apps = AdAppManager.getInstance();
        apps.context = null;
        apps.adApps.clear();
        apps.statusListeners.clear();
        DownloadManager.getInstance().listeners.clear();
        UnionAdSDK.onAppCreate(app);
        AdOrderInfo restored = manager.findOrderById("o-stored");
        assertEquals("com.example.stored", restored.getAdAppInfo().getPackageName());
        // The restored app info carries the id of its order.
        assertEquals("o-stored", restored.getAdAppInfo().getAdOrderId());
        // On Wi-Fi the restored download finishes and moves its order on.
        TestHost.network(ConnectivityManager.TYPE_WIFI);
        TestHost.waitFor("downloaded report", () -> TestHost.actions("o-stored").contains("downloaded"));
        // The finished download moved the order to handle status 1003.
        assertEquals(1003, restored.getHandleStatus());

        // Without an app id: a long toast and no report.
        TestHost.waitFor("second startup report", () -> startups() == 2);
        // The app id is cleared both from AppUtil and from the manifest metadata.
        AppUtil.appId = null;
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("union_appid");
        UnionAdSDK.onAppCreate(app);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("appid"));
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // Gives any asynchronous report time to arrive before the count is checked, so a count of
        // 2 shows none was sent.
        Thread.sleep(500);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, startups());
    }
}
