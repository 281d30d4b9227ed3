/*
 * Shows one order so a seller can pick a courier company, enter a tracking number and mark the
 * order as shipped. onCreate wires the views, starts the courier-company load in loadCompanyData,
 * and queries the order by the id passed in the intent. When the order arrives it fills the
 * address, order number and price fields, using getSum and getPostMoney over the cart items passed
 * in the same intent. The courier picker and the commit button both depend on state filled
 * asynchronously: simpleModels from loadCompanyData, orderObject and postId from the order query.
 * The handler joins the picker to a company load that ends after the dialog has opened.
 */
package com.shop.xh.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.shop.xh.R;
import com.shop.xh.adapter.TedoBaseAdapter;
import com.shop.xh.common.CommonMethod;
import com.shop.xh.model.NewCartItem;
import com.shop.xh.model.ShopCartModel;
import com.shop.xh.utils.MainUtils;
import com.shop.xh.utils.PushUtils;
import com.shop.xh.utils.TitleRelativeLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class OrderDealActivity extends BaseActivity {

	private RelativeLayout progressBar;
	private Button commit;
	private EditText postCompany;
	private ListView goodsList;
	private TextView orderNum, postAddress, postMan, postPhone, postPrice,
			allPrice;
	private TitleRelativeLayout titleBar;
	/**
	 * Stays null until the order query succeeds; the commit button checks it before writing.
	 */
	private AVObject orderObject;
	private NewCartItem cartItem;
	private WheelView wheelView;
	/**
	 * Holds the courier companies in wheel order, so a wheel index is also an index into this
	 * array; null until loadCompanyData succeeds with a non-empty result.
	 */
	private SimpleModel[] simpleModels;
	private EditText postNum;
	/**
	 * Object id of the chosen courier company, set either from the loaded order or from the wheel,
	 * and used to build the company pointer on commit.
	 */
	private String postId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_deal);
		progressBar = (RelativeLayout) findViewById(R.id.progressBar);
		commit = (Button) findViewById(R.id.commit);
		postCompany = (EditText) findViewById(R.id.postCompany);
		goodsList = (ListView) findViewById(R.id.goodsList);
		orderNum = (TextView) findViewById(R.id.orderNum);
		postNum = (EditText) findViewById(R.id.postNum);
		postAddress = (TextView) findViewById(R.id.postAddress);
		postPhone = (TextView) findViewById(R.id.postPhone);
		postMan = (TextView) findViewById(R.id.postMan);
		postPrice = (TextView) findViewById(R.id.postPrice);
		allPrice = (TextView) findViewById(R.id.allPrice);
		titleBar = (TitleRelativeLayout) findViewById(R.id.titleBar);
		titleBar.setText("订单处理");
		titleBar.setImageOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		loadCompanyData();
		postCompany.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The dialog opens only when the finger lifts, so a single tap opens one dialog.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					final Dialog dialog = new Dialog(OrderDealActivity.this,
							R.style.Translucent_NoTitle);
					View view = LayoutInflater.from(getApplication()).inflate(
							R.layout.dialog_wheel_category, null);
					((TextView) view.findViewById(R.id.title)).setText("请选择快递公司");
					dialog.setContentView(view);
					Window window = dialog.getWindow();
					WindowManager.LayoutParams layoutParams = window
							.getAttributes();
					layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
					layoutParams.width = CommonMethod
							.getWidth(OrderDealActivity.this.getApplication());
					layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
					window.setAttributes(layoutParams);
					// 设置一级联动变量
					wheelView = (WheelView) view.findViewById(R.id.wheelOne);
					wheelView.setVisibility(View.VISIBLE);
					wheelView
							.addChangingListener(new OnWheelChangedListener() {
								@Override
								public void onChanged(WheelView wheel,
										int oldValue, int newValue) {
									// newValue is the wheel position, which matches the
									// simpleModels index because getStringArray keeps array order.
									if (wheel.getViewAdapter() != null) {
										postCompany
												.setText(simpleModels[newValue]
														.getPostName());
										postId = simpleModels[newValue]
												.getPostId();
									}
								}
							});
					view.findViewById(R.id.wheelTwo).setVisibility(View.GONE);
					view.findViewById(R.id.wheelThree).setVisibility(View.GONE);
					// If the companies have not loaded yet, the wheel is left empty and isWheelMsg
					// asks the handler to fill it once loadCompanyData finishes.
					if (simpleModels != null) {
						wheelView
								.setViewAdapter(new ArrayWheelAdapter<String>(
										OrderDealActivity.this,
										getStringArray(simpleModels)));
					} else {
						isWheelMsg = true;
						MainUtils.showToast(getApplication(), "正在加载快递信息");
					}
					wheelView.setVisibleItems(3);
					dialog.show();
				}
				// Returning true consumes every touch on the field, so its own touch handling does
				// not run.
				return true;
			}
		});
		commit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Committing needs the loaded order, a non-empty company name and a non-empty
				// tracking number, checked in that order, with one toast per missing item.
				if (orderObject != null) {
					if (TextUtils.isEmpty(postCompany.getText().toString()
							.trim())) {
						MainUtils
								.showToast(getApplication(), "请选择快递公司");
					} else if (TextUtils.isEmpty(postNum.getText().toString()
							.trim())) {
						MainUtils.showToast(getApplication(), "请设置快递号");
					} else {

						// Writes status 1, payInfo true, a pointer to ECPostCompany built from
						// postId without fetching it, and the trimmed tracking number, then saves
						// in the background.
						orderObject.put("status", 1);
						orderObject.put("payInfo", true);
						orderObject.put("postCompany", AVObject
								.createWithoutData("ECPostCompany", postId));
						orderObject.put("postNumber", postNum.getText()
								.toString().trim());
						orderObject.saveInBackground(new SaveCallback() {

							@Override
							public void done(AVException e) {
								// Only after a successful save does it send the push, set result
								// code 400 and close; on failure the fields stay as entered so the
								// user can retry.
								if (e == null) {
									MainUtils.showToast(getApplication(),
											"发货成功");
									PushUtils.sendGoods(orderObject);
									Intent i = new Intent();
									setResult(400, i);
									finish();
								} else {
									MainUtils.showToast(getApplication(),
											"发货失败请重试");
								}
							}
						});
					}

				} else {
					MainUtils.showToast(getApplication(), "等待加载");
				}
			}
		});
		// Requires intent extras holding a NewCartItem under "data" and the order id under
		// "orderId"; the goods list is drawn from the cart right away, before the order loads.
		cartItem = (NewCartItem) getIntent().getExtras().get("data");
		goodsList.setAdapter(new DealAdapter(getApplication(), cartItem
				.getCartModels()));
		AVQuery<AVObject> query = AVQuery.getQuery("ECOrder");
		query.whereEqualTo("objectId", getIntent().getExtras().getString(
				"orderId"));
		// Including the related objects lets getAVObject return their fields in the callback
		// without further fetches.
		query.include("postInfo");
		query.include("postCompany");
		query.include("store");
		query.include("owner");
		query.findInBackground(new FindCallback<AVObject>() {

			@Override
			public void done(List<AVObject> list, AVException e) {
				// The progress bar is hidden whatever the result, so a failed or empty query
				// leaves the fields blank and orderObject null.
				progressBar.setVisibility(View.GONE);
				if (e == null && list != null && list.size() > 0) {
					orderObject = list.get(0);
					// An order that already has a courier and tracking number pre-fills both
					// fields and postId, so committing again keeps them unless changed.
					if (orderObject.getAVObject("postCompany") != null) {
						postCompany
								.setText(orderObject.getAVObject("postCompany")
										.getString("companyName"));
						postId = orderObject.getAVObject("postCompany")
								.getObjectId();

					}
					if (orderObject.getString("postNumber") != null
							&& !TextUtils.isEmpty(orderObject
									.getString("postNumber"))) {
						postNum.setText(orderObject.getString("postNumber"));
					}
					orderNum.setText(orderObject.getString("orderNum"));
					// The total is item cost plus one postage charge; for items 10.0 × 2 and 5.0 ×
					// 1 with postage 8.0 and 12.0 it shows 25.0 + 12.0 = 37.0.
					allPrice.setText((getSum(cartItem.getCartModels())
							+ getPostMoney(cartItem)) + "");
					postPrice.setText(getPostMoney(cartItem) + "");
					AVObject postObject = orderObject.getAVObject("postInfo");
					postMan.setText(postObject.getString("postContact"));
					postPhone.setText(postObject.getString("postMobile"));
					postAddress.setText(postObject.getString("postProvince")
							+ postObject.getString("postCity")
							+ postObject.getString("postZone")
							+ postObject.getString("postAddr"));
				}

			}
		});

	}

	/**
	 * Set when the picker opened before the companies loaded; the handler clears it after filling
	 * the wheel.
	 */
	private boolean isWheelMsg = false;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Fills the wheel only if a dialog is waiting and the load produced companies; after a
			// failed load simpleModels stays null and nothing changes.
			if (isWheelMsg && wheelView != null && simpleModels != null) {
				wheelView.setViewAdapter(new ArrayWheelAdapter<String>(
						OrderDealActivity.this, getStringArray(simpleModels)));
				wheelView.setVisibleItems(3);
				isWheelMsg = false;
			}
		}

	};

	private void loadCompanyData() {
		AVQuery<AVObject> query = AVQuery.getQuery("ECPostCompany");
		query.findInBackground(new FindCallback<AVObject>() {

			@Override
			public void done(List<AVObject> list, AVException e) {
				if (e == null) {
					if (list != null && list.size() > 0) {
						// Walks backwards so removing an entry does not shift the indices still to
						// be checked.
						for (int i = list.size() - 1; i >= 0; i--) {
							// Companies without a name or a tag are dropped, so every wheel entry
							// has a name to show.
							if (list.get(i) == null
									|| TextUtils.isEmpty(list.get(i).getString(
											"companyName"))
									|| TextUtils.isEmpty(list.get(i).getString(
											"companyTag"))) {
								list.remove(i);
							}
						}

						simpleModels = new SimpleModel[list.size()];
						for (int i = 0; i < list.size(); i++) {
							SimpleModel simple = new SimpleModel();
							simple.setPostId(list.get(i).getObjectId());
							simple.setPostName(list.get(i).getString(
									"companyName"));
							simpleModels[i] = simple;
						}

					}
				} else {
					MainUtils.showToast(getApplication(),
							e.getLocalizedMessage());
				}
				// The message is sent on success and on failure, so a waiting picker is always
				// told the load is over.
				handler.sendEmptyMessage(0);
			}
		});
	}

	/**
	 * Pairs a courier company's object id with the name shown in the wheel.
	 */
	private class SimpleModel {
		private String postId;
		private String postName;

		public String getPostId() {
			return postId;
		}

		public void setPostId(String postId) {
			this.postId = postId;
		}

		public String getPostName() {
			return postName;
		}

		public void setPostName(String postName) {
			this.postName = postName;
		}

	}

	private class DealAdapter extends TedoBaseAdapter<ShopCartModel> {

		public DealAdapter(Context context, List<ShopCartModel> list) {
			super(context, list);
		}

		@Override
		public View getItemView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row on every call instead of reusing convertView.
			View view = mInflate.inflate(R.layout.item_order_content, null);
			ImageView imageView = (ImageView) view
					.findViewById(R.id.imageView);
			TextView goodsName = (TextView) view.findViewById(R.id.goodsName);
			TextView goodsNum = (TextView) view.findViewById(R.id.goodsNum);
			ShopCartModel cartModel = list.get(position);
			MainUtils.showImage(imageView, cartModel.getCartBanner(), true);
			goodsName.setText(cartModel.getCartName());
			// Shows the item's count inside a fixed text.
			goodsNum.setText("共" + cartModel.getCartcount() + "件商品");
			return view;
		}
	}

	/**
	 * Adds price times count for each cart item; an empty list gives 0.0.
	 */
	private Double getSum(ArrayList<ShopCartModel> cartModels) {
		Double sum = 0.0;
		for (ShopCartModel cartModel : cartModels) {
			sum = sum + cartModel.getCartPrice() * cartModel.getCartcount();
		}
		return sum;
	}

	/**
	 * Takes the largest postage of any item rather than the sum; postages 8.0 and 12.0 give 12.0,
	 * an empty list 0.0.
	 */
	private Double getPostMoney(NewCartItem item) {
		Double postPrice = 0.0;
		ArrayList<ShopCartModel> cartModels = item.getCartModels();
		for (ShopCartModel cart : cartModels) {
			if (postPrice < cart.getPostPrice()) {
				postPrice = cart.getPostPrice();
			}
		}
		return postPrice;
	}

	/**
	 * Returns the names in the same order as simpleModels, so wheel positions map back to the
	 * array.
	 */
	public String[] getStringArray(SimpleModel[] simpleModels) {
		String[] strArray = new String[simpleModels.length];
		for (int j = 0; j < simpleModels.length; j++) {
			strArray[j] = simpleModels[j].getPostName();
		}
		return strArray;
	}
}
