/*
 * Walks a new seller through the four signup screens and checks what each screen passes to the
 * next and what ends up stored. Robolectric records started activities instead of launching them,
 * so each step reads the intent the previous screen started and builds the next screen from it by
 * hand. next taps the title bar's action, and started checks the class of the recorded intent.
 * Identity card photos come from small PNG files written to disk and handed back as picker or
 * camera results. The other tests cover the refusals of the first, second and fourth screens.
 */
package com.shop.xh.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.CheckBox;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.shop.xh.R;
import com.shop.xh.TestSupport;
import com.shop.xh.common.ConstValue;
import com.shop.xh.utils.StringUtils;
import com.shop.xh.utils.TitleRelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static com.shop.xh.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing up through RegisterActivity01 to 04. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * Kept apart from the number registered in the refusal test, so signup here never meets an
     * existing user.
     */
    private static final String PHONE = "13800000003";

    // The text action at the right of the screen's title bar (下一步 / 完成).
    private static void next(Activity screen) {
        TitleRelativeLayout title = (TitleRelativeLayout) screen.findViewById(R.id.titleregister);
        // The action is the title bar's last child; the helper relies on nothing being added after
        // it.
        title.getChildAt(title.getChildCount() - 1).performClick();
        TestSupport.idle();
    }

    private static Intent started(Activity screen, Class<?> expected) {
        // Consumes the recorded intent, so each started call checks a different launch.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    // Taps a card side, picks 从相册选择, and gives back a small picture as the gallery would.
    private static void pickCard(RegisterActivity03 screen, int side, String name) throws Exception {
        screen.findViewById(side).performClick();
        // The side tap opens a dialog whose photo option starts the content picker. The picker's
        // result is then delivered straight to the screen, with the file's Uri as its data.
        ShadowDialog.getLatestDialog().findViewById(R.id.mTextPhoto).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), name));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    private static File picture(File file) throws Exception {
        file.getParentFile().mkdirs();
        // A 40 by 30 solid red bitmap gives the upload real image bytes. PNG is lossless, so the
        // quality of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    @Test
    public void signUpThroughTheFourScreens() throws Exception {
        RegisterActivity01 r1 = Robolectric.buildActivity(RegisterActivity01.class).setup().get();
        type(r1, R.id.mshopRegisterPhone, PHONE);
        next(r1);
        Intent to2 = started(r1, RegisterActivity02.class);
        assertEquals(PHONE, to2.getStringExtra("phone"));

        RegisterActivity02 r2 = Robolectric.buildActivity(RegisterActivity02.class, to2).setup().get();
        r2.findViewById(R.id.getToken).performClick();
        TestSupport.idle();
        TestSupport.stopCountdown(r2);
        // The code typed is the one recorded for this phone by the token request.
        type(r2, R.id.mcode, TestSupport.smsCode(PHONE));
        next(r2);
        Intent to3 = started(r2, RegisterActivity03.class);

        RegisterActivity03 r3 = Robolectric.buildActivity(RegisterActivity03.class, to3).setup().get();
        pickCard(r3, R.id.cardLeft, "front.png");
        pickCard(r3, R.id.cardRight, "back.png");
        type(r3, R.id.mEditName, "李四");
        type(r3, R.id.cardNum, "11010519491231002X");
        next(r3);
        // The third screen uploads both card images before it starts the fourth, so the test waits
        // until a launch is recorded instead of checking at once.
        TestSupport.waitFor(() -> shadowOf(r3).peekNextStartedActivity() != null);
        Intent to4 = started(r3, RegisterActivity04.class);
        // There is one stored file per card side, and their ids must reach the fourth screen in
        // the order front, back.
        List<AVObject> files = new AVQuery<>("_File").find();
        assertEquals(2, files.size());
        ArrayList<String> ids = to4.getStringArrayListExtra("strList");
        assertEquals(files.get(0).getObjectId(), ids.get(0));
        assertEquals(files.get(1).getObjectId(), ids.get(1));
        assertEquals("李四", to4.getStringExtra("nickName"));
        // The number travels encoded, and the seller record below stores that same encoded form.
        assertEquals(StringUtils.encodeCardNum("11010519491231002X"), to4.getStringExtra("cardNum"));
        assertEquals(PHONE, to4.getStringExtra("phone"));

        RegisterActivity04 r4 = Robolectric.buildActivity(RegisterActivity04.class, to4).setup().get();
        type(r4, R.id.mpwdmima, "secret3");
        type(r4, R.id.mpwdqueren, "secret3");
        next(r4);
        assertEquals("注册成功！", ShadowToast.getTextOfLatestToast());
        started(r4, MainActivity.class);
        // Finishing the signup must close all four screens, not only the last.
        assertTrue(r1.isFinishing() && r2.isFinishing() && r3.isFinishing() && r4.isFinishing());
        AVUser seller = AVUser.getQuery().whereEqualTo("username", PHONE).find().get(0);
        assertEquals(seller.getObjectId(), AVUser.getCurrentUser().getObjectId());
        assertEquals(PHONE, seller.getString("mobilePhoneNumber"));
        assertEquals("李四", seller.getString("nickName"));
        // Sellers are stored with user type 2.
        assertEquals(2, seller.getInt("userType"));
        assertEquals(to4.getStringExtra("cardNum"), seller.getString("identityCardNumber"));
        List<?> images = seller.getList("identityCardImages");
        assertEquals(ids.get(0), ((AVFile) images.get(0)).getObjectId());
        assertEquals(ids.get(1), ((AVFile) images.get(1)).getObjectId());
        // Links the seller to this device's installation.
        assertEquals(AVInstallation.getCurrentInstallation().getObjectId(), seller.getString("sellerInstallationId"));
        // A fresh sign-in with the chosen password proves the account was created with it, not
        // just left signed in.
        assertEquals(PHONE, TestSupport.signIn(PHONE, "secret3").getUsername());
    }

    @Test
    public void cameraShotsFillTheCards() throws Exception {
        RegisterActivity03 r3 = Robolectric.buildActivity(RegisterActivity03.class,
                new Intent().putExtra("phone", PHONE)).setup().get();
        // The camera writes its shot to EXTRA_OUTPUT and gives back no data. The host cannot start it
        // (no media provider), so its results (101 left, 103 right) are handed back directly.
        picture(new File(ConstValue.getRoot() + "regist/left.jpg"));
        picture(new File(ConstValue.getRoot() + "regist/right.jpg"));
        // With null data, the screen must read the shots from the two files written above, and
        // both must be uploaded.
        r3.onActivityResult(101, Activity.RESULT_OK, null);
        r3.onActivityResult(103, Activity.RESULT_OK, null);
        type(r3, R.id.mEditName, "李四");
        type(r3, R.id.cardNum, "11010519491231002X");
        next(r3);
        TestSupport.waitFor(() -> shadowOf(r3).peekNextStartedActivity() != null);
        assertEquals(2, started(r3, RegisterActivity04.class).getStringArrayListExtra("strList").size());
    }

    @Test
    public void firstScreenRefusalsAndAgreement() throws Exception {
        // Registers 13800000013 and then logs out, so that number is taken while no user is signed
        // in.
        TestSupport.seller("13800000013", "secret3");
        AVUser.logOut();
        RegisterActivity01 r1 = Robolectric.buildActivity(RegisterActivity01.class).setup().get();
        ((CheckBox) r1.findViewById(R.id.mRegisteragree)).setChecked(false);
        type(r1, R.id.mshopRegisterPhone, PHONE);
        next(r1);
        assertEquals("您还未同意协议！", ShadowToast.getTextOfLatestToast());
        ((CheckBox) r1.findViewById(R.id.mRegisteragree)).setChecked(true);
        // Ten digits, one short of a mobile number.
        type(r1, R.id.mshopRegisterPhone, "1380000000");
        next(r1);
        assertEquals("请输入正确的手机号！", ShadowToast.getTextOfLatestToast());
        type(r1, R.id.mshopRegisterPhone, "13800000013");
        next(r1);
        assertEquals("该号码已经被注册", ShadowToast.getTextOfLatestToast());
        r1.findViewById(R.id.payServer).performClick();
        started(r1, ServerActivity.class);
        // Null here proves the refusals started nothing, because the service terms screen was the
        // only launch recorded.
        assertNull(shadowOf(r1).getNextStartedActivity());
    }

    @Test
    public void wrongCodeAndPasswordRefusals() {
        RegisterActivity02 r2 = Robolectric.buildActivity(RegisterActivity02.class,
                new Intent().putExtra("phone", PHONE)).setup().get();
        r2.findViewById(R.id.getToken).performClick();
        TestSupport.idle();
        TestSupport.stopCountdown(r2);
        assertNotNull(TestSupport.smsCode(PHONE));
        // Picks a code sure to differ from the real one: 111111 if the real code is 000000, and
        // 000000 otherwise.
        type(r2, R.id.mcode, "000000".equals(TestSupport.smsCode(PHONE)) ? "111111" : "000000");
        next(r2);
        assertEquals("验证失败！", ShadowToast.getTextOfLatestToast());
        assertFalse(r2.isFinishing());

        // The fourth screen is built directly from hand-made extras, since only its password
        // checks are under test here.
        Intent to4 = new Intent().putExtra("phone", PHONE).putExtra("nickName", "李四")
                .putExtra("cardNum", "eA==").putStringArrayListExtra("strList", new ArrayList<String>());
        RegisterActivity04 r4 = Robolectric.buildActivity(RegisterActivity04.class, to4).setup().get();
        type(r4, R.id.mpwdmima, "secret3");
        type(r4, R.id.mpwdqueren, "secret4");
        next(r4);
        // A mismatch is reported first. Equal three-letter passwords then fail the minimum of six.
        assertEquals("密码不一致！", ShadowToast.getTextOfLatestToast());
        type(r4, R.id.mpwdmima, "abc");
        type(r4, R.id.mpwdqueren, "abc");
        next(r4);
        assertEquals("密码不能少于6位！", ShadowToast.getTextOfLatestToast());
        // No refusal may sign anyone in.
        assertNull(AVUser.getCurrentUser());
    }
}
