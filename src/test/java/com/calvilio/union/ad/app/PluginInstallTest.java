/*
 * Follows the plugin install path and AdAppManager's status bookkeeping. The first test sends an
 * installType 1 order that asks for a shortcut through startAd. It checks the reports, the install
 * record per type, the launch intent and the INSTALL_SHORTCUT broadcast, whose target intent then
 * drives PluginLaunchActivty. The second test feeds AdAppManager by hand: download events, the
 * plugin runtime's check result, launches and package broadcasts. A listener records each
 * resulting app:status:progress line, and a web order then has to produce a WebActivity shortcut.
 */
package com.calvilio.union.ad.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.calvilio.union.ad.TestHost;
import com.calvilio.union.ad.activity.PluginLaunchActivty;
import com.calvilio.union.ad.activity.WebActivity;
import com.calvilio.union.ad.download.core.DownloadInfo;
import com.calvilio.union.ad.managers.AdOrderManager;
import com.calvilio.union.ad.vo.AdAppInfo;
import com.calvilio.union.ad.vo.AdOrderInfo;
import com.calvilio.union.ad.vo.AdWebInfo;
import com.cx.puse.PluginManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xutils.common.Callback;
import org.xutils.x;

// The job test must come first: broadcast receivers registered at start-up serve only the first test.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class PluginInstallTest {

    @BeforeClass
    public static void serve() {
        TestHost.server();
    }

    /**
     * Returns the first broadcast with the given action, or null; Robolectric keeps every
     * broadcast sent through this application.
     */
    private static Intent sent(Application app, String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void pluginAppInstallsThroughTheRuntimeAndItsShortcutOpensTheLaunchScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // installType 1 with shortcut 1 sends the app through the plugin runtime and asks for a
        // launcher shortcut.
        AdOrderInfo order = AppInstallTest.addAppOrder("o-app-2", "com.example.puzzle", "puzzle.apk", 1, 1);
        AdOrderManager.getInstance().startAd(order, true);

        // Six reports, one more than AppInstallTest because of create_shortcut; they are compared
        // as a set because they arrive in any order.
        TestHost.waitFor("six reports", () -> TestHost.actions("o-app-2").size() == 6);
        assertEquals(Set.of("show", "download", "downloaded", "install", "create_shortcut", "start"),
                new HashSet<>(TestHost.actions("o-app-2")));
        // The package counts as installed under type 1 and not under type 0, so a plugin install
        // is not taken for a system install.
        assertTrue(AdAppManager.getInstance().isInstalled("com.example.puzzle", 1));
        assertFalse(AdAppManager.getInstance().isInstalled("com.example.puzzle", 0));
        // The launch is a package-scoped intent with the launcher category rather than a named
        // component.
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.puzzle", launch.getPackage());
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));

        Intent shortcut = sent(app, "com.android.launcher.action.INSTALL_SHORTCUT");
        assertEquals("o-app-2", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertTrue(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON) instanceof Bitmap);
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(PluginLaunchActivty.class.getName(), target.getComponent().getClassName());
        assertEquals("o-app-2", target.getStringExtra("adorderid"));
        // getIntExtra falls back to -1, so a missing adtype extra would fail this check unless the
        // order's channel ad type happened to be -1.
        assertEquals(order.getChannelAdType(), target.getIntExtra("adtype", -1));

        // The shortcut's screen finds the installed order, starts it again and may then close.
        PluginLaunchActivty screen = Robolectric.buildActivity(PluginLaunchActivty.class, target).setup().get();
        // The screen launches the package again during setup, before any back press.
        assertEquals("com.example.puzzle", shadowOf(app).getNextStartedActivity().getPackage());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void statusesFollowTheBroadcastsAndDownloadEvents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AdAppManager manager = AdAppManager.getInstance();
        AdOrderInfo order = AppInstallTest.addAppOrder("o-app-3", "com.example.broken", "game.apk", 1, 0);
        AdAppInfo appInfo = order.getAdAppInfo();
        appInfo.setAdOrderId("o-app-3");
        // Setting the order id and adding the app info to adApps directly puts the app in the
        // manager's list without a download.
        manager.adApps.add(appInfo);
        List<String> heard = new ArrayList<>();
        // Each status the manager announces is recorded as appId:status:progress.
        manager.addListener((info, status, progress) -> heard.add(info.getAppId() + ":" + status + ":" + progress));

        // Download events of the app's url become statuses 1, 2 (with percent) and 3; others are not told.
        for (int status : new int[]{112, 101, 106, 103}) {
            DownloadInfo info = new DownloadInfo();
            info.url = appInfo.getDownloadUrl();
            info.status = status;
            info.totalSize = 200;
            info.downloadedSize = 50;
            manager.new DownloadStatusListener().onEvent(info);
        }
        DownloadInfo other = new DownloadInfo();
        other.url = "http://127.0.0.1/other.apk";
        other.status = 103;
        // This url matches no app in adApps, so the event adds no line.
        manager.new DownloadStatusListener().onEvent(other);
        assertEquals(List.of("o-app-3:1:0", "o-app-3:2:25", "o-app-3:3:100"), heard);

        // The runtime refuses a missing apk: nothing is installed.
        PluginManager.checkCanInstall(app, "/no/such.apk", "com.example.broken");
        // checkCanInstall answers with a broadcast, and the test passes that recorded result
        // intent to checkPluginReceiver itself.
        manager.checkPluginReceiver.onReceive(app, sent(app, "android.intent.action.CHECKCXAPPRESULT"));
        assertFalse(manager.isInstalled("com.example.broken", 1));
        // Nothing to launch: no status 5.
        manager.launchApp(appInfo, 1);
        manager.launchApp(appInfo, 0);
        assertNull(shadowOf(app).getNextStartedActivity());

        // The removal half of an update is skipped; a real removal ends the order.
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.broken"));
        manager.appStatusReceiver.onReceive(app, new Intent(removed).putExtra(Intent.EXTRA_REPLACING, true));
        manager.appStatusReceiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, removed.getData()));
        manager.appStatusReceiver.onReceive(app, removed);
        // subList(3, ...) skips the three download lines. With the replacing removal skipped, the
        // replace broadcast yields status 4 and the plain removal yields status 10, after which
        // AdOrderManager no longer holds the order.
        assertEquals(List.of("o-app-3:4:0", "o-app-3:10:0"), heard.subList(3, heard.size()));
        assertNull(AdOrderManager.getInstance().findOrderById("o-app-3"));

        // A web order that asks for a shortcut gets one that opens its redirect page in WebActivity.
        AdOrderInfo web = new AdOrderInfo();
        web.setAdOrderId("o-web-2");
        web.setAdType(2);
        web.setIsCreateShortcut(1);
        web.setAdShortcutIcon(TestHost.server().fileUrl("icon3.png"));
        web.setAdWebInfo(new AdWebInfo());
        web.getAdWebInfo().setWebUrl(TestHost.server().fileUrl("page.html"));
        // Its icon is already cached (shown before): the shortcut is still made and reported once.
        boolean[] cached = new boolean[1];
        // The icon load has to finish before startAd, so the shortcut path meets the cached case
        // the comment above describes.
        x.image().loadDrawable(web.getAdShortcutIcon(), null, new Callback.CommonCallback<Drawable>() {
            public void onSuccess(Drawable result) { cached[0] = true; }
            public void onError(Throwable ex, boolean isOnCallback) { }
            public void onCancelled(CancelledException cex) { }
            public void onFinished() { }
        });
        TestHost.waitFor("icon cached", () -> cached[0]);
        AdOrderManager.getInstance().addOrder(web);
        // startAd is called with false here, unlike the app orders, which use true.
        AdOrderManager.getInstance().startAd(web, false);
        TestHost.waitFor("shortcut report", () -> TestHost.actions("o-web-2").contains("create_shortcut"));
        // A second one would follow from a later load: give it time to arrive.
        Thread.sleep(1000);
        // The condition holds at once, so this call adds only what waitFor does around its check,
        // giving a late second shortcut one more chance to show up before the count.
        TestHost.waitFor("the main looper", () -> true);
        assertEquals(1, TestHost.actions("o-web-2").stream().filter("create_shortcut"::equals).count());
        // AdOrderManager keeps the first test's Application, which sent the broadcast.
        List<Intent> shortcuts = new ArrayList<>();
        for (Intent intent : shadowOf((Application) AdOrderManager.getInstance().context).getBroadcastIntents()) {
            Intent shortcut = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            // Only shortcut intents that target WebActivity are collected, which leaves out
            // shortcuts to other screens.
            if (shortcut != null && WebActivity.class.getName().equals(shortcut.getComponent().getClassName())) {
                shortcuts.add(shortcut);
            }
        }
        assertEquals(1, shortcuts.size());
        Intent target = shortcuts.get(0);
        assertEquals(WebActivity.class.getName(), target.getComponent().getClassName());
        // The url extra equals the data string, and the data's query holds both the redirect page
        // and the order id.
        assertEquals(target.getDataString(), target.getStringExtra(WebActivity.webUrlKey));
        assertEquals(web.getAdWebInfo().getWebUrl(), target.getData().getQueryParameter("redirectURL"));
        assertEquals("o-web-2", target.getData().getQueryParameter("adorderid"));
    }
}
