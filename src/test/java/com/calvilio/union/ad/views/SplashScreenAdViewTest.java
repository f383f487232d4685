/*
 * Tests SplashScreenAdView's timing and click handling against the ad server's order o-app-1,
 * advancing the main looper's clock by hand. Each test builds a fresh Activity and splash through
 * splash, which clears held orders, records listener callbacks as "stop" and "finish" in calls,
 * and can wait for the image. The timers involved are a 3 s wait for the image and then a
 * countdown from 5 on the skip view. The tests run in name order, so e and f run after d.
 */
package com.calvilio.union.ad.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvilio.union.ad.R;
import com.calvilio.union.ad.TestHost;
import com.calvilio.union.ad.config.AppConfig;
import com.calvilio.union.ad.managers.AdOrderManager;
import com.calvilio.union.ad.managers.NetWorkManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class SplashScreenAdViewTest {
    /**
     * A new list per test instance, so each test sees only its own callbacks.
     */
    private final List<String> calls = new ArrayList<>();
    private Activity host;

    @BeforeClass
    public static void serve() {
        TestHost.server();
    }


    private static void idle(int seconds) {
        // Moves the looper clock forward and runs every task that falls due within those seconds.
        shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private SplashScreenAdView splash(boolean waitForImage) {
        // Clears any order an earlier test left, so the splash loads o-app-1 afresh.
        AdOrderManager.getInstance().adOrders.clear();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        SplashScreenAdView splash = new SplashScreenAdView(host);
        host.setContentView(splash);
        splash.setSplashScreenAdListener(new SplashScreenAdView.ISplashScreenAdListener() {
            public void onStopShow() {
                calls.add("stop");
            }

            public void onFinishShow() {
                calls.add("finish");
            }
        });
        splash.loadAd("splash1");
        if (waitForImage) {
            TestHost.waitFor("image shown", splash::isShow);
        }
        return splash;
    }

    private static String skipText(SplashScreenAdView splash) {
        return ((TextView) splash.findViewById(R.id.skip_view)).getText().toString();
    }

    @Test
    public void a_showsTheImageAndEndsWhenTheCountdownRunsOut() {
        SplashScreenAdView splash = splash(true);
        assertNotNull(((ImageView) splash.findViewById(R.id.image_ad)).getDrawable());
        // The skip view starts showing the countdown at 5.
        assertEquals("跳过 5", skipText(splash));
        TestHost.waitFor("show reported", () -> TestHost.actions("o-app-1").contains("show"));
        // The 3 s load timeout was stopped by the image; the countdown runs on.
        idle(4);
        assertFalse(skipText(splash).equals("跳过 5"));
        assertTrue(calls.isEmpty());
        // Six seconds after the image in all, past the 5 s countdown, so finish comes exactly
        // once.
        idle(2);
        assertEquals(Arrays.asList("finish"), calls);
    }

    @Test
    public void b_skipEndsOnceAndReportsClose() {
        SplashScreenAdView splash = splash(true);
        splash.findViewById(R.id.skip_view).performClick();
        // Idling past the whole countdown checks that the skip ended the splash once, with no
        // second finish.
        idle(6);
        assertEquals(Arrays.asList("finish"), calls);
        TestHost.waitFor("close reported", () -> TestHost.actions("o-app-1").contains("close"));
    }

    @Test
    public void c_endsAfterThreeSecondsWhenNoImageComes() {
        String appId = AppConfig.sAppId;
        // An unknown app id means no image comes; the static value is restored in finally so later
        // tests keep the real one.
        AppConfig.sAppId = "unknown";
        try {
            SplashScreenAdView splash = splash(false);
            idle(2);
            assertTrue(calls.isEmpty());
            // Finish comes only at the 3 s mark.
            idle(1);
            assertEquals(Arrays.asList("finish"), calls);
            assertFalse(splash.isShow());
        } finally {
            AppConfig.sAppId = appId;
        }
    }

    @Test
    public void e_anAppClickAsksAndHoldsTheCountdown() {
        NetWorkManager.getInstance().networkType = 1;
        SplashScreenAdView splash = splash(true);
        ImageView image = (ImageView) splash.findViewById(R.id.image_ad);
        // Declining resumes the countdown and allows another click.
        image.performClick();
        idle(3);
        assertEquals("跳过 5", skipText(splash));
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_wait_load).performClick();
        assertFalse(confirm.isShowing());
        idle(1);
        // One second after declining, the countdown has moved on to 4.
        assertEquals("跳过 4", skipText(splash));

        // On a mobile network confirming asks about the network, holding the splash; going on
        // downloads, closes the dialog and resumes the countdown.
        NetWorkManager.getInstance().networkType = 5;
        image.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_load).performClick();
        // Confirming on a mobile network calls onStopShow before the network dialog appears.
        assertEquals(Arrays.asList("stop"), calls);
        Dialog network = ShadowDialog.getLatestDialog();
        network.findViewById(R.id.btn_load).performClick();
        assertFalse(network.isShowing());
        TestHost.waitFor("download reported", () -> TestHost.actions("o-app-1").contains("download"));
        idle(5);
        // Five seconds after going on, the resumed countdown ends in finish.
        assertEquals(Arrays.asList("stop", "finish"), calls);

        // A clicked ad keeps its order when the splash leaves.
        host.setContentView(new TextView(host));
        assertNotNull(AdOrderManager.getInstance().findOrderById("o-app-1"));
    }

    @Test
    public void f_withoutTheSkipViewAnAppClickStillAsks() {
        NetWorkManager.getInstance().networkType = 1;
        SplashScreenAdView splash = splash(false);
        // The skip view is hidden before the image arrives, which is why the image is waited for
        // here rather than in splash.
        splash.setShowTimeTv(false);
        TestHost.waitFor("image shown", splash::isShow);
        splash.findViewById(R.id.image_ad).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void d_anUntouchedAdIsRemovedWhenTheSplashLeaves() {
        splash(true);
        assertNotNull(AdOrderManager.getInstance().findOrderById("o-app-1"));
        host.setContentView(new TextView(host));
        // Without a click, detaching the splash removes its order.
        assertNull(AdOrderManager.getInstance().findOrderById("o-app-1"));
    }
}
