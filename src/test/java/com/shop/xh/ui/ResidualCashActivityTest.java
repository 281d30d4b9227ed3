/*
 * Checks the withdrawal screen. A seller's store starts with a balance of 100.0 and the screen is
 * opened for it. confirm enters an amount and taps the button, which either refuses with a toast
 * or shows a confirmation dialog. Confirming the dialog saves a withdrawal record and lowers the
 * store balance by the amount. The card comes either from the seller's saved list or from a pick
 * made on the bank list screen.
 */
package com.shop.xh.ui;

import android.content.Intent;
import android.widget.EditText;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.shop.xh.R;
import com.shop.xh.TestSupport;
import com.shop.xh.model.BankModel;
import com.shop.xh.utils.StringUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static com.shop.xh.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Withdrawing part of the balance to the user's bank card. */
@RunWith(RobolectricTestRunner.class)
public class ResidualCashActivityTest {
    private AVUser seller;
    private AVObject store;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        seller = TestSupport.seller("13800000001", "secret1");
        store = TestSupport.store(seller, "小店");
        // The intent below passes the same 100.0 as money, and amounts above it are refused.
        store.put("residualCash", 100.0);
        store.save();
    }

    private ResidualCashActivity open() {
        Intent intent = new Intent().putExtra("storeId", store.getObjectId()).putExtra("money", 100.0);
        ResidualCashActivity screen = Robolectric.buildActivity(ResidualCashActivity.class, intent).setup().get();
        TestSupport.idle();
        return screen;
    }

    private static void confirm(ResidualCashActivity screen, String amount) {
        ((EditText) screen.findViewById(R.id.guarateeCash)).setText(amount);
        screen.findViewById(R.id.moneyAccount).performClick();
    }

    @Test
    public void withdrawsToTheFirstCardAndReducesTheBalance() throws Exception {
        Map<String, Object> card = new HashMap<String, Object>();
        card.put("bankName", "招商银行");
        card.put("subBank", "南山支行");
        card.put("ownerNamer", "张三");
        // The number is saved encoded, so the screen must decode it to show the last four digits,
        // 5678.
        card.put("cardNumber", StringUtils.encodeCardNum("6225880012345678"));
        seller.put("bankCards", Collections.singletonList(card));
        seller.save();
        ResidualCashActivity screen = open();
        assertEquals("招商银行", text(screen, R.id.bankName));
        assertEquals("尾号5678储蓄卡", text(screen, R.id.endNum));

        confirm(screen, "30.5");
        // The dialog shows the amount with two decimals before it is confirmed.
        assertEquals("30.50", text(screen, R.id.realMoney));
        ShadowDialog.getLatestDialog().findViewById(R.id.mdialog_exit).performClick();
        TestSupport.idle();

        assertEquals("提现申请成功", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        AVObject cash = AVQuery.getQuery("ECGetCash").find().get(0);
        assertEquals(30.5, cash.getDouble("realMoney"), 0);
        assertEquals(30.5, cash.getDouble("money"), 0);
        assertEquals(store.getObjectId(), cash.getAVObject("store").getObjectId());
        assertEquals(seller.getObjectId(), cash.getAVObject("user").getObjectId());
        // The record keeps the whole saved card map as it was stored.
        assertEquals(card, cash.get("cardInfo"));
        // 100.0 minus 30.5 leaves 69.5.
        assertEquals(69.5, AVQuery.getQuery("ECStore").find().get(0).getDouble("residualCash"), 0);
    }

    @Test
    public void refusesWithoutCardOrAmountOrBeyondTheBalance() throws Exception {
        ResidualCashActivity screen = open();
        // A valid amount with no card still fails, so the card check runs before the amount
        // checks.
        confirm(screen, "10");
        assertEquals("请填写银行账号", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.selectBank).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShowBankActivity.class.getName(), pick.getComponent().getClassName());
        BankModel model = new BankModel();
        model.setBankName("工商银行");
        model.setCardNumber("6222020012349999");
        // The bank screen hands back its pick under the data key with result code 400.
        shadowOf(screen).receiveResult(pick, 400, new Intent().putExtra("data", model));
        assertEquals("尾号9999储蓄卡", text(screen, R.id.endNum));

        confirm(screen, "");
        assertEquals("请输入金额!", ShadowToast.getTextOfLatestToast());
        // One cent over the 100.0 balance.
        confirm(screen, "100.01");
        assertEquals("提现超额", ShadowToast.getTextOfLatestToast());
        // A lone dot is treated the same as an empty amount.
        confirm(screen, ".");
        assertEquals("请输入金额!", ShadowToast.getTextOfLatestToast());
        // None of the refusals writes a record.
        assertTrue(AVQuery.getQuery("ECGetCash").find().isEmpty());
    }
}
