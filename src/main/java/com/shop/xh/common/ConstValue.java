/*
 * Holds image size limits and storage folder names, and builds the app root folder path.
 */
package com.shop.xh.common;

import android.os.Environment;

/**
 * 常量采集表，所有的常量都放在这儿
 *
 */
public class ConstValue {

	// 最大宽度和长度
	public static final int MAX_WIDTH = 600;
	public static final int MAX_HEIGHT = 800;


	public static final String ROOT_PATH = "/tedo/";
	public static final String CRASH_PATH = "crash/";
	public static final String REGISTER_PATH = "regist/";
	public static final String SHOP_PATH = "shop/";
	public static final String BRAND_PATH = "brand/";

	/**
	 * 获取根目录
	 */
	public static String getRoot() {
		// ROOT_PATH starts and ends with a slash, so a storage root of /sdcard gives
		// /sdcard/tedo/.
		return Environment.getExternalStorageDirectory().toString() + ConstValue.ROOT_PATH;
	}
}
