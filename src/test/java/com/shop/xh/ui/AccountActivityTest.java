/*
 * Drives the account screen and the password-change screen in Robolectric against a seeded seller.
 * setUp signs the seller up, leaving it signed in, and stores an encoded identity card number,
 * which AccountActivity loads in the background and shows masked. change() fills the three
 * password fields of the UpdatePwdActivity held in update, taps the title bar's submit view and
 * runs the main looper, so each check can read the latest toast. signIn afterwards shows which
 * password the cloud accepts.
 */
package com.shop.xh.ui;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.shop.xh.R;
import com.shop.xh.TestSupport;
import com.shop.xh.utils.StringUtils;
import com.shop.xh.utils.TitleRelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account screen and changing the password. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    /**
     * Username and phone of the seller created before each test.
     */
    private static final String PHONE = "13800000006";
    /**
     * Each test sets this before calling change(), which reads its fields.
     */
    private UpdatePwdActivity update;

    @Before
    public void setUp() throws Exception {
        AVUser seller = TestSupport.seller(PHONE, "secret6");
        // Stored in encoded form; the screen is expected to show it masked, as asserted below.
        seller.put("identityCardNumber", StringUtils.encodeCardNum("11010519491231002X"));
        seller.save();
    }

    private void change(String old, String pwd, String confirm) {
        ((EditText) update.findViewById(R.id.old_edit)).setText(old);
        ((EditText) update.findViewById(R.id.new_edit)).setText(pwd);
        ((EditText) update.findViewById(R.id.commit_edit)).setText(confirm);
        TitleRelativeLayout title = (TitleRelativeLayout) update.findViewById(R.id.titleBar);
        // The submit action is the title bar's last child view, so it is tapped by position rather
        // than by id.
        title.getChildAt(title.getChildCount() - 1).performClick();
        // Runs posted callbacks so the toast, and any finish() from the save, have happened before
        // the caller checks.
        TestSupport.idle();
    }

    @Test
    public void showsNameAndMaskedCardThenChangesThePassword() throws Exception {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        final TextView card = (TextView) account.findViewById(R.id.cardNum);
        // The card text fills in after a background load; a * in it means the masked value is in
        // place.
        TestSupport.waitFor(() -> card.getText().toString().contains("*"));
        assertEquals("张三", ((TextView) account.findViewById(R.id.userName)).getText().toString());
        // Only the first four and last four characters of the stored number are shown, with ****
        // between them.
        assertEquals("1101****002X", card.getText().toString());
        account.findViewById(R.id.updatePwd).performClick();
        // The tap must have started UpdatePwdActivity; its intent is reused to build that screen.
        Intent next = shadowOf(account).getNextStartedActivity();
        assertEquals(UpdatePwdActivity.class.getName(), next.getComponent().getClassName());
        update = Robolectric.buildActivity(UpdatePwdActivity.class, next).setup().get();
        change("secret6", "newpwd6", "newpwd6");
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertTrue(update.isFinishing());
        // After the change the old password is refused and the new one signs in.
        assertNull(TestSupport.signIn(PHONE, "secret6"));
        assertEquals(PHONE, TestSupport.signIn(PHONE, "newpwd6").getUsername());
    }

    @Test
    public void passwordRefusals() {
        update = Robolectric.buildActivity(UpdatePwdActivity.class).setup().get();
        change("secret6", "newpwd6", "newpwd7");
        assertEquals("两次密码不一样！", ShadowToast.getTextOfLatestToast());
        change("secret6", "abc", "abc");
        assertEquals("密码太短", ShadowToast.getTextOfLatestToast());
        change("wrong66", "newpwd6", "newpwd6");
        assertEquals("修改失败", ShadowToast.getTextOfLatestToast());
        assertFalse(update.isFinishing());
        assertEquals(PHONE, TestSupport.signIn(PHONE, "secret6").getUsername());
    }
}
