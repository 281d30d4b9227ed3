/*
 * Ships an order on the order-deal screen. The screen is built from a NewCartItem and an order id,
 * after three courier companies are seeded. setUp starts a push listener that puts every received
 * push body on a queue, and tearDown stops it. The main test picks a courier on the wheel, enters
 * a tracking number and commits. It then checks the order and the buyer's message, the logged SMS
 * and the pushed JSON. The other tests cover the refusals when a field is empty, and a buyer with
 * an empty installation id.
 */
package com.shop.xh.ui;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVQuery;
import com.shop.xh.OrderData;
import com.shop.xh.R;
import com.shop.xh.TestSupport;
import com.shop.xh.model.NewCartItem;
import com.shop.xh.model.ShopCartModel;
import com.shop.xh.utils.PushUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kankan.wheel.widget.WheelView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shipping an order with a courier picked on the wheel and a tracking number. */
@RunWith(RobolectricTestRunner.class)
public class OrderDealActivityTest {
    /**
     * PUSH_URL is a mutable static. It is saved here and restored in tearDown so a change made
     * during a test does not reach later tests.
     */
    private final String pushUrl = PushUtils.PUSH_URL;
    /**
     * The listener thread offers request bodies to this queue, and the test polls it with a
     * timeout.
     */
    private final BlockingQueue<String> pushes = new LinkedBlockingQueue<String>();
    private HttpServer server;
    private OrderData data;
    private AVObject order, zto;
    private OrderDealActivity screen;

    @Before
    public void setUp() throws Exception {
        server = OrderData.pushListener(pushes);
        data = OrderData.seed();
        company("顺丰", "shunfeng");
        zto = company("中通", "zhongtong");
        // A company with a null tag is saved, but the wheel offers only two rows, so it is not
        // among them.
        company("无标签", null);
        order = data.order("N0", 0);
        NewCartItem item = new NewCartItem();
        // Cart lines: 10.0 x 2 with postage 6.0, and 5.0 x 1 with postage 8.0.
        item.addShopCartModel(goods("小熊", 10.0, 2, 6.0));
        item.addShopCartModel(goods("小兔", 5.0, 1, 8.0));
        Intent intent = new Intent().putExtra("data", item).putExtra("orderId", order.getObjectId());
        screen = Robolectric.buildActivity(OrderDealActivity.class, intent).setup().get();
        TestSupport.idle();
    }

    @After
    public void tearDown() {
        server.stop(0);
        PushUtils.PUSH_URL = pushUrl;
    }

    private static AVObject company(String name, String tag) throws Exception {
        AVObject company = new AVObject("ECPostCompany");
        company.put("companyName", name);
        company.put("companyTag", tag);
        company.save();
        return company;
    }

    private static ShopCartModel goods(String name, double price, int count, double postMoney) {
        ShopCartModel model = new ShopCartModel();
        model.setCartName(name);
        model.setCartPrice(price);
        model.setCartcount(count);
        model.setPostPrice(postMoney);
        return model;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void commit() {
        screen.findViewById(R.id.commit).performClick();
        TestSupport.idle();
    }

    @Test
    public void shipsTheOrderAndTellsTheBuyer() throws Exception {
        assertEquals("N0", text(R.id.orderNum));
        assertEquals("李四", text(R.id.postMan));
        assertEquals(OrderData.BUYER_PHONE, text(R.id.postPhone));
        assertEquals("广东省深圳市南山区科技园1号", text(R.id.postAddress));
        // The postage shown is the larger of the two lines' postage, 8.0. The total is 20.0 + 5.0
        // + 8.0 = 33.0.
        assertEquals("8.0", text(R.id.postPrice));
        assertEquals("33.0", text(R.id.allPrice));

        long now = SystemClock.uptimeMillis();
        screen.findViewById(R.id.postCompany).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        WheelView wheel = (WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wheelOne);
        assertEquals(2, wheel.getViewAdapter().getItemsCount());
        // Row 1 is 中通, the second tagged company in save order.
        wheel.performItemClick(null, 1, 1);
        assertEquals("中通", text(R.id.postCompany));
        ((EditText) screen.findViewById(R.id.postNum)).setText("ZT123456");
        commit();

        assertEquals("发货成功", ShadowToast.getTextOfLatestToast());
        // Result code 400 is the code MyShopActivity reloads its goods on.
        assertEquals(400, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        AVObject saved = AVQuery.getQuery("ECOrder").find().get(0);
        assertEquals(1, saved.getInt("status"));
        assertTrue(saved.getBoolean("payInfo"));
        assertEquals(zto.getObjectId(), saved.getAVObject("postCompany").getObjectId());
        assertEquals("ZT123456", saved.getString("postNumber"));

        AVObject message = AVQuery.getQuery("ECMessage").find().get(0);
        assertEquals("发货通知", message.getString("title"));
        assertEquals(data.buyer.getObjectId(), message.getAVObject("receiver").getObjectId());
        assertEquals(data.store.getObjectId(), message.getAVObject("store").getObjectId());
        assertEquals(order.getObjectId(), message.getString("itemId"));
        // The SMS is only logged under the AVOSCloud tag, so it is matched by prefix.
        assertTrue(ShadowLog.getLogsForTag(AVOSCloud.LOG_TAG).stream()
                .anyMatch(log -> log.msg.startsWith("SMS to " + OrderData.BUYER_PHONE + " template Order_Shipping ")));
        // poll waits up to 10 s and returns null on timeout, in which case the JSONObject
        // constructor throws.
        JSONObject push = new JSONObject(pushes.poll(10, TimeUnit.SECONDS));
        assertEquals(OrderData.BUYER_INSTALLATION, push.getJSONObject("where").getString("objectId"));
        assertEquals("发货通知", push.getJSONObject("data").getString("title"));
    }

    @Test
    public void refusesWithoutCompanyOrNumber() throws Exception {
        // With both fields empty, the company is checked first.
        commit();
        assertEquals("请选择快递公司", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.postCompany)).setText("中通");
        commit();
        assertEquals("请设置快递号", ShadowToast.getTextOfLatestToast());
        // The order keeps status 0 after both refusals.
        assertEquals(0, AVQuery.getQuery("ECOrder").find().get(0).getInt("status"));
    }

    @Test
    public void shipsToABuyerWithoutInstallationWithoutLooping() throws Exception {
        // The buyer's installation id is emptied, and the order already names a courier, so only
        // the number needs entering.
        data.buyer.put("tedoInstallationId", "");
        data.buyer.save();
        order.put("postCompany", zto);
        order.save();
        // The screen is rebuilt from the same intent so it loads the changed buyer and order.
        screen = Robolectric.buildActivity(OrderDealActivity.class, screen.getIntent()).setup().get();
        TestSupport.idle();
        ((EditText) screen.findViewById(R.id.postNum)).setText("ZT123456");
        screen.findViewById(R.id.commit).performClick();
        TestSupport.settle();
        assertEquals("发货成功", ShadowToast.getTextOfLatestToast());
        // An idle main looper after settling shows that no task keeps reposting itself.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }
}
