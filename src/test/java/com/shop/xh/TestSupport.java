package com.shop.xh;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import kankan.wheel.widget.WheelView;

import static org.robolectric.Shadows.shadowOf;

/** Seeds the cloud stand-in through its own API and reads what the app leaves behind. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs every callback posted to the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Cancels a screen's SMS countdown timer, if it has one: it ticks in real time for a minute and
     * would post to the main looper while later tests start.
     */
    public static void stopCountdown(Activity screen) {
        try {
            Field field = screen.getClass().getDeclaredField("timer");
            field.setAccessible(true);
            Timer timer = (Timer) field.get(screen);
            if (timer != null) timer.cancel();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs up a seller (as RegisterActivity04 does) and leaves it signed in. */
    public static AVUser seller(String phone, String password) throws AVException {
        AVUser user = new AVUser();
        user.setUsername(phone);
        user.setPassword(password);
        user.setMobilePhoneNumber(phone);
        user.put("nickName", "张三");
        user.put("userType", 2);
        user.save();
        return user;
    }

    /** A store owned by the user. */
    public static AVObject store(AVUser owner, String name) throws AVException {
        AVObject store = new AVObject("ECStore");
        store.put("owner", owner);
        store.put("name", name);
        store.save();
        return store;
    }

    /** The code of the last SMS the stand-in wrote to the log for that phone. */
    public static String smsCode(String phone) {
        String code = null;
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(AVOSCloud.LOG_TAG);
        for (ShadowLog.LogItem item : items) {
            if (item.type == Log.INFO && item.msg.startsWith("SMS to " + phone + " ")) {
                code = item.msg.substring(item.msg.length() - 6);
            }
        }
        return code;
    }

    /** Signs in through the stand-in: the user, or null when it refuses the password. */
    public static AVUser signIn(String phone, String password) {
        final AVUser[] user = {null};
        AVUser.logInInBackground(phone, password, new LogInCallback<AVUser>() {
            @Override
            public void done(AVUser u, AVException e) {
                user[0] = u;
            }
        });
        idle();
        return user[0];
    }

    /** Runs the main looper until done holds, giving background work (AsyncTask) up to 10 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /**
     * Runs the main looper through 4 s of clock, one task every 10 ms: for screens with a
     * pull-to-refresh frame, whose scroll reposts itself at the same instant, so idle() never ends.
     */
    public static void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 400; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            if (!looper.isIdle()) looper.runOneTask();
        }
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps every view on the screen that shows exactly this text, as a user taps a labelled button. */
    public static void clickText(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            if (text.equals(((TextView) view).getText().toString())) view.performClick();
        }
    }

    /** Taps a row of a wheel in a dialog. */
    public static void pick(Dialog dialog, int wheel, int row) {
        ((WheelView) dialog.findViewById(wheel)).performItemClick(null, row, row);
    }
}
