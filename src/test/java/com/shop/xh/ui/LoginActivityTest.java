/*
 * Signs in through LoginActivity by filling in the phone and password fields and tapping the last
 * child of the title bar, then letting the pending work run. setUp creates the seller and logs
 * out, so each test starts signed out. The tests check that a successful sign-in stores this
 * installation's id on the user and closes the screen, and that three bad inputs are refused with
 * their toasts.
 */
package com.shop.xh.ui;

import android.widget.EditText;

import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVUser;
import com.shop.xh.R;
import com.shop.xh.TestSupport;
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

/** Signing in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        TestSupport.seller("13800000002", "secret2");
        AVUser.logOut();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void signIn(String phone, String password) {
        ((EditText) login.findViewById(R.id.mshopLoginname)).setText(phone);
        ((EditText) login.findViewById(R.id.mshopLoginpwd)).setText(password);
        TitleRelativeLayout title = (TitleRelativeLayout) login.findViewById(R.id.titlelogin);
        // The sign-in button is the last child of the title layout.
        title.getChildAt(title.getChildCount() - 1).performClick();
        TestSupport.idle();
    }

    @Test
    public void rightPasswordSignsInWithThisInstallation() {
        signIn("13800000002", "secret2");
        assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());
        AVUser user = AVUser.getCurrentUser();
        assertEquals("13800000002", user.getUsername());
        // A successful sign-in saves this device's installation id on the user as
        // sellerInstallationId.
        assertEquals(AVInstallation.getCurrentInstallation().getObjectId(), user.getString("sellerInstallationId"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void refusals() {
        // A ten-digit number starting with 2 fails the phone-number check.
        signIn("2380000000", "secret2");
        assertEquals("手机号码不正确", ShadowToast.getTextOfLatestToast());
        signIn("13800000009", "secret2");
        assertEquals("用户名不存在！", ShadowToast.getTextOfLatestToast());
        signIn("13800000002", "wrong22");
        assertEquals("用户名和密码不匹配", ShadowToast.getTextOfLatestToast());
        // After all three refusals nobody is signed in and the screen stays open.
        assertNull(AVUser.getCurrentUser());
        assertFalse(login.isFinishing());
    }
}
