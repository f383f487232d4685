/*
 * Runs a whole app-ad install through the SDK. addAppOrder builds an order whose apk url, md5 and
 * size come from the test server, registers it with AdOrderManager, and startAd downloads it. The
 * test then plays the system's part: it takes the installer intent, installs a package with a
 * launcher activity and broadcasts ACTION_PACKAGE_ADDED. Finally it checks that the SDK reports
 * each step and launches the app. PluginInstallTest reuses addAppOrder.
 */
package com.calvilio.union.ad.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.calvilio.union.ad.TestHost;
import com.calvilio.union.ad.managers.AdOrderManager;
import com.calvilio.union.ad.vo.AdAppInfo;
import com.calvilio.union.ad.vo.AdOrderInfo;

import java.util.List;
import java.util.Set;

import adserver.AdServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInstallTest {

    @BeforeClass
    public static void serve() {
        TestHost.server();
    }


    /** An app order for an apk of the ad server stand-in, added to the manager (reports "show"). */
    static AdOrderInfo addAppOrder(String id, String pkg, String apk, int installType, int shortcut)
            throws Exception {
        AdServer server = TestHost.server();
        // Puts the device on Wi-Fi through TestHost before the order is built and started.
        TestHost.network(ConnectivityManager.TYPE_WIFI);
        AdAppInfo appInfo = new AdAppInfo();
        appInfo.setAppId(id);
        appInfo.setName(id);
        appInfo.setPackageName(pkg);
        appInfo.setDownloadUrl(server.fileUrl(apk));
        // The md5 and size are read from the served file, so they agree with the bytes the
        // download receives.
        appInfo.setMd5(server.md5(apk));
        appInfo.setSize(server.size(apk));
        AdOrderInfo order = new AdOrderInfo();
        order.setAdOrderId(id);
        order.setAdType(1);
        order.setInstallType(installType);
        // Auto start is switched on, which is why the tests expect a start report and a launched
        // activity after install.
        order.setIsAutoStart(1);
        order.setIsCreateShortcut(shortcut);
        order.setAdShortcutIcon(server.fileUrl("icon1.png"));
        order.setShortCutTitle(id);
        order.setAdAppInfo(appInfo);
        // Once added, the order can be found by its id, which later code in both test classes
        // relies on.
        AdOrderManager.getInstance().addOrder(order);
        return order;
    }

    @Test
    public void downloadedApkGoesToTheInstallerAndTheAddedPackageIsReportedAndStarted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AdOrderInfo order = addAppOrder("o-app-1", "com.example.game", "game.apk", 0, 0);
        AdOrderManager.getInstance().startAd(order, true);

        // peek leaves the queue untouched, so the get below takes the same ACTION_VIEW intent that
        // ended the wait.
        TestHost.waitFor("the installer", () -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction());
        });
        Intent install = shadowOf(app).getNextStartedActivity();
        // The standard MIME type for an Android package archive.
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer is pointed at the file AdAppManager keeps for this app, compared by path.
        assertEquals(AdAppManager.getInstance().getApkPath(order.getAdAppInfo()), install.getData().getPath());
        assertTrue(AdAppManager.getInstance().isApkReady(order.getAdAppInfo()));

        // The system installs the package (with a launcher activity) and broadcasts it.
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.example.game";
        shadowOf(app.getPackageManager()).installPackage(pkg);
        ComponentName main = new ComponentName("com.example.game", "com.example.game.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));

        // Five reports means show from addOrder, plus download, downloaded, install and start.
        TestHost.waitFor("five reports", () -> TestHost.actions("o-app-1").size() == 5);
        // Reports travel in parallel, so they may arrive in any order.
        assertEquals(Set.of("show", "download", "downloaded", "install", "start"), Set.copyOf(TestHost.actions("o-app-1")));
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
    }
}
