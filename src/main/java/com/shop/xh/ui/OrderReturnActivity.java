/*
 * Shows one order that is in a return flow and lets the store side move it to the next step.
 * onCreate binds the views and reads the "orderId" extra. loadData then finds the ECOrder with its
 * linked records, and a background task loads the matching ECOrderReturn record and fetches every
 * commodity into ShopCartModel rows. When that task succeeds, updateButton picks the action from
 * the order's status, and the views are filled from the shared orderObject, returnObject,
 * orderModel and shopModels fields. A tap saves new status values on both records off the main
 * thread, then sends a push, sets result 400 and closes the screen.
 */
package com.shop.xh.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.shop.xh.R;
import com.shop.xh.model.NewCartItem;
import com.shop.xh.model.ShopCartModel;
import com.shop.xh.utils.MainUtils;
import com.shop.xh.utils.OrderUtils;
import com.shop.xh.utils.PushUtils;
import com.shop.xh.utils.TitleRelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class OrderReturnActivity extends BaseActivity {
	private TitleRelativeLayout titleBar;
	private Button agreeReturn;
	private TextView mReasonRrturnGoods;
	private TextView mExpressID;
	private TextView mExpressCompany;
	private LinearLayout mGoodsMessage;// 所有商品的父类容器，里面有图片，标题，和数量
	private TextView mAddressReceiving;
	private TextView mPhoneReceiving;
	private TextView mNameReceiving;
	private TextView mPostage;// 邮费
	private TextView mOrderMoney;// 商品总价
	private TextView mOrderID;// 订单号
	private LinearLayout llPost;// 物流信息
	private RelativeLayout progressBar;
	/**
	 * Copied from the order's status field during the load. updateButton reads it to choose the
	 * handling for 3, 4, 5, or 6 to 8; any other value leaves the button as the layout defines it.
	 */
	private int status;
	/**
	 * Both are set by the background load and used by the button tasks and the view fill. The
	 * return record is the first ECOrderReturn whose order pointer is this order.
	 */
	private AVObject orderObject, returnObject;
	private OrderModel orderModel;
	private String orderId;
	ArrayList<ShopCartModel> shopModels;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deal_order);
		agreeReturn = ((Button) findViewById(R.id.agreeReturn));
		mReasonRrturnGoods = ((TextView) findViewById(R.id.mReasonRrturnGoods));
		mExpressID = ((TextView) findViewById(R.id.mExpressID));
		mExpressCompany = ((TextView) findViewById(R.id.mExpressCompany));
		mGoodsMessage = ((LinearLayout) findViewById(R.id.mGoodsMessage));
		mOrderID = ((TextView) findViewById(R.id.mOrderID));
		mAddressReceiving = ((TextView) findViewById(R.id.mAddressReceiving));
		mPhoneReceiving = ((TextView) findViewById(R.id.mPhoneReceiving));
		mNameReceiving = ((TextView) findViewById(R.id.mNameReceiving));
		mPostage = ((TextView) findViewById(R.id.mPostage));
		mOrderMoney = ((TextView) findViewById(R.id.mOrderMoney));
		titleBar = (TitleRelativeLayout) findViewById(R.id.titleBar);
		llPost = (LinearLayout) findViewById(R.id.llPost);
		progressBar = (RelativeLayout) findViewById(R.id.progressBar);
		// The starting Intent must carry extras that include "orderId", because getExtras()
		// returns null when there are none and this line then throws.
		orderId = getIntent().getExtras().getString("orderId");
		titleBar.setImageOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back arrow reports result 400 only after a save succeeded on this screen;
				// otherwise the caller gets the default result.
				if (isReflash) {
					Intent intent = new Intent();
					setResult(400, intent);
				}
				finish();
			}
		});
		loadData();
	}

	/**
	 * Set true only after a successful save, so that the back arrow can tell the caller the order
	 * changed.
	 */
	private boolean isReflash = false;

	/**
	 * Must run after loadData's background task has set status, orderObject and returnObject,
	 * which is why only that task's onPostExecute calls it. Status 3 offers the agree-to-return
	 * action (order 3→4, returnStatus 1). Status 5 shows llPost and offers the refund (order 5→6,
	 * returnStatus 3). Status 4 hides the button and llPost, and 6 to 8 hide only the button.
	 */
	private void updateButton() {
		if (status == 3) {
			agreeReturn.setText("同意退货");
			llPost.setVisibility(View.GONE);
			agreeReturn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// One tap at a time: the button comes back only if a save fails
					agreeReturn.setEnabled(false);
					new AsyncTask<Void, Void, Exception>() {

						@Override
						protected Exception doInBackground(Void... params) {
							// save() blocks on the network, hence the background task. The first
							// AVException stops the remaining steps and is returned to
							// onPostExecute instead of being thrown.
							Exception e = null;
							try {
								// The order is saved first, then the return record; an exception
								// from either save reaches onPostExecute and shows the retry
								// toast.
								orderObject.put("status", 4);
								orderObject.save();
								returnObject.put("returnStatus", 1);
								returnObject.save();
							} catch (AVException e1) {
								e = e1;
							}
							return e;
						}

						protected void onPostExecute(Exception result) {
							super.onPostExecute(result);
							// Push, toast and closing happen only when every save succeeded. On
							// failure the user is told and the screen stays open to try again.
							if (result == null) {
								isReflash = true;
								PushUtils.agreeReturn(orderObject);
								MainUtils.showToast(getApplication(), "成功");
								Intent intent = new Intent();
								setResult(400, intent);
								finish();
							} else {
								agreeReturn.setEnabled(true);
								MainUtils.showToast(getApplication(), "请重试……");
							}
						};

					}.execute();
				}
			});

		} else if (status == 4) {
			agreeReturn.setVisibility(View.GONE);
			llPost.setVisibility(View.GONE);
		} else if (status == 5) {
			// Only status 5 makes llPost visible. Statuses 3 and 4 hide it, and 6 to 8 leave it as
			// the layout sets it.
			llPost.setVisibility(View.VISIBLE);
			agreeReturn.setText("同意退款");
			agreeReturn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// One tap at a time: a second refund would take the money from the store twice
					agreeReturn.setEnabled(false);
					new AsyncTask<Void, Void, Exception>() {

						@Override
						protected Exception doInBackground(Void... params) {
							Exception e = null;
							try {
								orderObject.put("status", 6);
								orderObject.save();
								returnObject.put("returnStatus", 3);
								returnObject.save();
								// 退款成功减去门店钱
								if (orderObject
										.getAVObject("store") != null) {
									AVObject store = orderObject
											.getAVObject("store");
									double total = orderObject.getDouble("realPayMoney");
									OrderUtils.reduceMoney(store, total);
								}
							} catch (AVException e1) {
								e = e1;
							}
							return e;
						}

						protected void onPostExecute(Exception result) {
							super.onPostExecute(result);
							if (result == null) {
								isReflash = true;
								// The push carries the return record's returnTotal, a different
								// field from the realPayMoney used for the store deduction above.
								double price = returnObject
										.getDouble("returnTotal");
								PushUtils.returnMoney(orderObject, price);
								MainUtils.showToast(getApplication(), "成功");
								Intent intent = new Intent();
								setResult(400, intent);
								finish();
							} else {
								agreeReturn.setEnabled(true);
								MainUtils.showToast(getApplication(), "请重试……");
							}
						};

					}.execute();
				}
			});
		} else if (status == 6 || status == 7 || status == 8) {
			agreeReturn.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs the order query asynchronously; include() brings the linked records back with it so
	 * their fields can be read without extra fetches. If the query fails or finds nothing, the
	 * callback does nothing: the progress bar stays and no message appears.
	 */
	private void loadData() {
		AVQuery<AVObject> orderAVQuery = AVQuery.getQuery("ECOrder");
		orderAVQuery.include("postInfo");
		orderAVQuery.include("postCompany");
		orderAVQuery.include("commodities");
		orderAVQuery.include("store");
		orderAVQuery.include("owner");
		orderAVQuery.whereEqualTo("objectId", orderId);
		orderAVQuery.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(final List<AVObject> list, AVException e) {
				if (e == null && list != null && list.size() > 0) {
					new AsyncTask<Void, Void, Exception>() {

						@Override
						protected Exception doInBackground(Void... params) {
							Exception exception = null;
							try {
								// Fields written here are read in onPostExecute and updateButton,
								// which AsyncTask runs on the main thread after this method
								// returns.
								orderObject = list.get(0);
								status = orderObject
										.getInt("status");
								AVQuery<AVObject> query = AVQuery
										.getQuery("ECOrderReturn");
								query.include("returnPostCom");
								query.whereEqualTo("order",
										orderObject);
								// find() blocks. If no return record matches, get(0) throws
								// IndexOutOfBoundsException, which the catch below turns into the
								// retry toast.
								returnObject = query.find().get(0);
								orderModel = new OrderModel();
								List<AVObject> shopObjects = orderObject
										.getList("commodities");
								orderModel.setOrderStatus(orderObject
										.getInt("status"));
								orderModel.setOrderNum(orderObject
										.getString("orderNum"));
								// Stored as text, so a total of 128.0 becomes "128.0" and is later
								// shown after "￥".
								orderModel.setTotal(orderObject
										.getDouble("total") + "");
								if (orderObject
										.getAVObject("postInfo") != null) {
									orderModel
											.setAddressName(orderObject
													.getAVObject(
															"postInfo")
													.getString(
															"postContact"));
									orderModel
											.setAddressPhone(orderObject
													.getAVObject(
															"postInfo")
													.getString(
															"postMobile"));
									String pro = orderObject
											.getAVObject("postInfo")
											.getString(
													"postProvince");
									String city = orderObject
											.getAVObject(
													"postInfo")
											.getString(
													"postCity");
									String qu = orderObject
											.getAVObject("postInfo")
											.getString("postZone");
									String detail = orderObject
											.getAVObject("postInfo")
											.getString(
													"postAddr");
									// The parts are joined with no separator: province "A", city
									// "B", zone "C" and street "D" give "ABCD". Without postInfo,
									// the three address fields stay null.
									orderModel.setAddressAddr(pro + city + qu
											+ detail);
								}

								orderModel.setOrderId(orderObject.getObjectId());
								if (orderObject
										.getAVObject("postCompany") != null) {
									orderModel.setCompanyObject(orderObject
											.getAVObject("postCompany"));
									orderModel
											.setCompanyName(orderObject
													.getAVObject(
															"postCompany")
													.getString(
															"companyName"));
									orderModel
											.setCompanyTag(orderObject
													.getAVObject(
															"postCompany")
													.getString(
															"companyTag"));
									// The tracking number is read from the order itself, and only
									// when a postCompany is linked.
									orderModel
											.setPostNumber(orderObject
													.getString("postNumber"));
								}
								orderModel.setOrderObject(orderObject);
								shopModels = new ArrayList<ShopCartModel>();
								// Each commodity is fetched along with its goods and store
								// records, three blocking calls per row, so a three-item order
								// makes nine round trips before the screen fills.
								for (AVObject shopObj : shopObjects) {
									ShopCartModel sModel = new ShopCartModel();
									shopObj.fetch();
									AVObject goodsObject = shopObj
											.getAVObject("goods");
									goodsObject.fetch();
									AVObject storeObg = shopObj
											.getAVObject("store");
									storeObg.fetch();
									// The banner URL is set only when the goods record has that
									// file; otherwise the model keeps its default banner.
									if (goodsObject
											.getAVFile("goodsBanner") != null)
										sModel.setCartBanner(goodsObject
												.getAVFile("goodsBanner")
												.getUrl());
									sModel.setObjectId(shopObj.getObjectId());
									sModel.setCartName(goodsObject
											.getString("name"));
									sModel.setCartPrice(shopObj
											.getDouble("price"));
									sModel.setCartsellPrice(goodsObject
											.getNumber("sellPrice"));
									sModel.setCartId(goodsObject.getObjectId());
									sModel.setCartcount(shopObj
											.getInt("goodNum"));
									sModel.setStoreId(storeObg.getObjectId());
									sModel.setCartCate(shopObj
											.getString("cateInfo"));
									sModel.setPostPrice(shopObj
											.getDouble("postMoney"));
									sModel.setCartshopName(storeObg
											.getString("name"));
									shopModels.add(sModel);
								}
							} catch (Exception e1) {
								exception = e1;
							}
							return exception;
						}

						protected void onPostExecute(Exception result) {
							super.onPostExecute(result);
							// Views are filled only when the whole background load succeeded. On
							// failure the progress bar stays visible and the user is told.
							if (result == null) {
								progressBar.setVisibility(View.GONE);
								updateButton();
								// Each model adds one inflated row, holding its image, name and
								// count, under mGoodsMessage.
								for (ShopCartModel model : shopModels) {
									View view = LayoutInflater.from(
											getApplication()).inflate(
											R.layout.item_order_content, null);
									ImageView imageView = (ImageView) view
											.findViewById(R.id.imageView);
									TextView goodsName = (TextView) view
											.findViewById(R.id.goodsName);
									TextView goodsNum = (TextView) view
											.findViewById(R.id.goodsNum);
									goodsName.setText(model.getCartName());
									goodsNum.setText("共 " + model.getCartcount()
											+ " 件商品");
									MainUtils.showImage(imageView,
											model.getCartBanner(), true);
									mGoodsMessage.addView(view);
								}
								// Postage is computed by OrderUtils from the per-item postMoney
								// values, while the money line shows the order's own total field.
								mPostage.setText("￥"
										+ OrderUtils.getPostMoney(shopModels));
								mOrderMoney.setText("￥"
										+ orderModel.getTotal());
								mNameReceiving
										.setText(orderModel.getAddressName());
								mPhoneReceiving.setText(orderModel
										.getAddressPhone());
								mAddressReceiving.setText(orderModel
										.getAddressAddr());
								mOrderID.setText(orderModel.getOrderNum());
								// The return carrier, tracking number and reason replace the
								// layout's text only when present; missing or empty values keep
								// whatever the layout shows.
								if (returnObject
										.getAVObject("returnPostCom") != null) {
									mExpressCompany
											.setText(returnObject
													.getAVObject(
															"returnPostCom")
													.getString(
															"companyName"));
								}
								if (!TextUtils.isEmpty(returnObject
										.getString("returnPostNumber"))) {
									mExpressID
											.setText(returnObject
													.getString("returnPostNumber"));
								}
								if (!TextUtils.isEmpty(returnObject
										.getString("returnContent"))) {
									mReasonRrturnGoods
											.setText(returnObject
													.getString("returnContent"));
								}
							} else {
								MainUtils.showToast(getApplication(), "请重试……");
							}
						}

					}.execute();
				}
			}
		});
	}

	/**
	 * Plain holder filled once in the background load and read in onPostExecute; it adds no
	 * behaviour beyond the lazily created list below.
	 */
	private class OrderModel {
		private String status;
		private int footer;
		private String total;
		private String orderId;// 当前订单的objectId
		private ArrayList<NewCartItem> cartModels;
		private int orderStatus;

		private String companyName;
		private String companyTag;

		private AVObject companyObject;
		private String postNumber;
		private String orderNum;
		private AVObject orderObject;
		private String addressName;
		private String addressPhone;
		private String addressAddr;

		public String getAddressName() {
			return addressName;
		}

		public void setAddressName(String addressName) {
			this.addressName = addressName;
		}

		public String getAddressPhone() {
			return addressPhone;
		}

		public void setAddressPhone(String addressPhone) {
			this.addressPhone = addressPhone;
		}

		public String getAddressAddr() {
			return addressAddr;
		}

		public void setAddressAddr(String addressAddr) {
			this.addressAddr = addressAddr;
		}

		public String getTotal() {
			return total;
		}

		public void setTotal(String total) {
			this.total = total;
		}

		public int getOrderStatus() {
			return orderStatus;
		}

		public void setOrderStatus(int orderStatus) {
			this.orderStatus = orderStatus;
		}

		public String getCompanyName() {
			return companyName;
		}

		public void setCompanyName(String companyName) {
			this.companyName = companyName;
		}

		public String getCompanyTag() {
			return companyTag;
		}

		public void setCompanyTag(String companyTag) {
			this.companyTag = companyTag;
		}

		public AVObject getCompanyObject() {
			return companyObject;
		}

		public void setCompanyObject(AVObject companyObject) {
			this.companyObject = companyObject;
		}

		public String getPostNumber() {
			return postNumber;
		}

		public void setPostNumber(String postNumber) {
			this.postNumber = postNumber;
		}

		public String getOrderNum() {
			return orderNum;
		}

		public void setOrderNum(String orderNum) {
			this.orderNum = orderNum;
		}

		public AVObject getOrderObject() {
			return orderObject;
		}

		public void setOrderObject(AVObject orderObject) {
			this.orderObject = orderObject;
		}

		public String getOrderId() {
			return orderId;
		}

		public void setOrderId(String orderId) {
			this.orderId = orderId;
		}

		public int getFooter() {
			return footer;
		}

		public void setFooter(int footer) {
			this.footer = footer;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public ArrayList<NewCartItem> getCartModels() {
			return cartModels;
		}

		public void setCartModels(ArrayList<NewCartItem> cartModels) {
			this.cartModels = cartModels;
		}

		/**
		 * Creates the list on the first add, so callers need not call setCartModels before adding.
		 */
		public void addCartModels(NewCartItem model) {
			if (cartModels == null) {
				cartModels = new ArrayList<NewCartItem>();
			}
			cartModels.add(model);
		}
	}
}
