/*
 * Checks AdOrderManager against its local database and the ad server's event log. One test follows
 * a web order through adding, status updates and removal, reading the stored handle_status with
 * raw SQL. The other fills adOrders directly to probe how canShowOrder limits installed app
 * orders. Server reports are read per order id through TestHost.actions.
 */
package com.calvilio.union.ad.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.calvilio.union.ad.TestHost;
import com.calvilio.union.ad.db.LocalDatabase;
import com.calvilio.union.ad.vo.AdOrderInfo;
import com.calvilio.union.ad.vo.AdWebInfo;

import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdOrderManagerTest {

    @BeforeClass
    public static void serve() {
        TestHost.server();
    }

    /**
     * Builds a bare order with only the id, ad type and handle status set.
     */
    private static AdOrderInfo order(String id, int adType, int handleStatus) {
        AdOrderInfo order = new AdOrderInfo();
        order.setAdOrderId(id);
        order.setAdType(adType);
        order.setHandleStatus(handleStatus);
        return order;
    }


    /**
     * Reads the order's stored handle_status, or returns null when the order has no row. The
     * cursor is closed by try-with-resources.
     */
    private static Integer storedStatus(String orderId) {
        try (Cursor c = LocalDatabase.getInstance().dbHelper.getReadableDatabase()
                .rawQuery("select handle_status from adorder where id = ?", new String[]{orderId})) {
            return c.moveToFirst() ? c.getInt(0) : null;
        }
    }

    @Test
    public void ordersArePersistedAndTheirEventsReported() {
        AdOrderManager manager = AdOrderManager.getInstance();
        AdOrderInfo web = order("o-w", 2, 0);
        web.setAdWebInfo(new AdWebInfo());
        manager.addOrder(web);
        // The order was built with status 0, yet it is stored as 1001 once added.
        assertEquals(Integer.valueOf(1001), storedStatus("o-w"));
        manager.updateHandleStatus(web, 1008);
        manager.advanceStatus(web, 1);
        // After updating to 1008 and advancing by 1, the stored status reads 1006.
        assertEquals(Integer.valueOf(1006), storedStatus("o-w"));
        // An order the manager does not hold is neither stored nor reported.
        manager.updateHandleStatus(order("o-stranger", 2, 0), 1008);
        // Three reports are expected for this order: show, onclick and open.
        TestHost.waitFor("three reports", () -> TestHost.actions("o-w").size() == 3);
        // Reports travel in parallel, so they may arrive in any order.
        assertEquals(Set.of("show", "onclick", "open"), Set.copyOf(TestHost.actions("o-w")));

        manager.removeOrder(web);
        assertEquals(null, storedStatus("o-w"));
        assertEquals(null, manager.findOrderById("o-w"));
        assertTrue(TestHost.actions("o-stranger").isEmpty());
    }

    @Test
    public void moreThanFiveInstalledAppOrdersStopTheAppAdList() {
        AdOrderManager manager = AdOrderManager.getInstance();
        // The manager is a singleton, so orders left by other tests are cleared first.
        manager.adOrders.clear();
        // Orders only shown, clicked or closed are not installed.
        for (int status : new int[]{1001, 1001, 1001, 1008, 1008, 1009}) {
            manager.adOrders.add(order("o-s" + status, 1, status));
        }
        assertTrue(manager.canShowOrder(1));
        for (int i = 0; i < 5; i++) {
            manager.adOrders.add(order("o-i" + i, 1, 1004));
        }
        // Five orders in status 1004 still leave type 1 showable.
        assertTrue(manager.canShowOrder(1));
        manager.adOrders.add(order("o-i5", 1, 1005));
        // A sixth installed order, this one in status 1005, stops type 1, while type 5 is
        // unaffected.
        assertFalse(manager.canShowOrder(1));
        assertTrue(manager.canShowOrder(5));
    }
}
