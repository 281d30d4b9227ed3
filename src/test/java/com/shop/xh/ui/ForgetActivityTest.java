/*
 * Drives ForgetActivity through both steps of a password reset: first request an SMS code for a
 * phone number, then submit the code with the new password typed twice. setUp registers a seller
 * with an old password and logs out, so every test starts signed out. requestCode stops the
 * screen's countdown after each request, and TestSupport.smsCode reads the code issued for the
 * number, or null if none was sent.
 */
package com.shop.xh.ui;

import android.content.Intent;
import android.widget.EditText;

import com.avos.avoscloud.AVUser;
import com.shop.xh.R;
import com.shop.xh.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Resetting a forgotten password by SMS. */
@RunWith(RobolectricTestRunner.class)
public class ForgetActivityTest {

    private static final String PHONE = "13800000004";
    private ForgetActivity forget;

    @Before
    public void setUp() throws Exception {
        TestSupport.seller(PHONE, "oldpwd1");
        // Clears the current user, so the reset runs the same way it would for a user who is
        // signed out.
        AVUser.logOut();
        forget = Robolectric.buildActivity(ForgetActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) forget.findViewById(id)).setText(text);
    }

    private void requestCode(String phone) {
        type(R.id.username_edit01, phone);
        forget.findViewById(R.id.regit_token).performClick();
        TestSupport.idle();
        // Stops the countdown right after the request, so it does not keep running into later
        // steps.
        TestSupport.stopCountdown(forget);
    }

    private void submit(String code, String pwd, String confirm) {
        type(R.id.mCodeEdit, code);
        type(R.id.regit_pwd_01, pwd);
        type(R.id.regit_pwd_02, confirm);
        forget.findViewById(R.id.mBtn_step).performClick();
        TestSupport.idle();
    }

    @Test
    public void codeAndNewPasswordChangeItAndOpenTheHome() {
        requestCode(PHONE);
        String code = TestSupport.smsCode(PHONE);
        assertNotNull(code);
        submit(code, "newpwd1", "newpwd1");
        Intent next = shadowOf(forget).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(forget.isFinishing());
        // After the reset the old password no longer signs in and the new one does.
        assertNull(TestSupport.signIn(PHONE, "oldpwd1"));
        assertEquals(PHONE, TestSupport.signIn(PHONE, "newpwd1").getUsername());
    }

    @Test
    public void refusals() {
        // An unregistered number gets the not-registered toast, and no code is issued for it.
        requestCode("13800000009");
        assertEquals("您还没有注册过", ShadowToast.getTextOfLatestToast());
        assertNull(TestSupport.smsCode("13800000009"));
        requestCode(PHONE);
        String code = TestSupport.smsCode(PHONE);
        // A three-character password is rejected by the input check.
        submit(code, "abc", "abc");
        assertEquals("请检查输入！", ShadowToast.getTextOfLatestToast());
        // Clears the toasts, so the next assertion sees only the toast from the mismatched
        // passwords.
        ShadowToast.reset();
        submit(code, "newpwd1", "newpwd2");
        assertEquals("请检查输入！", ShadowToast.getTextOfLatestToast());
        // Picks a six-digit code that is certain to differ from the real one, so the server
        // rejects it.
        submit("000000".equals(code) ? "111111" : "000000", "newpwd1", "newpwd1");
        assertEquals("重置失败，请检查验证码后重试", ShadowToast.getTextOfLatestToast());
        // None of the refusals opens the home screen.
        assertNull(shadowOf(forget).getNextStartedActivity());
    }
}
