// Stand-in for the cloud SDK and service: the app's data lives in memory in this process.
// The store maps class name -> objectId -> fields; pointers to objects and files are kept as
// AVObject.Pointer. SMS codes and pushes are written to android.util.Log under LOG_TAG.
package com.avos.avoscloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class AVOSCloud {
    public static final String LOG_TAG = "AVOSCloud";

    // One lock guards the store, the codes and the current user and installation.
    static final Object LOCK = new Object();
    static final Map<String, Map<String, Map<String, Object>>> STORE = new HashMap<>();
    // phone -> the last code sent to it: by requestSMSCodeInBackgroud, and for a password reset
    static final Map<String, String> SMS_CODES = new HashMap<>();
    static final Map<String, String> RESET_CODES = new HashMap<>();
    private static final Random RANDOM = new Random();

    // Each app start begins with an empty store and nobody logged in.
    public static void initialize(Context context, String appId, String appKey) {
        synchronized (LOCK) {
            STORE.clear();
            SMS_CODES.clear();
            RESET_CODES.clear();
            AVUser.current = null;
            AVInstallation.current = null;
        }
    }

    public static void requestSMSCodeInBackgroud(String phone, String template, Map<String, Object> env,
            RequestMobileCodeCallback callback) {
        background(() -> SMS_CODES.put(phone, sms(phone, template, env)), (r, e) -> callback.done(e));
    }

    // Only the last code sent to the phone is accepted.
    public static void verifySMSCodeInBackground(String code, String phone, AVMobilePhoneVerifyCallback callback) {
        background(() -> {
            if (code == null || !code.equals(SMS_CODES.get(phone))) throw new AVException(603, "Invalid SMS code.");
            return null;
        }, (r, e) -> callback.done(e));
    }

    // "Sends" an SMS with a fresh six-digit code: the log line is where it can be read.
    static String sms(String phone, String template, Map<String, Object> env) {
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        Log.i(LOG_TAG, "SMS to " + phone + " template " + template + " env " + env + " code " + code);
        return code;
    }

    static Map<String, Map<String, Object>> table(String className) {
        Map<String, Map<String, Object>> table = STORE.get(className);
        if (table == null) STORE.put(className, table = new LinkedHashMap<>());
        return table;
    }

    static Map<String, Object> record(String className, String objectId) throws AVException {
        Map<String, Object> record = table(className).get(objectId);
        if (record == null) throw new AVException(101, "Object is not found.");
        return record;
    }

    // A new stored record with its objectId and createdAt.
    static Map<String, Object> create(String className) {
        Map<String, Object> record = new HashMap<>();
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        record.put("objectId", id);
        record.put("createdAt", new Date());
        table(className).put(id, record);
        return record;
    }

    interface Call<T> {
        T run() throws AVException;
    }

    interface Done<T> {
        void done(T result, AVException e);
    }

    // The *InBackground calls: the work is done at once under the lock, the callback runs on the
    // main looper.
    static <T> void background(Call<T> call, Done<T> done) {
        T result = null;
        AVException error = null;
        try {
            synchronized (LOCK) {
                result = call.run();
            }
        } catch (AVException e) {
            error = e;
        }
        final T r = result;
        final AVException e = error;
        new Handler(Looper.getMainLooper()).post(() -> done.done(r, e));
    }
}
