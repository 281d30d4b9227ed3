/*
 * Static helpers for four jobs. Phone and email text is validated with whole-string regex matches,
 * money is rounded half-up to two decimals through BigDecimal, a date is formatted to the minute
 * in the default locale, and card numbers are Base64-coded as UTF-8.
 */
package com.shop.xh.utils;

import android.util.Base64;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 字符串校验与格式化
 */
public class StringUtils {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    // 1 开头的 11 位手机号
    public static boolean isMobileNO(String mobiles) {
        // matches must cover the whole string, so eleven digits starting with 1 pass, and any
        // extra character such as a leading + or a trailing space fails; a null argument throws.
        return mobiles.matches("1\\d{10}");
    }

    public static boolean isEmail(String email) {
        return email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    // 保留两位小数的文字，不带货币符号，可用 Double.parseDouble 读回
    public static String setDoublePrice(double price) {
        return round(price).toPlainString();
    }

    public static double setDoublePricetoDouble(double price) {
        return round(price).doubleValue();
    }

    public static double formatDouble(double value) {
        return round(value).doubleValue();
    }

    // 商品格子里的价格，如 ￥12.50
    public static String formatMoney(Double money) {
        return "￥" + setDoublePrice(money);
    }

    private static BigDecimal round(double value) {
        // valueOf goes through Double.toString, so 2.675 rounds to 2.68. setScale always gives two
        // places, so 12.5 becomes 12.50.
        return BigDecimal.valueOf(value).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    // 评论时间
    public static String getTimeString(Date date) {
        // A fresh formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date);
    }

    // 身份证号、银行卡号以 Base64 形式存于服务器
    public static String encodeCardNum(String cardNum) {
        // NO_WRAP keeps the output on one line; decodeCardNum reverses it with the same flag and
        // charset.
        return Base64.encodeToString(cardNum.getBytes(UTF8), Base64.NO_WRAP);
    }

    public static String decodeCardNum(String encoded) {
        return new String(Base64.decode(encoded, Base64.NO_WRAP), UTF8);
    }
}
