/*
 * Notifies a buyer about three order events: shipment, an accepted return and an accepted refund.
 * Each event uses three channels: an ECMessage record saved to the cloud, a push sent by a raw
 * HTTP POST to the push REST endpoint once that save completes, and a template SMS to the owner's
 * phone requested alongside the save. Each notifier needs the order's owner and store loaded and
 * the owner's tedoInstallationId set. If any is missing, it re-queries the order with both
 * pointers included and calls itself with the result. APP_ID and APP_KEY are sent as headers on
 * every push POST.
 */
package com.shop.xh.utils;

import android.text.TextUtils;
import android.util.Log;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVPush;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.SendCallback;

import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class PushUtils {

	/**
	 * Sent in the application id header on each push POST; APP_KEY goes in the key header.
	 */
	public static String APP_ID = "YOUR_APP_ID";
	public static String APP_KEY = "YOUR_APP_KEY";
	public static String PUSH_URL = "https://leancloud.cn/1.1/push";
	public static int application = 0;
	
	/**
	 * Sends a fixed message through the SDK push API to the one installation whose objectId equals
	 * the current user's sellerInstallationId, so it expects a logged-in user. The result is
	 * ignored.
	 */
	public static void push(){
		AVPush push = new AVPush();
		push.setMessage("测试数据");
		push.setQuery(AVInstallation
                .getQuery().whereEqualTo("objectId", AVUser.getCurrentUser().getString("sellerInstallationId")));
		push.sendInBackground(new SendCallback() {
			
			@Override
			public void done(AVException e) {
			}
		});
	}
	
	/**
	 * 发货通知
	 * 
	 * @param orderObject
	 */
	public static void sendGoods(final AVObject orderObject){
		// A null order is dropped quietly, and no message, push or SMS is produced.
		if (orderObject == null) {
			return;
		}
		// Owner and store fill the message's receiver and store fields, and the owner's
		// installation id is the push target, so all three must be present before sending.
		if(orderObject.getAVObject("owner") != null 
				&& orderObject.getAVObject("store") != null && !TextUtils.isEmpty(orderObject.getAVObject("owner").getString("tedoInstallationId"))){
			final AVObject messageObject = new AVObject("ECMessage");
			// The application, type and subtype values are identical in all three notifiers; only
			// title and content tell the messages apart.
			messageObject.put("application", 0);
			messageObject.put("type", 3);
			messageObject.put("subtype", 4);
			messageObject.put("isRead", false);
			messageObject.put("title", "发货通知");
			// The tracking number comes from the order's postNumber and appears in both the
			// message content and the push alert.
			messageObject.put("content", "小逗主，快递叔叔正在马不停蹄向您奔来，快递单号为"+orderObject.getString("postNumber")+"小逗终于可以抱住主人的膝盖了，抱住~");
			messageObject.put("itemId", orderObject.getObjectId());
			messageObject.put("sender", AVUser.getCurrentUser());
			messageObject.put("receiver", orderObject.getAVObject("owner"));
			messageObject.put("store", orderObject.getAVObject("store"));
			// The push is posted from this callback, so it follows the save's completion. The
			// callback does not inspect e, so sending does not depend on the save's outcome.
			messageObject.saveInBackground(new SaveCallback() {
				
				@Override
				public void done(AVException e) {
					// A new thread keeps the blocking execute call off the thread that delivers
					// the callback, because Android refuses network I/O on the main thread.
					new Thread() {
						public void run() {
							HttpClient httpclient = new DefaultHttpClient();
							// Only the connect timeout is set here, at 10,000 ms.
							httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
							HttpPost httppost = new HttpPost(PUSH_URL);
							httppost.addHeader("X-AVOSCloud-Application-Id", APP_ID);
							httppost.addHeader("X-AVOSCloud-Application-Key", APP_KEY);
							httppost.addHeader("Content-Type", "application/json");
			
							// The body has the shape
							// {"data":{"alert":…,"title":…},"where":{"objectId":<installation
							// id>}}, so the push targets a single installation.
							JSONObject params = new JSONObject();
							try {
								JSONObject json = new JSONObject();
								json.put("alert", "小逗主，快递叔叔正在马不停蹄向您奔来，快递单号为" + orderObject.getString("postNumber") + "小逗终于可以抱住主人的膝盖了，抱住~");
								json.put("title", "发货通知");
								params.put("data", json);
								JSONObject where = new JSONObject();
								where.put("objectId", orderObject.getAVObject("owner").getString("tedoInstallationId"));
								params.put("where", where);
								// UTF-8 encoding keeps the Chinese alert text intact on the wire.
								StringEntity entity = new StringEntity(params.toString(), "utf-8");
								httppost.setEntity(entity);
								HttpResponse httpresponse = httpclient.execute(httppost);
								// Only a 200 response body is logged. Other statuses and
								// exceptions are not reported back to any caller.
								if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
									Log.e("push", EntityUtils.toString(httpresponse.getEntity()));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
			
						}
					}.start();
				}
			});
			
			// The SMS request goes out alongside the save and push, not after them. It uses the
			// Order_Shipping template with name and post_number, is sent to the owner's
			// mobilePhoneNumber, and its outcome is ignored.
			HashMap<String, Object> paramsMap = new HashMap<String, Object>();
			paramsMap.put("name", "demo开店助手");
			paramsMap.put("post_number", orderObject.getString("postNumber"));
			AVOSCloud.requestSMSCodeInBackgroud(orderObject.getAVObject("owner").getString("mobilePhoneNumber"), "Order_Shipping", paramsMap, new RequestMobileCodeCallback() {
				@Override
				public void done(AVException e) {
				}
			});
		} else {
			// 订单缺少关联数据时，重新查询并带上 store 和 owner
			AVQuery<AVObject>query = AVQuery.getQuery("ECOrder");
			// Matching on objectId targets this one order. The include calls load owner and store
			// as full objects rather than bare pointers, which the check needs.
			query.whereEqualTo("objectId", orderObject.getObjectId());
			query.include("store");
			query.include("owner");
			query.findInBackground(new FindCallback<AVObject>() {
				public void done(List<AVObject> avObjects,
						AVException e) {
					// Only a refetched order that now passes the check above goes round again.
					if (e == null && avObjects.get(0).getAVObject("owner") != null && avObjects.get(0).getAVObject("store") != null
							&& !TextUtils.isEmpty(avObjects.get(0).getAVObject("owner").getString("tedoInstallationId"))) {
						// The refetched order already passes the same check, so this second call
						// takes the send branch and does not query again.
						sendGoods(avObjects.get(0));					
					}
				};
			});
		}
	}
	
	/**
	 * 同意退货
	 * 
	 * @param orderObject
	 */
	public static void agreeReturn(final AVObject orderObject) {
		if (orderObject == null) {
			return;
		}
		if (orderObject.getAVObject("owner") != null
				&& orderObject.getAVObject("store") != null
				&& !TextUtils.isEmpty(orderObject.getAVObject("owner").getString("tedoInstallationId"))) {
			// Same three-channel flow as sendGoods, with fixed return-accepted text that carries
			// no order values. The SMS uses the Order_Return_Notification template with only the
			// name parameter.
			final AVObject messageObject = new AVObject("ECMessage");
			messageObject.put("application", 0);
			messageObject.put("type", 3);
			messageObject.put("subtype", 4);
			messageObject.put("isRead", false);
			messageObject.put("title", "退货通知");
			messageObject.put("content", "小逗主，卖家已经同意退货，您可以将小逗原路送回，不要忘记填写快递单号告知卖家哦~");
			messageObject.put("itemId", orderObject.getObjectId());
			messageObject.put("sender", AVUser.getCurrentUser());
			messageObject.put("receiver", orderObject.getAVObject("owner"));
			messageObject.put("store", orderObject.getAVObject("store"));
			messageObject.saveInBackground(new SaveCallback() {

				@Override
				public void done(AVException e) {
					// As in sendGoods, the POST runs on its own thread after the message save
					// reports back.
					new Thread() {
						public void run() {
							HttpClient httpclient = new DefaultHttpClient();
							httpclient.getParams().setParameter(
									CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
							HttpPost httppost = new HttpPost(
									PUSH_URL);
							httppost.addHeader("X-AVOSCloud-Application-Id",
									APP_ID);
							httppost.addHeader("X-AVOSCloud-Application-Key",
									APP_KEY);
							httppost.addHeader("Content-Type",
									"application/json");
							JSONObject params = new JSONObject();
							try {
								JSONObject json = new JSONObject();
								json.put(
										"alert",
										"小逗主，卖家已经同意退货，您可以将小逗原路送回，不要忘记填写快递单号告知卖家哦~");
								json.put("title", "退货通知");
								params.put("data", json);
								JSONObject where = new JSONObject();
								where.put("objectId", orderObject
										.getAVObject("owner")
										.getString("tedoInstallationId"));
								params.put("where", where);
								StringEntity entity = new StringEntity(params
										.toString(), "utf-8");
								httppost.setEntity(entity);
								HttpResponse httpresponse = httpclient
										.execute(httppost);
								if (httpresponse.getStatusLine()
										.getStatusCode() == HttpStatus.SC_OK) {
									Log.e("push", EntityUtils
											.toString(httpresponse.getEntity()));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}.start();
				}
			});

			HashMap<String, Object> paramsMap = new HashMap<String, Object>();
			paramsMap.put("name", "demo开店助手");
			AVOSCloud.requestSMSCodeInBackgroud(orderObject.getAVObject("owner")
					.getString("mobilePhoneNumber"), "Order_Return_Notification",
					paramsMap, new RequestMobileCodeCallback() {
						@Override
						public void done(AVException e) {
						}
					});
		} else {
			// A refetch that still lacks owner, store or installation id, or that fails, ends the
			// attempt with nothing sent.
			AVQuery<AVObject> query = AVQuery.getQuery("ECOrder");
			query.whereEqualTo("objectId", orderObject.getObjectId());
			query.include("store");
			query.include("owner");
			query.findInBackground(new FindCallback<AVObject>() {
				public void done(List<AVObject> avObjects,
						AVException e) {
					// Only a refetched order that now passes the check above goes round again.
					if (e == null && avObjects.get(0).getAVObject("owner") != null && avObjects.get(0).getAVObject("store") != null
							&& !TextUtils.isEmpty(avObjects.get(0).getAVObject("owner").getString("tedoInstallationId"))) {
						// The refetched order passes the check, so the recursion stops after this
						// one extra call.
						agreeReturn(avObjects.get(0));
					}
				};
			});
		}
	}
	
	/**
	 * 同意退款
	 * 
	 * @param orderObject
	 * @param price
	 */
	public static void returnMoney(final AVObject orderObject, final double price) {
		if (orderObject == null) {
			return;
		}
		if (orderObject.getAVObject("owner") != null
				&& orderObject.getAVObject("store") != null
				&& !TextUtils.isEmpty(orderObject.getAVObject("owner").getString("tedoInstallationId"))) {
			final AVObject messageObject = new AVObject("ECMessage");
			messageObject.put("application", 0);
			messageObject.put("type", 3);
			messageObject.put("subtype", 4);
			messageObject.put("isRead", false);
			// This is the same title agreeReturn uses, so a refund message cannot be told from a
			// return message by title alone.
			messageObject.put("title", "退货通知");
			// The price is concatenated as a Java double, so 12.5 shows as "12.5" and 10 shows as
			// "10.0".
			messageObject.put("content", "小逗主，卖家已经同意退款" + price + "元，款项将在一周内到达您的账户，请耐心等待");
			messageObject.put("itemId", orderObject.getObjectId());
			messageObject.put("sender", AVUser.getCurrentUser());
			messageObject.put("receiver", orderObject.getAVObject("owner"));
			messageObject.put("store", orderObject.getAVObject("store"));
			messageObject.saveInBackground(new SaveCallback() {

				@Override
				public void done(AVException e) {
					new Thread() {
						public void run() {
							HttpClient httpclient = new DefaultHttpClient();
							httpclient.getParams().setParameter(
									CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
							HttpPost httppost = new HttpPost(
									PUSH_URL);
							httppost.addHeader("X-AVOSCloud-Application-Id",
									APP_ID);
							httppost.addHeader("X-AVOSCloud-Application-Key",
									APP_KEY);
							httppost.addHeader("Content-Type",
									"application/json");
							JSONObject params = new JSONObject();
							try {
								JSONObject json = new JSONObject();
								json.put(
										"alert",
										"小逗主，卖家已经同意退款" + price + "元，款项将在一周内到达您的账户，请耐心等待");
								json.put("title", "退货通知");
								params.put("data", json);
								JSONObject where = new JSONObject();
								where.put("objectId", orderObject
										.getAVObject("owner")
										.getString("tedoInstallationId"));
								params.put("where", where);
								StringEntity entity = new StringEntity(params
										.toString(), "utf-8");
								httppost.setEntity(entity);
								HttpResponse httpresponse = httpclient
										.execute(httppost);
								if (httpresponse.getStatusLine()
										.getStatusCode() == HttpStatus.SC_OK) {
									Log.e("push", EntityUtils
											.toString(httpresponse.getEntity()));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}.start();
				}
			});

			HashMap<String, Object> paramsMap = new HashMap<String, Object>();
			paramsMap.put("name", "demo开店助手");
			// order_price is passed as the raw double; the template receives name, order_price and
			// contact_phone.
			paramsMap.put("order_price", price);
			paramsMap.put("contact_phone", "55501234-0000");
			AVOSCloud.requestSMSCodeInBackgroud(orderObject.getAVObject("owner")
					.getString("mobilePhoneNumber"), "Order_Return_Money",
					paramsMap, new RequestMobileCodeCallback() {
						@Override
						public void done(AVException e) {
						}
					});
		} else {
			AVQuery<AVObject> query = AVQuery.getQuery("ECOrder");
			query.whereEqualTo("objectId", orderObject.getObjectId());
			query.include("store");
			query.include("owner");
			query.findInBackground(new FindCallback<AVObject>() {
				public void done(List<AVObject> avObjects,
						AVException e) {
					// Only a refetched order that now passes the check above goes round again.
					if (e == null && avObjects.get(0).getAVObject("owner") != null && avObjects.get(0).getAVObject("store") != null
							&& !TextUtils.isEmpty(avObjects.get(0).getAVObject("owner").getString("tedoInstallationId"))) {
						// The price is carried into the retry so the refund amount survives the
						// refetch.
						returnMoney(avObjects.get(0), price);
					}
				};
			});
		}
	}
}
