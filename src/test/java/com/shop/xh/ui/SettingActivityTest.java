/*
 * Checks the settings screen with a signed-in seller. Each menu entry starts its screen or a
 * mailto feedback intent, a missing mail app is reported by toast, and signing out needs a second
 * tap in a confirmation dialog. open taps an entry and returns the intent it recorded.
 */
package com.shop.xh.ui;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.shop.xh.R;
import com.shop.xh.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings menu and signing out. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private SettingActivity setting;

    @Before
    public void setUp() throws Exception {
        TestSupport.seller("13800000005", "secret5");
        setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private Intent open(int id) {
        setting.findViewById(id).performClick();
        // Consumes the recorded intent, so consecutive calls read only their own entry's launch.
        return shadowOf(setting).getNextStartedActivity();
    }

    @Test
    public void entriesOpenTheirScreensAndFeedbackMails() {
        Intent about = open(R.id.about);
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The about screen is built from the intent the menu sent, and its text must contain
        // 1.1.1.
        assertTrue(((TextView) aboutScreen.findViewById(R.id.aboutText)).getText().toString().contains("1.1.1"));
        assertEquals(ServerActivity.class.getName(), open(R.id.protocol).getComponent().getClassName());
        assertEquals(AccountActivity.class.getName(), open(R.id.account).getComponent().getClassName());
        Intent mail = open(R.id.feedback);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void feedbackWithoutMailAppSaysSo() {
        // With activity checking on, starting an intent that no registered activity handles fails,
        // as on a device without a mail app.
        shadowOf(setting.getApplication()).checkActivities(true);
        setting.findViewById(R.id.feedback).performClick();
        assertEquals("没有可用的邮件应用", ShadowToast.getTextOfLatestToast());
        assertFalse(setting.isFinishing());
    }

    @Test
    public void logoutAsksFirst() {
        setting.findViewById(R.id.logout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancelling closes the dialog and changes nothing: the user stays signed in and the
        // screen stays open.
        dialog.findViewById(R.id.selected_cancle_exit).performClick();
        assertFalse(dialog.isShowing());
        assertNotNull(AVUser.getCurrentUser());
        assertFalse(setting.isFinishing());
        setting.findViewById(R.id.logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.mdialog_exit).performClick();
        // Only the confirm button signs out and closes settings.
        assertNull(AVUser.getCurrentUser());
        assertTrue(setting.isFinishing());
    }
}
