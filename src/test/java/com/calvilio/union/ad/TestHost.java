package com.calvilio.union.ad;

import static org.junit.Assert.fail;

import android.os.Looper;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import adserver.AdServer;

import org.robolectric.Shadows;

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
