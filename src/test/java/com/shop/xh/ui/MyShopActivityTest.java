/*
 * Seeds a store with one goods item for each status from 0 to 4 and checks the shop screen's
 * header and grid labels. It also checks the intents that open AddShopActivity for editing or
 * adding. After an add, a result with code 400 makes the screen reload its goods. Without a
 * storeId extra, the add button starts nothing. Every goods item here costs 12.5, which the grid
 * shows as ￥12.50.
 */
package com.shop.xh.ui;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.shop.xh.R;
import com.shop.xh.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.shop.xh.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** My shop, its goods, and the way to add or edit one. */
@RunWith(RobolectricTestRunner.class)
public class MyShopActivityTest {

    @Test
    public void showsTheStoreAndItsGoodsAndOpensTheGoodsScreen() throws Exception {
        AVUser seller = TestSupport.seller("13800000001", "secret1");
        AVObject store = TestSupport.store(seller, "小店");
        store.put("contactPhone", "13800000002");
        store.save();
        List<AVObject> goods = new ArrayList<>();
        // Saving one goods item per status from 0 to 4 pairs each status with the label it shows.
        for (int status = 0; status <= 4; status++) goods.add(goods(store, "商品" + status, status));
        Intent start = new Intent().putExtra("storeId", store.getObjectId());
        MyShopActivity shop = Robolectric.buildActivity(MyShopActivity.class, start).setup().get();
        TestSupport.idle();
        assertEquals("小店", ((TextView) shop.findViewById(R.id.mTextName)).getText().toString());
        assertEquals("13800000002", ((TextView) shop.findViewById(R.id.mTextPhone)).getText().toString());
        GridView grid = (GridView) shop.findViewById(R.id.gridGoods);
        List<String> shown = new ArrayList<>();
        // Child views are read rather than adapter rows, so all five items must be laid out after
        // idle().
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            shown.add(text(item, R.id.mTextName) + " " + text(item, R.id.mTextPrice) + " " + text(item, R.id.goodStatus));
        }
        assertEquals(Arrays.asList("商品0 ￥12.50 待审核", "商品1 ￥12.50 上架", "商品2 ￥12.50 下架",
                "商品3 ￥12.50 闪购审核", "商品4 ￥12.50 闪购"), shown);

        // Tapping item 1's image starts the editor with that goods item's objectId and the
        // storeId.
        grid.getChildAt(1).findViewById(R.id.imageView).performClick();
        Intent edit = shadowOf(shop).getNextStartedActivity();
        assertEquals(AddShopActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(goods.get(1).getObjectId(), edit.getStringExtra("objectId"));
        assertEquals(store.getObjectId(), edit.getStringExtra("storeId"));

        shop.findViewById(R.id.addShop).performClick();
        Intent add = shadowOf(shop).getNextStartedActivity();
        assertEquals(AddShopActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(store.getObjectId(), add.getStringExtra("storeId"));
        // The add intent carries no objectId, unlike the edit intent.
        assertFalse(add.hasExtra("objectId"));
        // The new goods item is saved before the result arrives, so the reload triggered by code
        // 400 finds six items, with the new one last.
        goods(store, "新商品", 1);
        shadowOf(shop).receiveResult(add, 400, null);
        TestSupport.idle();
        assertEquals(6, grid.getAdapter().getCount());
        assertEquals("新商品", text(grid.getAdapter().getView(5, null, grid), R.id.mTextName));
    }

    @Test
    public void addDoesNothingWithoutAStore() throws Exception {
        TestSupport.seller("13800000001", "secret1");
        MyShopActivity shop = Robolectric.buildActivity(MyShopActivity.class, new Intent()).setup().get();
        TestSupport.idle();
        shop.findViewById(R.id.addShop).performClick();
        assertNull(shadowOf(shop).getNextStartedActivity());
    }

    private static AVObject goods(AVObject store, String name, int status) throws Exception {
        AVObject goods = new AVObject("ECGoods");
        goods.put("store", store);
        goods.put("name", name);
        goods.put("sellPrice", 12.5);
        goods.put("status", status);
        goods.save();
        return goods;
    }
}
