/*
 * Checks the bank card list and the add card screen together. The add screen is built from the
 * intent the list started and filled in, and its result is handed back to the list by hand. The
 * card is then read both from the user's stored bankCards and from the list rows. Tapping a row
 * returns that card to the caller. One test adds a card before the saved cards have loaded to
 * check they are kept.
 */
package com.shop.xh.ui;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.shop.xh.R;
import com.shop.xh.TestSupport;
import com.shop.xh.model.BankModel;
import com.shop.xh.utils.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static com.shop.xh.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Listing, adding and picking bank cards (ShowBankActivity with AddBankActivity). */
@RunWith(RobolectricTestRunner.class)
public class ShowBankActivityTest {

    /**
     * The confirm action is the title bar's last child, the same slot the list screen uses for its
     * add action.
     */
    private static void confirm(AddBankActivity add) {
        ViewGroup titleBar = (ViewGroup) add.findViewById(R.id.titleBar);
        titleBar.getChildAt(titleBar.getChildCount() - 1).performClick();
    }

    @Test
    public void addsACardListsItMaskedAndReturnsThePickedOne() throws Exception {
        // Runs AsyncTask work inline, so the list load and the save finish within settle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AVUser seller = TestSupport.seller("13800000001", "secret1");
        ShowBankActivity screen = Robolectric.buildActivity(ShowBankActivity.class).setup().get();
        TestSupport.settle();
        ListView list = (ListView) screen.findViewById(R.id.rotate_header_grid_view);
        // With no saved cards, the list shows its empty view and tip.
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
        assertEquals("暂无银行卡信息", ((TextView) list.getEmptyView().findViewById(R.id.emptyTip)).getText().toString());

        ViewGroup titleBar = (ViewGroup) screen.findViewById(R.id.titleBar);
        titleBar.getChildAt(titleBar.getChildCount() - 1).performClick();
        Intent addIntent = shadowOf(screen).getNextStartedActivity();
        AddBankActivity add = Robolectric.buildActivity(AddBankActivity.class, addIntent).setup().get();
        type(add, R.id.cardName, "张三");
        type(add, R.id.cardNum, "6225880012345678");
        type(add, R.id.cardBank, "招商银行");
        type(add, R.id.subBank, "南山支行");
        confirm(add);
        assertTrue(add.isFinishing());
        // Robolectric does not deliver results between activities, so the add screen's own result
        // code and intent are passed to the list.
        shadowOf(screen).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        TestSupport.settle();

        Map<?, ?> card = (Map<?, ?>) AVQuery.getQuery("_User").find().get(0).getList("bankCards").get(0);
        // The stored number is the encoded form. The row below shows it masked, and the picked
        // card shows it plain.
        assertEquals(StringUtils.encodeCardNum("6225880012345678"), card.get("cardNumber"));
        assertEquals("南山支行", card.get("subBank"));
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("招商银行", ((TextView) row.findViewById(R.id.bankName)).getText().toString());
        // Masking keeps the first four and last four of the 16 digits and replaces the middle
        // eight with four stars.
        assertEquals("6225****5678", ((TextView) row.findViewById(R.id.bankNum)).getText().toString());

        row.performClick();
        // Picking returns code 400 with the card, plain number included, under the data key, and
        // closes the list.
        assertEquals(400, shadowOf(screen).getResultCode());
        BankModel picked = (BankModel) shadowOf(screen).getResultIntent().getSerializableExtra("data");
        assertEquals("6225880012345678", picked.getCardNumber());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aCardAddedBeforeTheListLoadsKeepsTheSavedOnes() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AVUser seller = TestSupport.seller("13800000001", "secret1");
        Map<String, Object> saved = new HashMap<String, Object>();
        saved.put("bankName", "工商银行");
        saved.put("cardNumber", StringUtils.encodeCardNum("6222020012349999"));
        seller.put("bankCards", Collections.singletonList(saved));
        // One card is saved before the screen opens.
        seller.save();
        ShowBankActivity screen = Robolectric.buildActivity(ShowBankActivity.class).setup().get();
        ViewGroup titleBar = (ViewGroup) screen.findViewById(R.id.titleBar);
        titleBar.getChildAt(titleBar.getChildCount() - 1).performClick();
        BankModel card = new BankModel();
        card.setBankName("招商银行");
        card.setEncodeNumber(StringUtils.encodeCardNum("6225880012345678"));
        card.setCardNumber("6225880012345678");
        // the new card comes back before the list has loaded
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), 400, new Intent().putExtra("model", card));
        TestSupport.settle();

        // Both the stored list and the screen hold two cards, so the new card was added to the
        // saved one instead of replacing it.
        assertEquals(2, AVQuery.getQuery("_User").find().get(0).getList("bankCards").size());
        assertEquals(2, ((ListView) screen.findViewById(R.id.rotate_header_grid_view)).getAdapter().getCount());
    }

    @Test
    public void eachEmptyFieldStopsWithItsMessage() {
        // Built with no intent and no signed-in user, since only the field checks run.
        AddBankActivity add = Robolectric.buildActivity(AddBankActivity.class).setup().get();
        int[] fields = {R.id.cardName, R.id.cardNum, R.id.cardBank, R.id.subBank};
        String[] messages = {"姓名不能为空", "银行卡不能为空", "银行不能为空", "支行不能为空"};
        // Each pass confirms with the remaining fields empty, expects the message for the first
        // empty one, then fills it. This passes only if the checks run in the order name, number,
        // bank, sub-bank.
        for (int i = 0; i < fields.length; i++) {
            confirm(add);
            assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
            type(add, fields[i], "1234");
        }
        // The last field is filled but confirm is not tapped again, so the screen stays open.
        assertFalse(add.isFinishing());
    }
}
