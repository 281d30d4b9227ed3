/*
 * Robolectric tests that save comment, goods and user records through the AVOS SDK, open
 * CommentActivity for one store, and read the list adapters on its two ViewPager pages. The
 * comment and goods helpers save the data, open starts the activity with a storeId extra and waits
 * for loading to finish, and list finds each page's ListView through the fragment tag. Three cases
 * are covered: a populated screen, a store with no comments, and a recycled row that must drop the
 * previous commenter's avatar.
 */
package com.shop.xh.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.shop.xh.R;
import com.shop.xh.TestSupport;
import com.shop.xh.utils.StringUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import static com.shop.xh.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Store comments and goods comments in two tabs. */
@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest {

    @Before
    public void setUp() {
        // Runs every AsyncTask on the calling thread, so background loads finish before the
        // assertions read the adapters.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Saves an ECComment whose itemId holds either a store id or a goods id. A null user leaves
     * commentUser unset, and the screen then shows the anonymous name.
     */
    private static AVObject comment(String itemId, AVUser user, String content) throws Exception {
        AVObject comment = new AVObject("ECComment");
        comment.put("itemId", itemId);
        if (user != null) comment.put("commentUser", user);
        comment.put("content", content);
        comment.save();
        return comment;
    }

    /**
     * Saves an ECGoods under the given store, with the stock count and price that the goods row
     * formats.
     */
    private static AVObject goods(AVObject store, String name, int num, double price) throws Exception {
        AVObject goods = new AVObject("ECGoods");
        goods.put("store", store);
        goods.put("name", name);
        goods.put("goodsNum", num);
        goods.put("sellPrice", price);
        goods.save();
        return goods;
    }

    /**
     * The storeId extra selects the store, and settle waits until the queries behind both pages
     * have finished.
     */
    private static CommentActivity open(AVObject store) {
        Intent intent = new Intent().putExtra("storeId", store.getObjectId());
        CommentActivity screen = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        TestSupport.settle();
        return screen;
    }

    private static ListView list(CommentActivity screen, int page) {
        // Finds the fragment by the tag FragmentPagerAdapter uses, "android:switcher:<pager
        // id>:<position>". Page 0 holds store comments and page 1 holds goods comments, and the
        // page's view must already exist.
        Fragment fragment = screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + page);
        return (ListView) fragment.getView().findViewById(R.id.rotate_header_grid_view);
    }

    @Test
    public void listsStoreCommentsAndGoodsWithTheirComments() throws Exception {
        AVUser seller = TestSupport.seller("13800000001", "secret1");
        AVObject store = TestSupport.store(seller, "小店");
        AVUser buyer = new AVUser();
        buyer.setUsername("13900000002");
        buyer.setPassword("secret2");
        buyer.put("nickName", "李四");
        buyer.save();
        AVObject named = comment(store.getObjectId(), buyer, "东西不错");
        comment(store.getObjectId(), null, "发货快");
        AVObject cup = goods(store, "茶杯", 3, 12.5);
        comment(cup.getObjectId(), buyer, "好用");
        // A second store with its own goods comment and store comment checks filtering: neither
        // may appear, so the counts stay at 2 and 1.
        AVObject other = TestSupport.store(seller, "别家");
        comment(goods(other, "别家货", 1, 1).getObjectId(), null, "别家评论");
        comment(other.getObjectId(), null, "别家店铺评论");
        CommentActivity screen = open(store);

        ListView shop = list(screen, 0);
        // Only this store's two comments are listed, in the order they were saved: the named one
        // first, then the anonymous one.
        assertEquals(2, shop.getAdapter().getCount());
        View row = shop.getAdapter().getView(0, null, shop);
        assertEquals("李四", text(row, R.id.commentName));
        assertEquals(StringUtils.getTimeString(named.getCreatedAt()), text(row, R.id.commentTime));
        assertEquals("东西不错", text(row, R.id.commentContent));
        row = shop.getAdapter().getView(1, null, shop);
        // The comment saved with a null user shows the anonymous label.
        assertEquals("匿名用户", text(row, R.id.commentName));
        assertEquals("发货快", text(row, R.id.commentContent));

        // The second child of the tab container is the goods tab, and clicking it must move the
        // pager to page 1.
        ViewGroup tabs = (ViewGroup) screen.findViewById(R.id.container);
        assertEquals("商品留言", ((TextView) tabs.getChildAt(1)).getText().toString());
        tabs.getChildAt(1).performClick();
        TestSupport.settle();
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.viewPager)).getCurrentItem());
        ListView goods = list(screen, 1);
        assertEquals(1, goods.getAdapter().getCount());
        row = goods.getAdapter().getView(0, null, goods);
        assertEquals("茶杯", text(row, R.id.goodsName));
        // The price 12.5 is shown with a currency sign and two decimals; the count 3 is wrapped in
        // the stock sentence.
        assertEquals("￥12.50", text(row, R.id.sellPrice));
        assertEquals("共 3 件商品", text(row, R.id.goodsNum));
        // The goods row has exactly two direct children, and the comment's name and text are found
        // inside it.
        assertEquals(2, ((ViewGroup) row).getChildCount());
        assertEquals("李四", text(row, R.id.commentName));
        assertEquals("好用", text(row, R.id.commentContent));
    }

    @Test
    public void withoutCommentsShowsTheEmptyTip() throws Exception {
        AVObject store = TestSupport.store(TestSupport.seller("13800000001", "secret1"), "小店");
        CommentActivity screen = open(store);
        ListView shop = list(screen, 0);
        assertEquals(0, shop.getAdapter().getCount());
        View empty = shop.getEmptyView();
        assertNotNull(empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("暂无评论", text(empty, R.id.emptyTip));
        assertEquals(0, list(screen, 1).getAdapter().getCount());
    }

    @Test
    public void aReusedRowDropsTheEarlierCommentersAvatar() throws Exception {
        AVUser seller = TestSupport.seller("13800000001", "secret1");
        AVObject store = TestSupport.store(seller, "小店");
        // Writes a 4×4 PNG to external storage and attaches it to the seller as the avatar, so the
        // first comment has an image to load.
        File file = new File(Environment.getExternalStorageDirectory(), "avatar.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        seller.put("avatar", AVFile.withFile("avatar.png", file));
        seller.save();
        comment(store.getObjectId(), seller, "东西不错");
        comment(store.getObjectId(), null, "发货快");
        ListView shop = list(open(store), 0);
        View row = shop.getAdapter().getView(0, null, shop);
        ImageView logo = (ImageView) row.findViewById(R.id.commentLogo);
        // The avatar loads asynchronously, so the test waits until a BitmapDrawable appears.
        TestSupport.waitFor(() -> logo.getDrawable() instanceof BitmapDrawable);
        assertTrue(logo.getDrawable() instanceof BitmapDrawable);
        // Rebinding the same row view to the anonymous comment must replace the old image with a
        // ColorDrawable placeholder. idle lets any pending load run first, so a late load cannot
        // bring the stale avatar back.
        shop.getAdapter().getView(1, row, shop);
        TestSupport.idle();
        assertTrue(logo.getDrawable() instanceof ColorDrawable);
    }
}
