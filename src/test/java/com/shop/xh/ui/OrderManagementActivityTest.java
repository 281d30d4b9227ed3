/*
 * Drives the store's order management screen against seeded order data and checks what each of its
 * four tabs lists and where each row's button leads. open starts the screen for the seeded store.
 * tab clicks a header child and finds the page fragment the pager created for that position. row
 * builds a row straight from the list's adapter. The pending tab test also hands a result back to
 * the screen and rereads the same list, so that list must be refreshed in place rather than
 * replaced.
 */
package com.shop.xh.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.avos.avoscloud.AVObject;
import com.shop.xh.OrderData;
import com.shop.xh.R;
import com.shop.xh.TestSupport;
import com.shop.xh.model.NewCartItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static com.shop.xh.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The four order tabs of the store and where their buttons lead. */
@RunWith(RobolectricTestRunner.class)
public class OrderManagementActivityTest {
    private OrderData data;
    private OrderManagementActivity screen;

    @Before
    public void setUp() throws Exception {
        // Runs AsyncTask background work inline on the calling thread, so loads the screen starts
        // finish within the click or settle that triggered them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        data = OrderData.seed();
    }

    private void open() {
        Intent intent = new Intent().putExtra("storeId", data.store.getObjectId());
        screen = Robolectric.buildActivity(OrderManagementActivity.class, intent).setup().get();
        TestSupport.settle();
    }

    private ListView tab(int i) {
        ((ViewGroup) screen.findViewById(R.id.container)).getChildAt(i).performClick();
        TestSupport.settle();
        // The tag follows the pattern FragmentPagerAdapter gives the fragment at position i, which
        // is the test's only handle on a tab's page.
        Fragment page = screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + i);
        return (ListView) page.getView().findViewById(R.id.rotate_header_grid_view);
    }

    private static View row(ListView list, int i) {
        // Passing null as the convert view makes the adapter inflate a fresh row, so the row can
        // be checked without laying out the list.
        return list.getAdapter().getView(i, null, list);
    }

    @Test
    public void pendingTabListsPaidOrdersOfTheStoreOpensTheDealScreenAndReloadsOn400() throws Exception {
        AVObject order = data.order("N0", 0);
        // There are two decoys: an unpaid order of the same store and a paid order of another
        // store. The count of 1 below proves both are filtered out.
        data.order(data.store, "UNPAID", 0, false);
        data.order(TestSupport.store(data.seller, "别家"), "OTHER", 0, true);
        open();
        ListView list = tab(0);
        assertEquals(1, list.getAdapter().getCount());
        View row = row(list, 0);
        assertEquals("N0", text(row, R.id.orderNum));
        // Child 0 of the row holds the header, and each goods line follows as its own child, here
        // the two items of N0 at indices 1 and 2.
        ViewGroup goods = (ViewGroup) row;
        assertEquals("小熊", text(goods.getChildAt(1), R.id.goodsName));
        assertEquals("共 2 件商品", text(goods.getChildAt(1), R.id.goodsNum));
        assertEquals("小兔", text(goods.getChildAt(2), R.id.goodsName));
        assertEquals("33.0", text(row, R.id.price));
        Button deal = (Button) row.findViewById(R.id.mButtonDo);
        assertEquals("去处理", deal.getText().toString());
        deal.performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(OrderDealActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(order.getObjectId(), next.getStringExtra("orderId"));
        assertEquals(2, ((NewCartItem) next.getSerializableExtra("data")).getCartModels().size());

        // N0 moves to status 1 before result code 400 is handed back, so the reload must drop it
        // and take the pending count from 1 to 0.
        order.put("status", 1);
        order.save();
        shadowOf(screen).receiveResult(next, 400, new Intent());
        TestSupport.settle();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void eachTabListsItsStatusesWithItsButton() throws Exception {
        data.order("N1", 1);
        data.order("N2", 2);
        AVObject waiting = data.order("R3", 3);
        data.order("R4", 4);
        data.order("R6", 6);
        data.order("R8", 8);
        open();
        // Tab 1 shows status 1 with its button hidden and tab 2 shows status 2 with its done
        // label. Tab 3 gathers the return and refund statuses 3, 4, 6 and 8 in that order.
        View row = row(tab(1), 0);
        assertEquals("N1", text(row, R.id.orderNum));
        assertEquals(View.GONE, row.findViewById(R.id.mButtonDo).getVisibility());
        row = row(tab(2), 0);
        assertEquals("N2", text(row, R.id.orderNum));
        assertEquals("已完成", text(row, R.id.mButtonDo));
        ListView returns = tab(3);
        String[] nums = {"R3", "R4", "R6", "R8"};
        String[] labels = {"等待退货", "退货中", "等待退款", "退款完成"};
        assertEquals(4, returns.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(nums[i], text(row(returns, i), R.id.orderNum));
            assertEquals(labels[i], text(row(returns, i), R.id.mButtonDo));
        }
        // Only the status 3 row is tapped, and it must open the return screen for that order's id.
        row(returns, 0).findViewById(R.id.mButtonDo).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(OrderReturnActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(waiting.getObjectId(), next.getStringExtra("orderId"));
    }
}
