/*
 * Checks that UnionAdSDK.onExitApp undoes the SDK's start-up inside one Robolectric run. The
 * download engine must be running beforehand. Afterwards its executor must be shut down, its task
 * map and both managers' contexts null, the app list empty, and neither SDK broadcast receiver
 * still registered with the application.
 */
package com.calvilio.union.ad;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvilio.union.ad.app.AdAppManager;
import com.calvilio.union.ad.download.DownloadManager;
import com.calvilio.union.ad.download.core.DownloadEngine;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class UnionAdSDKTest {

    @BeforeClass
    public static void serve() {
        // Starting the shared server is the only set-up here, so the test reads the engine exactly
        // as start-up left it.
        TestHost.server();
    }

    @Test
    public void exitTearsDownWhatStartUpSetUp() {
        DownloadEngine engine = DownloadEngine.getInstance();
        assertTrue(engine.started);
        UnionAdSDK.onExitApp();
        assertFalse(engine.started);
        assertTrue(engine.executor.isShutdown());
        assertNull(engine.tasks);
        assertNull(DownloadManager.getInstance().context);
        AdAppManager appManager = AdAppManager.getInstance();
        assertNull(appManager.context);
        assertNull(appManager.appStatusReceiver);
        assertTrue(appManager.adApps.isEmpty());
        // Robolectric tracks registrations on the application shadow, so no match here means both
        // receivers were unregistered, not merely dropped from the managers' fields.
        assertFalse(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(r -> r.broadcastReceiver instanceof AdAppManager.CheckPluginCanInstallReceiver
                        || r.broadcastReceiver instanceof DownloadManager.StorageBroadcastReceiver));
    }
}
