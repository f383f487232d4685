/*
 * Tests NetWorkManager through real connectivity broadcasts, and checks a launch activity that
 * fetches its order from the ad server. The network helper swaps the active NetworkInfo on the
 * shadow ConnectivityManager, sends CONNECTIVITY_ACTION and drains the main looper, so receivers
 * have run before the next assertion. The listener test traces the type each network maps to, and
 * the activity test reads what the server recorded.
 */
package com.calvilio.union.ad.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.calvilio.union.ad.TestHost;
import com.calvilio.union.ad.activity.PluginLaunchActivty;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

// The change test must come first: the network receiver registered at start-up serves only the first test.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class NetWorkManagerTest {

    @BeforeClass
    public static void serve() {
        TestHost.server();
    }

    /** Makes the given network the active one and broadcasts the change. */
    private static void network(int type, int subtype, boolean connected) {
        Application app = RuntimeEnvironment.getApplication();
        // The arguments are state, type, subtype, isAvailable (always true) and isConnected.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, type, subtype, true, connected));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Delivers the queued broadcast now, on the test thread.
        shadowOf(app.getMainLooper()).idle();
    }

    @Test
    public void aChangeReachesEveryListenerWithItsType() {
        NetWorkManager manager = NetWorkManager.getInstance();
        // Set before any listener is added, so each listener first hears type 1.
        network(ConnectivityManager.TYPE_WIFI, 0, true);
        List<Integer> first = new ArrayList<>();
        List<Integer> second = new ArrayList<>();
        // Kept in a variable so the same instance can be removed later; second::add is never
        // removed.
        NetWorkManager.NetworkChangeListener one = first::add;
        manager.addNetWorkChangeListener(one);
        manager.addNetWorkChangeListener(second::add);

        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true);
        assertFalse(manager.isWifiConnected());
        // A repeated LTE change adds nothing to the lists below; otherwise 5 would appear twice.
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true);
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, true);
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true);
        network(ConnectivityManager.TYPE_ETHERNET, 0, true);
        // Ethernet counts as Wi-Fi here.
        assertTrue(manager.isWifiConnected());
        manager.removeNetWorkChangeListener(one);
        network(ConnectivityManager.TYPE_WIFI, 0, false);
        assertFalse(manager.isNetworkConnected());

        // Each hears the state when added, then every change once; a removed one hears no more.
        assertEquals(List.of(1, 5, 4, 3, 2), first);
        assertEquals(List.of(1, 5, 4, 3, 2, 0), second);
    }

    @Test
    public void launchScreenLoadsItsOrderOnStart() {
        // Set directly to 1, the value a Wi-Fi change produces in the test above.
        NetWorkManager.getInstance().networkType = 1;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PluginLaunchActivty.class)
                .putExtra("adid", "slot-1").putExtra("adorderid", "o-web-1").putExtra("adtype", 5);
        // setup runs the activity through create, start and resume, which is where the order is
        // loaded.
        Robolectric.buildActivity(PluginLaunchActivty.class, intent).setup();

        // Fetched from the ad server, added ("show") and started: the web ad opens ("open").
        TestHost.waitFor("show and open", () -> TestHost.server().events().stream()
                .filter(e -> "o-web-1".equals(e.get("adOrderId"))).map(e -> e.get("action"))
                .collect(Collectors.toSet()).equals(Set.of("show", "open")));
        // The slot id passed as the adid extra ends up as the order's channel ad id.
        assertEquals("slot-1", AdOrderManager.getInstance().findOrderById("o-web-1").getChannelAdId());
    }
}
