/*
 * Exercises BindAdView, which loads an app ad for a slot id, shows its title on a checkbox and
 * acts on the order when the view leaves the window. Every test builds its views on one Activity
 * and adds them to a shared LinearLayout through bind, which can wait until isShow turns true. The
 * tests run in name order: the first needs the start-up listeners, and the later ones clear
 * AdOrderManager's orders so the same slot order can load again.
 */
package com.calvilio.union.ad.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvilio.union.ad.R;
import com.calvilio.union.ad.TestHost;
import com.calvilio.union.ad.managers.AdOrderManager;
import com.calvilio.union.ad.managers.NetWorkManager;
import com.calvilio.union.ad.shortcut.PrefsHelper;

import java.time.Duration;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The job test comes first: its download relies on the start-up listeners.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class BindAdViewTest {
    /**
     * Built once per test instance, since JUnit creates a new instance for each test.
     */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    private final LinearLayout page = new LinearLayout(host);

    @BeforeClass
    public static void serve() {
        TestHost.server();
    }


    private BindAdView bind(String adId, boolean waitForAd) {
        // The page is attached only once, since a view can have only one parent.
        if (page.getParent() == null) {
            host.setContentView(page);
        }
        BindAdView bind = new BindAdView(host);
        page.addView(bind);
        bind.loadAd(adId);
        if (waitForAd) {
            TestHost.waitFor("bind ad " + adId, bind::isShow);
        }
        return bind;
    }

    @Test
    public void a_showsTheTitleCheckedAndStartsTheAdOnDetach() {
        // Marks the network as Wi-Fi before the ad is started.
        NetWorkManager.getInstance().networkType = 1;
        BindAdView bind = bind("bind1", true);
        CheckBox box = (CheckBox) bind.findViewById(R.id.bind_checkBox);
        assertEquals("Star Game", box.getText().toString());
        assertTrue(box.isChecked());
        TestHost.waitFor("show reported", () -> TestHost.actions("o-app-1").contains("show"));
        // A checked box hides the view after 5 s, and leaving the window starts the ad.
        shadowOf(host.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.INVISIBLE, bind.findViewById(R.id.bindad_root).getVisibility());
        // Removing the view detaches it from the window, which starts the ad.
        page.removeView(bind);
        TestHost.waitFor("download reported", () -> TestHost.actions("o-app-1").contains("download"));
    }

    @Test
    public void b_anUncheckedBoxStaysAndRemovesTheOrder() {
        // Clears the order test a left, which would otherwise make the slot skip it (see test c).
        AdOrderManager.getInstance().adOrders.clear();
        BindAdView bind = bind("bind1", true);
        CheckBox box = (CheckBox) bind.findViewById(R.id.bind_checkBox);
        // Unchecks the box that loads checked.
        box.performClick();
        shadowOf(host.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Unchecked, the view stays visible after the same 6 s.
        assertEquals(View.VISIBLE, bind.findViewById(R.id.bindad_root).getVisibility());
        page.removeView(bind);
        assertNull(AdOrderManager.getInstance().findOrderById("o-app-1"));
    }

    @Test
    public void c_aSlotLoadsOnceInFiveDaysAndSkipsHeldOrders() {
        AdOrderManager.getInstance().adOrders.clear();
        bind("bind1", true);
        // A second load of the same slot within five days never shows, so this one is not waited
        // on.
        BindAdView again = bind("bind1", false);
        // Another slot loads, and skips the order the manager already holds.
        BindAdView other = bind("bind2", true);
        assertEquals("Puzzle", ((TextView) other.findViewById(R.id.bind_checkBox)).getText().toString());
        assertFalse(again.isShow());

        // Five days on (and with no order held) the slot loads again.
        AdOrderManager.getInstance().adOrders.clear();
        // The slot's last load time is stored under "bind_ad" plus the slot id; setting it
        // 432,000,000 ms (five days) back lets bind1 load again.
        PrefsHelper.getEditor(host).putLong("bind_adbind1", System.currentTimeMillis() - 5 * 24 * 3600 * 1000L).commit();
        bind("bind1", true);
    }
}
