package com.jalsalio.copter.transform.ab;

import android.app.Activity;
import android.content.Intent;

import com.calvilio.union.ad.TestHost;
import com.calvilio.union.ad.activity.InterstitialActivity;
import com.calvilio.union.ad.vo.AdOrderInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command (not part of the test run): the host's part of starting the app.
 * Robolectric creates App from the manifest, a plain screen calls App.showIAdView, and the run
 * prints what the interstitial screen shows and the events the ad server stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHost {

    @BeforeClass
    public static void serve() {
        System.out.println("ad server stand-in at " + TestHost.server().base());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void run() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        App.showIAdView(screen);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        Intent[] started = new Intent[1];
        TestHost.waitFor("the interstitial screen", () ->
                (started[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        Robolectric.buildActivity(InterstitialActivity.class, started[0]).setup();
        TestHost.waitFor("a shown ad", () -> TestHost.server().events().stream().anyMatch(e -> "show".equals(e.get("action"))));
        System.out.println("Interstitial screen shows:");
        for (AdOrderInfo order : (List<AdOrderInfo>) started[0].getSerializableExtra("AdOrderInfo")) {
            System.out.println("  " + order.getAdOrderTitle() + " (ad type " + order.getAdType() + "): " + order.getAdIcon());
        }
        System.out.println("Events the ad server stand-in received:");
        for (Map<String, String> event : TestHost.server().events()) {
            System.out.println("  " + event.get("action") + " order=" + event.get("adOrderId") + " app="
                    + event.get("channelAppId") + (event.containsKey("channelPkg") ? " pkg=" + event.get("channelPkg") : ""));
        }
    }
}
