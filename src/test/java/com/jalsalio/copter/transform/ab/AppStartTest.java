package com.jalsalio.copter.transform.ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.Toast;

import com.calvilio.union.ad.TestHost;
import com.calvilio.union.ad.UnionAdSDK;
import com.calvilio.union.ad.db.StorageHelper;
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
        return TestHost.server().events().stream().filter(e -> "startup".equals(e.get("action"))).count();
    }

    @Test
    public void startReportsManifestIdsRestoresStoredOrdersAndNeedsAnAppId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.waitFor("startup report", () -> startups() > 0);
        Map<String, String> startup = TestHost.server().events().get(0);
        assertEquals("10001", startup.get("channelAppId"));
        assertEquals(app.getPackageName(), startup.get("channelPkg"));

        AdOrderInfo order = new AdOrderInfo();
        order.setAdOrderId("o-stored");
        order.setAdType(1);
        order.setContentId("app-stored");
        AdAppInfo appInfo = new AdAppInfo();
        appInfo.setAppId("app-stored");
        appInfo.setPackageName("com.example.stored");
        order.setAdAppInfo(appInfo);
        AdOrderManager manager = AdOrderManager.getInstance();
        manager.addOrder(order);

        // A new process starts with no orders in memory and no database open.
        manager.adOrders.clear();
        manager.context = null;
        StorageHelper.getInstance().database = null;
        UnionAdSDK.onAppCreate(app);
        AdOrderInfo restored = manager.findOrderById("o-stored");
        assertEquals(1001, restored.getHandleStatus());
        assertEquals("com.example.stored", restored.getAdAppInfo().getPackageName());

        // Without an app id: a long toast and no report.
        TestHost.waitFor("second startup report", () -> startups() == 2);
        AppUtil.appId = null;
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("union_appid");
        UnionAdSDK.onAppCreate(app);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("appid"));
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        Thread.sleep(500);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, startups());
    }
}
