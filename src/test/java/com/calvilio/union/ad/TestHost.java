package com.calvilio.union.ad;

import static org.junit.Assert.fail;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.calvilio.union.ad.managers.NetWorkManager;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import adserver.AdServer;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Test host: the ad server stand-in on 127.0.0.1, and waiting while the main looper runs.
 */
public final class TestHost {
    private static AdServer server;

    private TestHost() {
    }

    /** Starts the stand-in once and points RequestUrlConfig at it; call from @BeforeClass. */
    public static synchronized AdServer server() {
        if (server == null) {
            try {
                server = AdServer.start(new File("stubs/adserver"), 0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("union.ad.server", server.base());
        }
        return server;
    }

    /** The actions the stand-in received for one order, in arrival order. */
    public static List<String> actions(String orderId) {
        return server().events().stream().filter(e -> orderId.equals(e.get("adOrderId")))
                .map(e -> e.get("action")).collect(Collectors.toList());
    }

    /** Makes a connected network of the given type the active one and tells NetWorkManager's receiver. */
    public static void network(int type) {
        NetWorkManager manager = NetWorkManager.getInstance();
        Shadows.shadowOf(manager.connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        manager.networkReceiver.onReceive(manager.context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
