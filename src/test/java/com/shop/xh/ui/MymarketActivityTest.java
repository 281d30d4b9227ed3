/*
 * Shows the market screen grouping the store's completed orders, those with status 2, under month
 * headers, newest month first. A total of their amounts is also shown. Each test seeds fresh data
 * with OrderData.seed(). One order is pushed into the previous month by rewriting its updatedAt in
 * the in-memory AVOSCloud STORE map. rows() flattens the list adapter into header texts and order
 * lines.
 */
package com.shop.xh.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.shop.xh.OrderData;
import com.shop.xh.R;
import com.shop.xh.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** The store's completed orders by month, with their total. */
@RunWith(RobolectricTestRunner.class)
public class MymarketActivityTest {
    private OrderData data;

    @Before
    public void setUp() throws Exception {
        data = OrderData.seed();
    }

    private MymarketActivity open() {
        Intent intent = new Intent().putExtra("storeId", data.store.getObjectId());
        MymarketActivity screen = Robolectric.buildActivity(MymarketActivity.class, intent).setup().get();
        TestSupport.idle();
        return screen;
    }

    /** Moves a stored order's updatedAt into an earlier month, as if it had been completed then. */
    @SuppressWarnings("unchecked")
    private static Calendar completedMonthsAgo(AVObject order, int months) throws Exception {
        Calendar when = Calendar.getInstance();
        // Calendar.add rolls the year when needed, so one month before January gives December of
        // the previous year.
        when.add(Calendar.MONTH, -months);
        // STORE is reached by reflection. It is a map keyed by class name, then objectId, then
        // field name.
        Field store = AVOSCloud.class.getDeclaredField("STORE");
        store.setAccessible(true);
        ((Map<String, Map<String, Map<String, Object>>>) store.get(null)).get("ECOrder").get(order.getObjectId())
                .put("updatedAt", when.getTime());
        return when;
    }

    /** Each row's texts: a month header, or an order's number and amount. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView month = (TextView) row.findViewById(R.id.mTextTime);
            // Header rows carry mTextTime. Order rows lack it and are read as their number and
            // price.
            rows.add(month != null ? month.getText().toString()
                    : ((TextView) row.findViewById(R.id.itemMarketID)).getText() + " "
                    + ((TextView) row.findViewById(R.id.itemMarketPrice)).getText());
        }
        return rows;
    }

    @Test
    public void listsCompletedOrdersByMonthWithTheirTotal() throws Exception {
        // Only status 2 orders count. P1 with status 1 is left out, and OTHER belongs to another
        // store.
        data.order("A1", 2);
        Calendar earlier = completedMonthsAgo(data.order("B1", 2), 1);
        data.order("A2", 2);
        data.order("P1", 1);
        data.order(TestSupport.store(data.seller, "别家"), "OTHER", 2, true);
        MymarketActivity screen = open();
        SimpleDateFormat month = new SimpleDateFormat("yyyy年MM月");
        String now = month.format(Calendar.getInstance().getTime());
        // The current month comes first with A1 and A2 in creation order, then the earlier month
        // with B1. Three orders of 33.0 make the 99.00 total.
        assertEquals(Arrays.asList(now, "A1 33.0", "A2 33.0", month.format(earlier.getTime()), "B1 33.0"),
                rows((ListView) screen.findViewById(R.id.headerListView)));
        assertEquals("99.00", ((TextView) screen.findViewById(R.id.allMoney)).getText().toString());
    }

    @Test
    public void noCompletedOrderShowsTheEmptyViewAndZero() throws Exception {
        // The only order has status 1, so nothing counts as completed.
        data.order("P1", 1);
        MymarketActivity screen = open();
        ListView list = (ListView) screen.findViewById(R.id.headerListView);
        // An empty list shows the list's empty view, and the total is formatted as 0.00.
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
        assertEquals("0.00", ((TextView) screen.findViewById(R.id.allMoney)).getText().toString());
    }
}
