/*
 * Exercises PluginLaunchActivty, the screen opened with an ad order id either as the adorderid
 * extra or inside a unionad data uri. The tests set NetWorkManager's network type, then follow the
 * dialogs the screen shows, the order it fetches into AdOrderManager, the download it starts and
 * the progress it shows when AdAppManager's DownloadStatusListener fires. Dialog clicks go through
 * click(), because the dialog delivers them via the main looper.
 */
package com.calvilio.union.ad.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvilio.union.ad.R;
import com.calvilio.union.ad.TestHost;
import com.calvilio.union.ad.app.AdAppManager;
import com.calvilio.union.ad.download.core.DownloadInfo;
import com.calvilio.union.ad.managers.AdOrderManager;
import com.calvilio.union.ad.managers.NetWorkManager;
import com.calvilio.union.ad.vo.AdOrderInfo;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// The job test first: it relies on the start-up state.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class PluginLaunchActivtyTest {

    @BeforeClass
    public static void serve() {
        TestHost.server();
    }

    /**
     * Passes the order id as the adorderid extra, the same key the shortcut intents in
     * PluginInstallTest carry.
     */
    private static ActivityController<PluginLaunchActivty> open(String orderId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PluginLaunchActivty.class)
                .putExtra("adorderid", orderId);
        return Robolectric.buildActivity(PluginLaunchActivty.class, intent).setup();
    }

    private static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null covers both cases: no alert dialog was ever shown, or the latest one has since been
        // dismissed.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The dialog hands the click on through the main looper. */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Without idling, the message carrying the click would still be queued, and the listener
        // would not have run by the time the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void a_dataUriOnMobileFetchesTheOrderAndDownloadsOnConsent() {
        NetWorkManager.getInstance().networkType = 5;
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("unionad://launch?adid=slot-9&adorderid=o-app-1&adordertitle=Game&adtype=1"));
        PluginLaunchActivty activity = Robolectric.buildActivity(PluginLaunchActivty.class, intent).setup().get();
        TestHost.waitFor("download tip", () -> shownDialog() != null);
        AdOrderInfo order = AdOrderManager.getInstance().findOrderById("o-app-1");
        // The fetched order stores the uri's adid as its channel ad id.
        assertEquals("slot-9", order.getChannelAdId());
        assertEquals("Game", ((TextView) activity.findViewById(R.id.app_name_tv)).getText().toString());
        AlertDialog tip = shownDialog();
        // The tip compares against the string resource, so a wording change in resources does not
        // break the test.
        assertEquals(activity.getString(R.string.union_ad_update_appdata_tip_msg), shadowOf(tip).getMessage());

        // BUTTON_NEGATIVE confirms: the download runs on mobile.
        click(tip, AlertDialog.BUTTON_NEGATIVE);
        // The finished apk is detected by its file, app1.apk, appearing in AdAppManager's apk
        // directory.
        TestHost.waitFor("apk on mobile", () -> new File(AdAppManager.getInstance().apkDir, "app1.apk").exists());

        // Status 2 shows the progress; back waits for the app to start.
        DownloadInfo info = new DownloadInfo();
        info.url = order.getAdAppInfo().getDownloadUrl();
        info.status = 101;
        info.totalSize = 200;
        info.downloadedSize = 50;
        // DownloadStatusListener is an inner class, so it is created on the singleton with a
        // qualified new and fed the event directly.
        AdAppManager.getInstance().new DownloadStatusListener().onEvent(info);
        ProgressBar bar = activity.findViewById(R.id.app_load_pb);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(25, bar.getProgress());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void b_withoutNetworkItAsksForSettingsAndFetchesOnReturn() throws Exception {
        // With no network the screen shows the no-network tip instead of fetching the order.
        NetWorkManager.getInstance().networkType = 0;
        ActivityController<PluginLaunchActivty> controller = open("o-web-1");
        AlertDialog dialog = shownDialog();
        assertEquals(controller.get().getString(R.string.union_ad_nonetwrok_tip_msg), shadowOf(dialog).getMessage());
        // On this dialog the negative button opens the wireless settings instead of confirming a
        // download.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
        // The sleep lets any background fetch run before the looper is idled, so the null result
        // below shows that no order was requested.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AdOrderManager.getInstance().findOrderById("o-web-1"));

        // Back with a network: the order is fetched.
        NetWorkManager.getInstance().networkType = 1;
        // Pause then resume replays the resume path; with a network now present it fetches without
        // showing a dialog.
        controller.pause().resume();
        assertNull(shownDialog());
        TestHost.waitFor("order fetched", () -> AdOrderManager.getInstance().findOrderById("o-web-1") != null);
    }

    @Test
    public void c_unknownOrderToastsAndFinishes() {
        NetWorkManager.getInstance().networkType = 1;
        // Listeners are counted first, so the check after destroy is relative to whatever earlier
        // tests left registered.
        int listeners = AdAppManager.getInstance().statusListeners.size();
        // A data URI without adtype opens too.
        ActivityController<PluginLaunchActivty> controller = Robolectric.buildActivity(PluginLaunchActivty.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("unionad://launch?adorderid=o-none"))).setup();
        PluginLaunchActivty activity = controller.get();
        // The unknown id makes the fetch fail; the screen then toasts the load failure and
        // finishes itself.
        TestHost.waitFor("finish", activity::isFinishing);
        assertEquals(activity.getString(R.string.union_ad_load_data_fail), ShadowToast.getTextOfLatestToast());
        // The closed screen leaves no status listener behind.
        controller.destroy();
        assertEquals(listeners, AdAppManager.getInstance().statusListeners.size());
    }
}
