/*
 * Lists one store's orders with status 2, grouped by month, together with a total. onCreate reads
 * storeId from the intent extras, queries ECOrder for that store and turns each result into an
 * OrderModel. sortOrderList groups those models into InComingModel sections keyed by a year-month
 * string, in order of first appearance. ComingAdapter shows each section as a pinned header
 * followed by its orders, and getAllMoney sums the same models for the total text.
 */
package com.shop.xh.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.shop.xh.R;
import com.shop.xh.utils.MainUtils;
import com.shop.xh.utils.StringUtils;
import com.shop.xh.utils.TitleRelativeLayout;
import com.shop.xh.view.CircleImageView;
import com.shop.xh.view.PinnedHeaderListView;
import com.shop.xh.view.SectionedBaseAdapter;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 销售管理
 * 
 */
public class MymarketActivity extends BaseActivity {
	private PinnedHeaderListView headerListView;
	private ArrayList<OrderModel> orderModels;
	private TextView allMoney;
	private RelativeLayout mShopMarketTop;
	private TitleRelativeLayout mshopmarket;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_mymarket);
		allMoney = (TextView) findViewById(R.id.allMoney);
		headerListView = (PinnedHeaderListView) findViewById(R.id.headerListView);
		mShopMarketTop = (RelativeLayout) findViewById(R.id.mShopMarketTop);
		mshopmarket=(TitleRelativeLayout)findViewById(R.id.mshopmarket);

		mshopmarket.setText("销售管理");
		mshopmarket.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Inflated hidden and added beside the list; setEmptyView shows it while the adapter has
		// no sections.
		View mEmptyView = LayoutInflater.from(getApplication()).inflate(R.layout.empty_all, null);
		mEmptyView.setVisibility(View.GONE);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		((ViewGroup) headerListView.getParent()).addView(mEmptyView, params);
		headerListView.setEmptyView(mEmptyView);
		AVQuery<AVObject> avQuery = AVQuery.getQuery("ECOrder");
		avQuery.include("owner");
		avQuery.include("store");
		// getIntent().getExtras() is read directly, so the starting intent must carry extras with
		// a storeId string.
		avQuery.whereEqualTo("store", AVObject.createWithoutData("ECStore", getIntent().getExtras().getString("storeId")));
		avQuery.whereEqualTo("status", 2);
		avQuery.include("commodities");
		avQuery.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> list, AVException e) {
				// A new list is made on each callback, so results never build up; on error nothing
				// is displayed or updated.
				orderModels = new ArrayList<OrderModel>();
				if (e == null) {
					if (list != null && list.size() > 0) {
						for (AVObject object : list) {
							OrderModel orderModel = new OrderModel();
							orderModel.setOrderId(object.getObjectId());
							// Both strings come from updatedAt: the detail time is the day shown
							// in a row, and the cate time is the year-month grouping key.
							orderModel.setDetailTime(getDetailTime(object.getUpdatedAt()));
							orderModel.setCateTime(getCateTime(object.getUpdatedAt()));
							orderModel.setPrice(object.getDouble("realPayMoney"));
							// owner is included in the query, so its avatar file comes with the
							// fetched order; orders whose owner has no avatar keep a null image.
							if (object.getAVObject("owner").getAVFile("avatar") != null) {
								orderModel.setImage(object.getAVObject("owner").getAVFile("avatar").getThumbnailUrl(true, 200, 200));
							}
							orderModel.setMoney("" + object.getDouble("realPayMoney"));
							orderModel.setOrderNum(object.getString("orderNum"));
							orderModels.add(orderModel);
						}
					}
					// With no results this builds zero sections, so the empty view appears and the
					// total is the sum of nothing.
					headerListView.setAdapter(new ComingAdapter(getApplication(), sortOrderList(orderModels)));
					allMoney.setText(StringUtils.setDoublePrice(getAllMoney(orderModels)));
				}
			}
		});
	}

	/**
	 * Adds each order's unboxed price. For example, 10.5 and 4.25 give 14.75, which is then passed
	 * through StringUtils.formatDouble.
	 */
	private double getAllMoney(ArrayList<OrderModel> orderModels) {
		double allMoney = 0;
		for (OrderModel orderModel : orderModels) {
			allMoney += orderModel.getPrice();
		}
		return StringUtils.formatDouble(allMoney);
	}

	/**
	 * Sections follow the order in which each month first appears. For example, orders from months
	 * A, B, A give [A with 2 orders, B with 1 order], and orders keep their query order within a
	 * section.
	 */
	private ArrayList<InComingModel> sortOrderList(ArrayList<OrderModel> orderModels) {
		ArrayList<InComingModel> comingModels = new ArrayList<>();
		InComingModel comingModel = new InComingModel();
		for (OrderModel model : orderModels) {
			// A hit calls contain twice, once to test and once to fetch; each call scans every
			// section built so far.
			if (contain(comingModels, model.getCateTime()) != null) {
				comingModel = contain(comingModels, model.getCateTime());
				comingModel.addComingModel(model);
			} else {
				comingModel = new InComingModel();
				comingModel.addComingModel(model);
				comingModel.setCateTime(model.getCateTime());
				comingModels.add(comingModel);
			}
		}
		return comingModels;
	}

	/**
	 * Returns the first section whose key equals cateTime, or null for an empty or missing list or
	 * when no key matches.
	 */
	private InComingModel contain(ArrayList<InComingModel> models, String cateTime) {
		if (models == null || models.size() == 0) {
			return null;
		}
		Iterator<InComingModel> iterator = models.iterator();
		while (iterator.hasNext()) {
			InComingModel model = iterator.next();
			if (model.getCateTime().equals(cateTime)) {
				return model;
			}
		}
		return null;
	}

	private String getDetailTime(Date date) {
		// A new formatter is built on every call, using the default locale and time zone.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return simpleDateFormat.format(date);
	}

	private String getCateTime(Date date) {
		// Orders on different days of the same month produce the same string and so share a
		// section.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月");
		return simpleDateFormat.format(date);
	}

	/**
	 * One month section. Its order list is created lazily by addComingModel, so every section made
	 * by sortOrderList holds at least one order.
	 */
	private class InComingModel implements Serializable {
		private String cateTime;
		private ArrayList<OrderModel> orderModels;

		public String getCateTime() {
			return cateTime;
		}

		public void setCateTime(String cateTime) {
			this.cateTime = cateTime;
		}

		public ArrayList<OrderModel> getOrderModels() {
			return orderModels;
		}

		public void setOrderModels(ArrayList<OrderModel> orderModels) {
			this.orderModels = orderModels;
		}

		public void addComingModel(OrderModel model) {
			if (orderModels == null) {
				orderModels = new ArrayList<>();
			}
			orderModels.add(model);
		}
	}

	/**
	 * Row data for one order; price is a boxed Double that getAllMoney unboxes, and done sets it
	 * for every order.
	 */
	private class OrderModel implements Serializable {
		private String image;
		private String detailTime;
		private String cateTime;
		private String orderNum;// 订单号
		private String money;
		private String orderId;
		private Double price;

		public Double getPrice() {
			return price;
		}

		public void setPrice(Double price) {
			this.price = price;
		}

		public String getImage() {
			return image;
		}

		public void setImage(String image) {
			this.image = image;
		}

		public String getDetailTime() {
			return detailTime;
		}

		public void setDetailTime(String detailTime) {
			this.detailTime = detailTime;
		}

		public String getCateTime() {
			return cateTime;
		}

		public void setCateTime(String cateTime) {
			this.cateTime = cateTime;
		}

		public String getOrderNum() {
			return orderNum;
		}

		public void setOrderNum(String orderNum) {
			this.orderNum = orderNum;
		}

		public String getMoney() {
			return money;
		}

		public void setMoney(String money) {
			this.money = money;
		}

		public String getOrderId() {
			return orderId;
		}

		public void setOrderId(String orderId) {
			this.orderId = orderId;
		}
	}

	/**
	 * Serves the month sections to PinnedHeaderListView: one header per InComingModel, followed by
	 * its orders as rows.
	 */
	private class ComingAdapter extends SectionedBaseAdapter {
		private LayoutInflater mInflater;
		private Context context;
		private ArrayList<InComingModel> comingModels;

		private ComingAdapter(Context context, ArrayList<InComingModel> comingModels) {
			this.comingModels = comingModels;
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public Object getItem(int section, int position) {
			// Rows read the section lists directly, so this and getItemId return only placeholder
			// values.
			return null;
		}

		@Override
		public long getItemId(int section, int position) {
			return 0;
		}

		@Override
		public int getSectionCount() {
			return comingModels.size();
		}

		@Override
		public int getCountForSection(int section) {
			// Relies on every section having a non-null order list, which sortOrderList ensures.
			return comingModels.get(section).getOrderModels().size();
		}

		@Override
		public View getItemView(int section, int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call instead of reusing convertView.
			View view = mInflater.inflate(R.layout.item_activity_mymarket02, null);
			TextView itemMarketTime = (TextView) view.findViewById(R.id.itemMarketTime);
			TextView itemMarketPrice = (TextView) view.findViewById(R.id.itemMarketPrice);
			TextView itemMarketID = (TextView) view.findViewById(R.id.itemMarketID);

			CircleImageView itemMarketLogo = (CircleImageView) view.findViewById(R.id.itemMarketLogo);
			OrderModel orderModel = comingModels.get(section).getOrderModels().get(position);
			if (!TextUtils.isEmpty(orderModel.getImage())) {
				MainUtils.showImage(itemMarketLogo, orderModel.getImage(), true);
			}
			itemMarketTime.setText(orderModel.getDetailTime());
			// String concatenation shows the raw double, for example 12.5 as "12.5", unlike the
			// total, which goes through StringUtils.setDoublePrice.
			itemMarketPrice.setText(orderModel.getPrice() + "");
			itemMarketID.setText(orderModel.getOrderNum());
			return view;
		}

		@Override
		public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
			// Each header shows its section's year-month key.
			View view = mInflater.inflate(R.layout.item_activity_mymarket01, null);
			TextView textView = (TextView) view.findViewById(R.id.mTextTime);
			textView.setText(comingModels.get(section).getCateTime());
			return view;
		}
	}
}
