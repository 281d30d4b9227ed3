/*
 * Seeds a store with a residual balance and a guarantee balance plus two ECGetCash withdrawals,
 * opens InComeActivity for it, and checks the balances shown with two decimals. The tests then
 * follow the title bar's withdraw button, a refresh after the withdrawal screen returns, and the
 * account row that opens the bank cards. open and withdraw are shared by both tests, and open
 * recreates the same seller and store data each time.
 */
package com.shop.xh.ui;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.shop.xh.R;
import com.shop.xh.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static com.shop.xh.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store's balances and what the user has withdrawn; withdrawal and bank cards open from here. */
@RunWith(RobolectricTestRunner.class)
public class InComeActivityTest {

    private static InComeActivity open(double residualCash) throws Exception {
        AVUser seller = TestSupport.seller("13800000001", "secret1");
        AVObject store = TestSupport.store(seller, "小店");
        store.put("residualCash", residualCash);
        store.put("guarateeCash", 500.0);
        store.save();
        // The withdrawn total shown in comingMoney is the sum of these amounts: 20.5 + 10.25 =
        // 30.75.
        for (double money : new double[] {20.5, 10.25}) {
            AVObject cash = new AVObject("ECGetCash");
            cash.put("realMoney", money);
            cash.put("money", money);
            cash.put("store", store);
            cash.put("user", seller);
            cash.save();
        }
        Intent intent = new Intent().putExtra("storeId", store.getObjectId());
        InComeActivity screen = Robolectric.buildActivity(InComeActivity.class, intent).setup().get();
        TestSupport.idle();
        return screen;
    }

    private static void withdraw(InComeActivity screen) {
        ViewGroup titleBar = (ViewGroup) screen.findViewById(R.id.titleBar);
        // The withdraw button is the last child of the title bar.
        titleBar.getChildAt(titleBar.getChildCount() - 1).performClick();
    }

    @Test
    public void showsBalancesAndOpensWithdrawalAndBankCards() throws Exception {
        InComeActivity screen = open(88.5);
        assertEquals("88.50", text(screen, R.id.residualCash));
        assertEquals("500.00", text(screen, R.id.guarateeCash));
        assertEquals("30.75", text(screen, R.id.comingMoney));

        withdraw(screen);
        ShadowActivity.IntentForResult forResult = shadowOf(screen).getNextStartedActivityForResult();
        // The withdrawal screen is started for a result, so this screen can reload when it comes
        // back.
        assertTrue(forResult.requestCode >= 0);
        Intent next = forResult.intent;
        assertEquals(ResidualCashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(screen.getIntent().getStringExtra("storeId"), next.getStringExtra("storeId"));
        // The current residual balance is passed on as the money extra.
        assertEquals(88.5, next.getDoubleExtra("money", 0), 0);

        // Lowers the balance in the backend and then delivers a result with code 400. The screen
        // must reload the store and show 58.50 instead of the 88.50 it showed before.
        AVObject store = AVQuery.getQuery("ECStore").find().get(0);
        store.put("residualCash", 58.5);
        store.save();
        shadowOf(screen).receiveResult(next, 400, null);
        TestSupport.idle();
        assertEquals("58.50", text(screen, R.id.residualCash));

        long now = SystemClock.uptimeMillis();
        // The account row is driven by a synthetic ACTION_UP touch event at (0,0), not by
        // performClick.
        screen.findViewById(R.id.moneyAccount).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(ShowBankActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void zeroBalanceCannotBeWithdrawn() throws Exception {
        // With a residual balance of 0, withdrawing shows a toast and starts no screen.
        InComeActivity screen = open(0);
        withdraw(screen);
        assertEquals("您还没有收入可被提现", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
