package com.shop.xh;

import android.os.Looper;
import android.util.Log;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Seeds the cloud stand-in through its own API and reads what the app leaves behind. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs every callback posted to the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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
}
