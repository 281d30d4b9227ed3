/*
 * Computes checkout totals for a cart grouped by store. Each store's goods sum is price times
 * count over its lines. Its postage is the single highest post price among those lines, not their
 * sum. Store totals then add up across the list. A separate helper deducts an amount from a
 * store's residual cash and saves it in the background.
 */
package com.shop.xh.utils;

import com.avos.avoscloud.AVObject;
import com.shop.xh.model.NewCartItem;
import com.shop.xh.model.ShopCartModel;

import java.util.ArrayList;

public class OrderUtils {

	/**
	 * 计算每个商铺的，首重最贵的商品的邮费
	 * 
	 * @param item
	 * @return
	 */
	public static Double getPostMoney(NewCartItem item) {
		Double postmoney = 0.0;
		ArrayList<ShopCartModel> cartModels = item.getCartModels();
		// Example: post prices 8, 12 and 5 give 12. An empty list gives 0.0.
		for (ShopCartModel model : cartModels) {
			if (postmoney < model.getPostPrice()) {
				postmoney = model.getPostPrice();
			}
		}
		return postmoney;
	}

	public static Double getPostMoney(ArrayList<ShopCartModel> cartModels) {
		Double postmoney = 0.0;
		for (ShopCartModel model : cartModels) {
			if (postmoney < model.getPostPrice()) {
				postmoney = model.getPostPrice();
			}
		}
		return postmoney;
	}

	public static Double getOrderMoney(NewCartItem item) {
		Double postmoney = 0.0;
		ArrayList<ShopCartModel> cartModels = item.getCartModels();
		for (ShopCartModel model : cartModels) {
			if (postmoney < model.getPostPrice()) {
				postmoney = model.getPostPrice();
			}
		}
		// Example: lines of 10×2 and 5×1 with post prices 6 and 8 give 25 + 8 = 33.
		return getSum(cartModels) + postmoney;
	}

	/**
	 * 计算总价格
	 * 
	 * @param list
	 * @return
	 */
	public static Double getTotle(ArrayList<NewCartItem> list) {
		double sumall = 0.0;
		for (NewCartItem item : list) {
			ArrayList<ShopCartModel> shopList = item.getCartModels();
			sumall = sumall + getSum(shopList);
			// The postage comes from getPostMoney, so each store contributes only its highest post
			// price.
			sumall = sumall + getPostMoney(item);
		}
		return sumall;
	}

	/**
	 * 获取每个商铺的总价格
	 * 
	 * @param shopList
	 * @return
	 */
	public static Double getSum(ArrayList<ShopCartModel> shopList) {
		Double sum = 0.0;
		for (ShopCartModel model : shopList) {
			// Example: a price of 9.5 and a count of 3 add 28.5.
			sum = sum + model.getCartPrice() * model.getCartcount();
		}
		return sum;
	}

	/**
	 * 商家余额减少
	 * @param storeObject
	 * @param form_money
	 */
	public static void reduceMoney(AVObject storeObject, Double form_money) {
		// The new balance passes through StringUtils.setDoublePricetoDouble before it is stored.
		// The save is not awaited, so the local object changes before the server copy does.
		storeObject.put("residualCash", StringUtils.setDoublePricetoDouble(storeObject.getDouble("residualCash") - form_money));
		storeObject.saveInBackground();
	}
}
