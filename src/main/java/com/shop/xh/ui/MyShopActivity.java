/*
 * Shows the signed-in user's store and its goods. onCreate binds the views in ini and then calls
 * initData, which queries ECStore for the record owned by the current user. The first match fills
 * the logo, banner, name and phone and is kept in storeObject. fillShopData then queries ECGoods
 * for that store and fills the grid. Tapping a goods image or the add button opens AddShopActivity
 * with the store id, and a result code 400 for request 200 reloads everything.
 */
package com.shop.xh.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.shop.xh.R;
import com.shop.xh.adapter.TedoBaseAdapter;
import com.shop.xh.model.ShopModel;
import com.shop.xh.utils.MainUtils;
import com.shop.xh.utils.StringUtils;
import com.shop.xh.utils.TitleRelativeLayout;
import com.shop.xh.view.GridViewForScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的店铺
 * 
 */
public class MyShopActivity extends BaseActivity implements View.OnClickListener {
	private TitleRelativeLayout titleBar;
	private Button addShop;
	private Intent intent;
	/**
	 * Grid of the store's goods; its adapter is replaced each time a goods query returns at least
	 * one item.
	 */
	GridViewForScrollView gridGoods;
	ArrayList<ShopModel> shopModels;
	private RelativeLayout banner;
	private ImageView imageView;
	private TextView mTextName;
	private TextView mTextPhone;
	private ImageView mImage_sponsor;

	private ScrollView scrollView;
	private AVFile backAVFile;
	private AVFile logoAVFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView; Android rejects window features
		// requested after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_shop);
		// Views must be bound before initData, because its asynchronous callback writes into them.
		ini();
		initData();
		titleBar.setText("我的店铺");

		titleBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	private void initData() {
		AVQuery<AVObject> query = AVQuery.getQuery("ECStore");
		query.include("detailInfo");
		query.whereEqualTo("owner", AVUser.getCurrentUser());
		query.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> list, AVException e) {
				if (e == null && list != null) {
					// Only the first store is used when several match; an empty result leaves the
					// header and grid untouched.
					if (list.size() > 0) {

						// storeObject stays null until this point, which is why onClick ignores
						// the add button before the query returns.
						storeObject = list.get(0);
						logoAVFile = storeObject.getAVFile("logo");
						if (logoAVFile != null) {
							MainUtils.showImage(mImage_sponsor, logoAVFile.getUrl(), true);
						}

						backAVFile = storeObject.getAVFile("banner");
						if (backAVFile != null) {
							MainUtils.showImage(imageView, backAVFile.getUrl(), true);
						}
						if (!TextUtils.isEmpty(storeObject.getString("name"))) {
							mTextName.setText(storeObject.getString("name"));
						}
						if (!TextUtils.isEmpty(storeObject.getString("contactPhone"))) {
							mTextPhone.setText(storeObject.getString("contactPhone"));
						}
						// Goods are loaded only after the store is known, because their query
						// filters on this store object.
						fillShopData(storeObject);
					}
				} else {
					MainUtils.showToast(getApplication(), e.getLocalizedMessage());
				}
			}
		});
	}

	private void fillShopData(final AVObject storeObject) {
		// A fresh list on every call keeps a reload from onActivityResult from appending the
		// previous goods a second time.
		shopModels = new ArrayList<>();
		AVQuery<AVObject> query = AVQuery.getQuery("ECGoods");
		query.whereEqualTo("store", storeObject);
		query.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> list, AVException e) {
				// A failed or empty goods query sets no adapter at all.
				if (e == null && list != null && list.size() > 0) {
					for (AVObject object : list) {
						ShopModel shopModel = new ShopModel();
						shopModel.setStatus(object.getInt("status"));

						shopModel.setName(object.getString("name"));
						shopModel.setPrice(object.getDouble("sellPrice"));
						// Goods without a goodsBanner file keep a null image path; those with one
						// get a 400x400 thumbnail URL.
						if (object.getAVFile("goodsBanner") != null) {
							shopModel.setImagePath(object.getAVFile("goodsBanner").getThumbnailUrl(true, 400, 400));
						}
						shopModel.setObjectId(object.getObjectId());
						shopModels.add(shopModel);
					}
					gridGoods.setAdapter(new TedoBaseAdapter<ShopModel>(getApplication(), shopModels) {
						@Override
						public View getItemView(final int position, View convertView, ViewGroup parent) {
							// A new row is inflated on every call; convertView is not reused.
							View view = mInflate.inflate(R.layout.item_shop, null);
							TextView mTextName = (TextView) view.findViewById(R.id.mTextName);
							TextView mTextPrice = (TextView) view.findViewById(R.id.mTextPrice);
							TextView goodStatus = (TextView) view.findViewById(R.id.goodStatus);

							// Here list is the adapter's inherited field, not the callback's
							// List<AVObject>, because getStatus is a ShopModel method. Status
							// codes 0 to 4 each get a label; any other value leaves the text from
							// item_shop.
							if (list.get(position).getStatus() == 0) {
								goodStatus.setText("待审核");
							} else if (list.get(position).getStatus() == 1) {
								goodStatus.setText("上架");
							} else if (list.get(position).getStatus() == 2) {
								goodStatus.setText("下架");
							}else if(list.get(position).getStatus()==3){
	                              goodStatus.setText("闪购审核");
							}else if(list.get(position).getStatus()==4){
	                              goodStatus.setText("闪购");
							}

							mTextName.setText(list.get(position).getName());
							mTextPrice.setText(StringUtils.formatMoney(list.get(position).getPrice()));
							ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
							MainUtils.showImage(imageView, list.get(position).getImagePath(), true);
							imageView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent();
									intent.setClass(MyShopActivity.this, AddShopActivity.class);
									// Unlike the add button, which sends only storeId, this also
									// passes the tapped item's objectId.
									intent.putExtra("objectId", list.get(position).getObjectId());
									intent.putExtra("storeId", storeObject.getObjectId());
									startActivity(intent);
								}
							});
							return view;
						}
					});
				}
			}
		});
	}

	public void ini() {
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		mTextName = (TextView) findViewById(R.id.mTextName);
		banner = (RelativeLayout) findViewById(R.id.banner);
		imageView = (ImageView) findViewById(R.id.imageView);
		titleBar = (TitleRelativeLayout) findViewById(R.id.titleBar);
		addShop = (Button) findViewById(R.id.addShop);
		gridGoods = (GridViewForScrollView) findViewById(R.id.gridGoods);
		mImage_sponsor = (ImageView) findViewById(R.id.mImage_sponsor);
		mTextPhone = (TextView) findViewById(R.id.mTextPhone);
		addShop.setOnClickListener(this);
		// The empty view is inflated hidden and added to the grid's parent, so setEmptyView can
		// show it when the adapter has no items.
		View mEmptyView = LayoutInflater.from(getApplication()).inflate(R.layout.empty_goods, null);
		mEmptyView.setVisibility(View.GONE);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		((ViewGroup) gridGoods.getParent()).addView(mEmptyView, params);
		gridGoods.setEmptyView(mEmptyView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addShop:
			// Nothing to add to until the store query has found the user's store.
			if (storeObject == null) {
				break;
			}
			intent = new Intent();
			intent.setClass(this, AddShopActivity.class);
			intent.putExtra("storeId", storeObject.getObjectId());
			// Request code 200 is matched again in onActivityResult.
			startActivityForResult(intent, 200);
			break;

		default:
			break;
		}
	}

	/**
	 * Set only by initData's callback; it stays null until the store query returns at least one
	 * result.
	 */
	private AVObject storeObject;

	private static class ViewHolder {
		public ImageView imageView;
		public TextView name;
		public TextView price;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 400 for request 200 reloads the store and its goods.
		if (requestCode == 200 && resultCode == 400) {
			initData();
		}
	}
}
