/*
 * Checks OrderUtils' money rules on hand-built carts, where each store holds lines of unit price,
 * count and shipping charge. The total for several stores adds each store's line sums and its
 * highest shipping charge. A refund through reduceMoney is checked by re-reading the saved
 * "ECStore" balance after the background save.
 */
package com.shop.xh.utils;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.shop.xh.TestSupport;
import com.shop.xh.model.NewCartItem;
import com.shop.xh.model.ShopCartModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** The order money rules: shipping, sums, the total, and the store's balance after a refund. */
@RunWith(RobolectricTestRunner.class)
public class OrderUtilsTest {

    /**
     * Each array is {unit price, count, shipping}. The count is truncated to int, so 2.0 becomes
     * 2.
     */
    private static NewCartItem store(double[]... lines) {
        NewCartItem item = new NewCartItem();
        for (double[] line : lines) {
            ShopCartModel model = new ShopCartModel();
            model.setCartPrice(line[0]);
            model.setCartcount((int) line[1]);
            model.setPostPrice(line[2]);
            item.addShopCartModel(model);
        }
        return item;
    }

    @Test
    public void shippingIsTheHighestChargeAndTheTotalAddsItPerStore() {
        NewCartItem first = store(new double[] {10.0, 2, 6.0}, new double[] {5.0, 1, 8.0}, new double[] {1.5, 4, 3.0});
        NewCartItem second = store(new double[] {20.0, 1, 12.0});
        // Shipping is the highest of 6.0, 8.0 and 3.0, which is 8.0, not their sum.
        assertEquals(8.0, OrderUtils.getPostMoney(first), 0);
        assertEquals(8.0, OrderUtils.getPostMoney(first.getCartModels()), 0);
        // An empty list gives 0.0 shipping rather than failing.
        assertEquals(0.0, OrderUtils.getPostMoney(new ArrayList<ShopCartModel>()), 0);
        // 10.0×2 + 5.0×1 + 1.5×4 = 20 + 5 + 6 = 31.0.
        assertEquals(31.0, OrderUtils.getSum(first.getCartModels()), 0);
        // First store 31 + 8, second 20×1 + 12, total 71.0.
        assertEquals(31.0 + 8.0 + 20.0 + 12.0, OrderUtils.getTotle(new ArrayList<NewCartItem>(Arrays.asList(first, second))), 0);
    }

    @Test
    public void reduceMoneySavesTheStoreBalanceLessTheAmountToTwoDecimals() throws Exception {
        AVObject store = TestSupport.store(TestSupport.seller("13800000001", "secret1"), "小店");
        store.put("residualCash", 100.1);
        store.save();
        // 100.1 − 33.333 = 66.767, saved rounded to two decimals as 66.77. The idle lets the save
        // land before the query.
        OrderUtils.reduceMoney(store, 33.333);
        TestSupport.idle();
        assertEquals(66.77, AVQuery.getQuery("ECStore").find().get(0).getDouble("residualCash"), 0);
    }
}
