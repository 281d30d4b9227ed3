/*
 * Builds cloud SDK class queries that serve a cached result of up to one day old before going to
 * the network, and reports whether a current user session exists.
 */
package com.shop.xh.utils;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;

import java.util.concurrent.TimeUnit;

public class AVOSUtils {

	// 请求是带上订到一天的缓存
	public static AVQuery<AVObject> getQuery(String className) {
		AVQuery<AVObject> query = AVQuery.getQuery(className);
		// Cached results are returned when present; the network is used only when no cache exists
		// or it is older than the age set next.
		query.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
		query.setMaxCacheAge(TimeUnit.DAYS.toMillis(1));
		return query;
	}

	public static boolean isUser() {
		AVUser user = AVUser.getCurrentUser();
		if (user != null) {
			return true;
		} else {
			return false;
		}
	}

}
