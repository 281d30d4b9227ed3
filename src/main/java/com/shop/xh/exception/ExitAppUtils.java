/*
 * Process-wide singleton that keeps, in insertion order, the activities registered through
 * addActivity. delActivity drops one activity, and finish() calls finish on every remaining one
 * and then empties the list.
 */
package com.shop.xh.exception;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * 记录打开的 Activity，finish() 一并关闭
 */
public class ExitAppUtils {
    private static final ExitAppUtils instance = new ExitAppUtils();
    private List<Activity> mActivityList = new LinkedList<Activity>();

    private ExitAppUtils() {
    }

    public static ExitAppUtils getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        mActivityList.add(activity);
    }

    public void delActivity(Activity activity) {
        mActivityList.remove(activity);
    }

    public void finish() {
        for (Activity activity : mActivityList) {
            activity.finish();
        }
        mActivityList.clear();
    }
}
