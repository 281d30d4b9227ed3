/*
 * Reads the display width in pixels from a Context's resources; PhotoDialog uses it to span the
 * screen.
 */
package com.shop.xh.common;

import android.content.Context;

/**
 * 公共方法
 */
public class CommonMethod {

    // 屏幕宽度（像素）
    public static int getWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
