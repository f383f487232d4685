/*
 * Drives InterstitialActivity and its CycleViewPager against the test ad server. Orders come
 * either from App.showIAdView, whose started intent is captured and rebuilt into an activity, or
 * from order(), which fetches them through AdOrderManager so that open() can pass them under the
 * AdOrderInfo extra. The tests read the page on show through shown(), click it, and then check
 * dialogs, started activities, DownloadEngine tasks and the actions TestHost records per order.
 * The tests share state through the singletons, and those that depend on the network write the
 * network type into NetWorkManager first.
 */
package com.calvilio.union.ad.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calvilio.union.ad.R;
import com.calvilio.union.ad.TestHost;
import com.calvilio.union.ad.app.AdAppManager;
import com.calvilio.union.ad.download.core.DownloadEngine;
import com.calvilio.union.ad.download.core.DownloadRunnable;
import com.calvilio.union.ad.managers.AdOrderManager;
import com.calvilio.union.ad.managers.NetWorkManager;
import com.calvilio.union.ad.response.Response;
import com.calvilio.union.ad.views.cycleviewpager.CycleViewPager;
import com.calvilio.union.ad.vo.AdOrderInfo;
import com.jalsalio.copter.transform.ab.App;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xutils.common.Callback;

// The job test comes first: it relies on the start-up listeners, which serve only the first test.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class InterstitialActivityTest {

    @BeforeClass
    public static void serve() {
        TestHost.server();
    }


    /**
     * Moves the main looper's clock ahead by whole seconds and runs every posted or delayed task
     * that falls due in that span, such as the pager's timed page turns.
     */
    private static void idle(int seconds) {
        shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The page the pager shows now. */
    private static ImageView shown(Activity activity) {
        return (ImageView) shownIn((CycleViewPager) activity.getFragmentManager()
                .findFragmentById(R.id.fragment_cycle_viewpager_content));
    }

    /**
     * Relies on the pager's root and its first child both being ViewGroups; the page on show is
     * taken as the first child of that inner group.
     */
    private static View shownIn(CycleViewPager pager) {
        return ((ViewGroup) ((ViewGroup) pager.getView()).getChildAt(0)).getChildAt(0);
    }

    /** The engine's task for a url. */
    private static DownloadRunnable task(String url) {
        // Reads the engine's task map directly, keyed by download url; the result is null when the
        // engine holds no task for that url.
        return DownloadEngine.getInstance().tasks.get(url);
    }

    /**
     * Fetches one order asynchronously and blocks until it arrives. The one-slot array lets the
     * anonymous callback hand back the result, and only onSuccess fills it, so an error or a
     * cancel leaves the slot null and the wait unsatisfied.
     */
    private static AdOrderInfo order(String id) {
        AdOrderInfo[] got = new AdOrderInfo[1];
        AdOrderManager.requestAdAppInfo(RuntimeEnvironment.getApplication(), id, new Callback.CommonCallback<Response<AdOrderInfo>>() {
            public void onSuccess(Response<AdOrderInfo> result) {
                got[0] = result.data;
            }

            public void onError(Throwable ex, boolean isOnCallback) {
            }

            public void onCancelled(Callback.CancelledException cex) {
            }

            public void onFinished() {
            }
        });
        TestHost.waitFor("order " + id, () -> got[0] != null);
        return got[0];
    }

    /**
     * Wraps the orders in an ArrayList under the AdOrderInfo extra, then takes the activity
     * through Robolectric's setup(), which runs create, start, resume and makes it visible.
     */
    private static ActivityController<InterstitialActivity> open(AdOrderInfo... orders) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InterstitialActivity.class);
        intent.putExtra("AdOrderInfo", new ArrayList<>(Arrays.asList(orders)));
        return Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
    }

    @Test
    public void a_showIAdViewOpensTheOrdersAndHandlesClicksAndCancel() {
        Application app = RuntimeEnvironment.getApplication();
        // Written straight into the singleton, so the ad flow sees this network type without any
        // connectivity broadcast.
        NetWorkManager.getInstance().networkType = 1;
        App.showIAdView(app);
        // Runs six seconds of looper time, so delayed work posted by showIAdView can fire before
        // the test waits for the started activity.
        idle(6);
        Intent[] started = new Intent[1];
        // The intent is taken off the application's queue inside the condition itself, so the
        // intent that satisfies the wait is the one kept.
        TestHost.waitFor("interstitial started", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Robolectric only records activity starts without launching them, so the activity is
        // built from the captured intent here.
        InterstitialActivity activity = Robolectric.buildActivity(InterstitialActivity.class, started[0]).setup().get();
        // Three orders arrive in server order; index 2, the web order, is read again further down.
        assertEquals(Arrays.asList("o-app-1", "o-app-2", "o-web-1"),
                activity.adOrders.stream().map(AdOrderInfo::getAdOrderId).collect(Collectors.toList()));
        TestHost.waitFor("first image", () -> shown(activity).getDrawable() != null);
        // Only the first order's show is awaited here; the web order's show is awaited later, once
        // the pager has turned to it.
        TestHost.waitFor("show reported", () -> TestHost.actions("o-app-1").contains("show"));

        // An app ad on Wi-Fi asks first; confirming downloads it.
        shown(activity).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_load).performClick();
        assertFalse(confirm.isShowing());
        // The download report is awaited before the click report is checked, because both are sent
        // asynchronously.
        TestHost.waitFor("download reported", () -> TestHost.actions("o-app-1").contains("download"));
        assertTrue(TestHost.actions("o-app-1").contains("onclick"));

        // The web ad, two pages on, opens WebActivity with its page as the redirect target.
        idle(11);
        AdOrderInfo web = activity.adOrders.get(2);
        TestHost.waitFor("web ad shown", () -> TestHost.actions("o-web-1").contains("show"));
        shown(activity).performClick();
        Intent webIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), webIntent.getComponent().getClassName());
        // The redirect target travels as the redirectURL query parameter of the intent's data uri,
        // not as an extra.
        assertEquals(web.getAdWebInfo().getWebUrl(), webIntent.getData().getQueryParameter("redirectURL"));
        assertFalse(activity.isFinishing());

        // Clicking the web ad leaves the interstitial open; only the cancel button finishes it.
        activity.findViewById(R.id.interstiaial_activity_cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void b_pagerCyclesThePaddedListAndReportsRealOrders() {
        // A plain host activity gives the pager fragment a FragmentManager without involving
        // InterstitialActivity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CycleViewPager pager = new CycleViewPager();
        // commitNow attaches the fragment synchronously, so its view exists before setData and
        // shownIn are called.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, pager).commitNow();
        List<AdOrderInfo> infos = new ArrayList<>();
        List<ImageView> views = new ArrayList<>();
        for (String id : new String[]{"A", "B", "C"}) {
            AdOrderInfo info = new AdOrderInfo();
            info.setAdOrderId(id);
            infos.add(info);
        }
        // There are five views for three orders, because the pager list is padded with a copy of
        // the last order in front and a copy of the first order at the end.
        for (int i = 0; i < 5; i++) {
            views.add(new ImageView(host));
        }
        List<String> log = new ArrayList<>();
        pager.setData(views, infos, new CycleViewPager.ImageCycleViewListener() {
            public void onImageClick(AdOrderInfo info, int position, View imageView) {
                log.add("click " + info.getAdOrderId() + position);
            }

            public void onImageSelected(AdOrderInfo info, int position, View imageView) {
                log.add(info.getAdOrderId() + position);
            }
        }, -1);
        // Right after setData the pager shows view 1, which is real order A, not the padding copy
        // at index 0.
        assertSame(views.get(1), shownIn(pager));
        pager.setWheel(true);
        pager.setTime(5000);
        // With the wheel on and a 5000 ms turn, 16 seconds give three turns: A to B at 5 s, B to C
        // at 10 s, and C to the padding A at 15 s, which lands back on view 1. Together with the
        // initial A0 this yields A0, B1, C2, A0 in the log.
        idle(16);
        // Views C A B C A: the pager runs A, B, C and wraps to A; the copies click as their order.
        assertSame(views.get(1), shownIn(pager));
        // View 0 is the front copy of C and view 4 the end copy of A, so their clicks report C2
        // and A0, the real order indices.
        views.get(0).performClick();
        views.get(4).performClick();
        assertEquals(Arrays.asList("A0", "B1", "C2", "A0", "click C2", "click A0"), log);
    }

    @Test
    public void c_recreationKeepsThePage() {
        ActivityController<InterstitialActivity> controller = open(order("o-app-1"), order("o-app-2"), order("o-web-1"));
        // Six seconds let the pager leave its first page, so recreation has to restore a page
        // other than the initial one.
        idle(6);
        controller.recreate();
        CycleViewPager pager = (CycleViewPager) controller.get().getFragmentManager()
                .findFragmentById(R.id.fragment_cycle_viewpager_content);
        // After the activity is rebuilt, the pager reports position 2, the page it had reached
        // before recreation.
        assertEquals(2, pager.getCurrentPostion());
        // Without orders there is no pager, and recreation still works.
        Robolectric.buildActivity(InterstitialActivity.class).setup().recreate();
    }

    @Test
    public void d_onMobileTheNetworkDialogDownloadsNowOrLater() {
        // The mobile network case this test is named for, which makes a click raise the network
        // dialog instead of downloading straight away.
        NetWorkManager.getInstance().networkType = 5;
        AdOrderInfo broken = order("o-bad-md5");
        ActivityController<InterstitialActivity> first = open(broken);
        InterstitialActivity activity = first.get();
        String url = broken.getAdAppInfo().getDownloadUrl();
        // The close button only closes the dialog.
        shown(activity).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.iv_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        // No task exists for the url, so closing the dialog queued nothing in the engine.
        assertNull(task(url));
        // The negative button closes it and leaves the download waiting for Wi-Fi.
        shown(activity).performClick();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_wait_load).performClick();
        assertFalse(dialog.isShowing());
        // Unlike the close button, the wait button also finishes the activity.
        assertTrue(activity.isFinishing());
        DownloadRunnable task = task(url);
        // Together these two checks describe the waiting state: the request forbids mobile data
        // and the runnable is paused.
        assertFalse(task.getRequest().mobileAllowed);
        assertTrue(task.isPaused());

        // Confirming downloads on the mobile network.
        AdOrderInfo puzzle = order("o-app-2");
        ActivityController<InterstitialActivity> second = open(puzzle);
        activity = second.get();
        shown(activity).performClick();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_load).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        // The confirmed download is expected to finish on this network; isApkReady is polled until
        // the apk is in place.
        TestHost.waitFor("the download on mobile", () -> AdAppManager.getInstance().isApkReady(puzzle.getAdAppInfo()));

        // Closed screens no longer hear the network: losing it shows no toast.
        first.destroy();
        second.destroy();
        NetWorkManager manager = NetWorkManager.getInstance();
        ShadowToast.reset();
        // Clearing the active network and delivering a connectivity broadcast straight to the
        // manager's receiver simulates losing the network. A screen still listening after destroy
        // would show a toast.
        shadowOf(manager.connectivityManager).setActiveNetworkInfo(null);
        manager.networkReceiver.onReceive(manager.context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
