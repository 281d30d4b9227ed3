/*
 * Checks the screen where a store agrees to a buyer's return or refund request. Each test seeds an
 * order with a return request through order, opens the screen by order id and taps the agree
 * button. It then reads back the order status, return status, store balance and the buyer's
 * message. Two side channels are checked too: SMS sends, found in the SDK's log output, and push
 * requests, caught by a local HTTP listener that fills the pushes queue. setUp starts that
 * listener, and tearDown stops it and puts the push address back.
 */
package com.shop.xh.ui;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVQuery;
import com.shop.xh.OrderData;
import com.shop.xh.R;
import com.shop.xh.TestSupport;
import com.shop.xh.utils.PushUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Agreeing to a return (3 to 4) and to a refund (5 to 6). */
@RunWith(RobolectricTestRunner.class)
public class OrderReturnActivityTest {
    /**
     * Captured when the test instance is built, before setUp runs, so tearDown can restore the
     * address whatever the test left in it.
     */
    private final String pushUrl = PushUtils.PUSH_URL;
    /**
     * Receives the bodies of push requests, which may arrive after the click has returned, so the
     * tests poll it with a timeout.
     */
    private final BlockingQueue<String> pushes = new LinkedBlockingQueue<String>();
    private HttpServer server;
    private OrderData data;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = OrderData.pushListener(pushes);
        data = OrderData.seed();
    }

    @After
    public void tearDown() {
        server.stop(0);
        PushUtils.PUSH_URL = pushUrl;
    }

    /** An order with the given status and the buyer's return request for it. */
    private AVObject order(int status) throws Exception {
        AVObject company = new AVObject("ECPostCompany");
        company.put("companyName", "顺丰");
        company.put("companyTag", "shunfeng");
        AVObject order = data.order("R" + status, status);
        AVObject request = new AVObject("ECOrderReturn");
        request.put("order", order);
        // Every request starts at return status 0. Agreeing to a return moves it to 1, and
        // agreeing to a refund moves it to 3.
        request.put("returnStatus", 0);
        request.put("returnPostCom", company);
        request.put("returnPostNumber", "SF8888");
        request.put("returnContent", "尺码不合适");
        // The refund takes this amount from the store, so 100.1 minus 33.0 leaves the 67.1 the
        // refund tests expect.
        request.put("returnTotal", 33.0);
        request.save();
        return order;
    }

    private OrderReturnActivity open(AVObject order) {
        Intent intent = new Intent().putExtra("orderId", order.getObjectId());
        OrderReturnActivity screen = Robolectric.buildActivity(OrderReturnActivity.class, intent).setup().get();
        TestSupport.idle();
        return screen;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static boolean sms(String template, String env) {
        // A log entry matches only when it names the buyer's phone and the template and also
        // contains the given parameter fragment, so a send to another number or template does not
        // count.
        return ShadowLog.getLogsForTag(AVOSCloud.LOG_TAG).stream().anyMatch(log -> log.msg.contains(env)
                && log.msg.startsWith("SMS to " + OrderData.BUYER_PHONE + " template " + template + " "));
    }

    @Test
    public void agreesToAReturnAndTellsTheBuyer() throws Exception {
        AVObject order = order(3);
        OrderReturnActivity screen = open(order);
        assertEquals("R3", text(screen.findViewById(R.id.mOrderID)));
        assertEquals("李四", text(screen.findViewById(R.id.mNameReceiving)));
        assertEquals(OrderData.BUYER_PHONE, text(screen.findViewById(R.id.mPhoneReceiving)));
        assertEquals("广东省深圳市南山区科技园1号", text(screen.findViewById(R.id.mAddressReceiving)));
        ViewGroup goods = (ViewGroup) screen.findViewById(R.id.mGoodsMessage);
        assertEquals("小熊", text(goods.getChildAt(0).findViewById(R.id.goodsName)));
        assertEquals("共 1 件商品", text(goods.getChildAt(1).findViewById(R.id.goodsNum)));
        assertEquals("￥8.0", text(screen.findViewById(R.id.mPostage)));
        assertEquals("￥33.0", text(screen.findViewById(R.id.mOrderMoney)));
        assertEquals("顺丰", text(screen.findViewById(R.id.mExpressCompany)));
        assertEquals("SF8888", text(screen.findViewById(R.id.mExpressID)));
        assertEquals("尺码不合适", text(screen.findViewById(R.id.mReasonRrturnGoods)));

        View agree = screen.findViewById(R.id.agreeReturn);
        assertEquals("同意退货", text(agree));
        agree.performClick();
        TestSupport.idle();

        assertEquals("成功", ShadowToast.getTextOfLatestToast());
        // Result code 400 is the code the order list screen reloads on, and the screen must finish
        // after setting it.
        assertEquals(400, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        assertEquals(4, AVQuery.getQuery("ECOrder").find().get(0).getInt("status"));
        assertEquals(1, AVQuery.getQuery("ECOrderReturn").find().get(0).getInt("returnStatus"));
        AVObject message = AVQuery.getQuery("ECMessage").find().get(0);
        assertEquals("退货通知", message.getString("title"));
        assertEquals(data.buyer.getObjectId(), message.getAVObject("receiver").getObjectId());
        assertEquals(order.getObjectId(), message.getString("itemId"));
        // The return notice SMS must carry a name parameter, and the refund notice below must
        // carry the order price.
        assertTrue(sms("Order_Return_Notification", "name="));
        // Waits up to ten seconds for the push, whose where clause must target the buyer's
        // installation id.
        JSONObject push = new JSONObject(pushes.poll(10, TimeUnit.SECONDS));
        assertEquals(OrderData.BUYER_INSTALLATION, push.getJSONObject("where").getString("objectId"));
    }

    @Test
    public void agreesToARefundAndTakesItFromTheStore() throws Exception {
        data.store.put("residualCash", 100.1);
        data.store.save();
        OrderReturnActivity screen = open(order(5));
        View agree = screen.findViewById(R.id.agreeReturn);
        assertEquals("同意退款", text(agree));
        agree.performClick();
        TestSupport.idle();

        assertEquals(400, shadowOf(screen).getResultCode());
        assertEquals(6, AVQuery.getQuery("ECOrder").find().get(0).getInt("status"));
        assertEquals(3, AVQuery.getQuery("ECOrderReturn").find().get(0).getInt("returnStatus"));
        assertEquals(67.1, AVQuery.getQuery("ECStore").find().get(0).getDouble("residualCash"), 0);
        assertEquals("退货通知", AVQuery.getQuery("ECMessage").find().get(0).getString("title"));
        assertTrue(sms("Order_Return_Money", "order_price=33.0"));
        assertTrue(pushes.poll(10, TimeUnit.SECONDS).contains(OrderData.BUYER_INSTALLATION));
    }

    @Test
    public void aSecondTapWhileTheRefundIsSavingTakesNothingMore() throws Exception {
        data.store.put("residualCash", 100.1);
        data.store.save();
        View agree = open(order(5)).findViewById(R.id.agreeReturn);
        // The first tap goes through performClick. The second comes as raw touch events, so the
        // view's own enabled and clickable state decides whether it becomes a click.
        agree.performClick();
        // the user taps again before the first tap's work has come back
        long now = SystemClock.uptimeMillis();
        agree.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        agree.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        TestSupport.idle();

        // A single deduction and a single message prove the second tap did no work: the balance is
        // 100.1 minus 33.0 once, not twice.
        assertEquals(67.1, AVQuery.getQuery("ECStore").find().get(0).getDouble("residualCash"), 0);
        assertEquals(1, AVQuery.getQuery("ECMessage").find().size());
    }

    @Test
    public void otherReturnStatusesOfferNoButton() throws Exception {
        // None of these statuses is 3 or 5, so each screen must hide the agree button. Each pass
        // seeds a new order and request.
        for (int status : new int[] {4, 6, 7, 8}) {
            OrderReturnActivity screen = open(order(status));
            assertEquals(View.GONE, screen.findViewById(R.id.agreeReturn).getVisibility());
        }
    }

    @Test
    public void returnAndRefundToABuyerWithoutInstallationEnd() throws Exception {
        // An empty installation id leaves the buyer with no push target.
        data.buyer.put("tedoInstallationId", "");
        data.buyer.save();
        for (int status : new int[] {3, 5}) {
            OrderReturnActivity screen = open(order(status));
            screen.findViewById(R.id.agreeReturn).performClick();
            TestSupport.settle();
            assertEquals(400, shadowOf(screen).getResultCode());
            // Both flows must still set result 400 and leave no work queued on the main looper.
            assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        }
    }
}
